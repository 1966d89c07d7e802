// Stand-in server: the recognition server and the music service the app calls, in-process on 127.0.0.1 port 80 and 443.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static HttpServer sHttp;
	private static HttpsServer sHttps;
	private static ExecutorService sPool;

	/** Starts both servers on the catalogue of repoRoot/stubs/catalogue; a second call does nothing. */
	public static synchronized void start(File repoRoot) {
		if (sHttp != null) {
			return;
		}
		try {
			Catalogue catalogue = Catalogue.load(new File(repoRoot, "stubs/catalogue"));
			MusicHandler music = new MusicHandler(catalogue, new File(repoRoot, "target/standin/reports.txt"),
					new File(repoRoot, "stubs/server/share.jpg"));
			RecognitionHandler recognition = new RecognitionHandler(catalogue);
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			sPool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin");
				t.setDaemon(true);
				return t;
			});
			sHttp = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			sHttps = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
			sHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(repoRoot, "stubs/server/keystore.p12"))));
			for (HttpServer server : new HttpServer[] { sHttp, sHttps }) {
				server.createContext("/dsearch2", recognition);
				server.createContext("/tag2", recognition);
				server.createContext("/", music);
				server.setExecutor(sPool);
				server.start();
			}
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	public static synchronized void stop() {
		if (sHttp != null) {
			sHttp.stop(0);
		}
		if (sHttps != null) {
			sHttps.stop(0);
		}
		if (sPool != null) {
			sPool.shutdownNow();
		}
		sHttp = null;
		sHttps = null;
		sPool = null;
	}

	/** The JDK's own providers, whatever security provider the test JVM puts first. */
	private static SSLContext sslContext(File keystore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(store, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
