/*
 * Static helpers for the recognizers. They build the options map and base URLs for requests, read
 * device and network state, and keep the resolved server IP in SharedPreferences and in
 * BelletoSdk. They also measure audio loudness and pass through to native DClientSessionWrapper
 * routines for resampling, data transformation, signing and encoding. Several helpers change
 * BelletoSdk static fields, so their effect is process-wide.
 */
package com.belleto.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belleto.sdk.BelletoConfig;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BelletoUtils {

    /**
     * Collects per-request fields into a new map; coordinate is added only when
     * BelletoSdk.IsLocation is true, and pre_recorder is always 0.
     */
    public static Map<String, String> GetOptions(BelletoConfig config) {

        Map<String, String> options = new HashMap<String, String>();
        options.put("signature", getSign(config.context));
        options.put("deviceId", getUserid(config.context));
        options.put("device_model", getModel());
        options.put("device_os", getOS());
        options.put("pre_recorder", "0");

        options.put("app_version", getVersion(config.context));

        if (BelletoSdk.IsLocation) {
            String coordinate = getAddress(config.context);
            options.put("coordinate", coordinate);
        }

        return options;
    }

    /**
     * Joins the http scheme prefix, ip and function with no separator, so function must supply its
     * own leading slash.
     */
    public static String getRecordHttp(String ip, String function) {

        StringBuilder url_recog = new StringBuilder("http://");
        url_recog.append(ip).append(function);

        return url_recog.toString();

    }

    protected static String getSign(Context context) {
        return MD5.getSign(context, context.getPackageName());
    }

    /**
     * True only when an active network exists and is both available and connected.
     */
    public static boolean isNetworkEnable(Context context) {

        boolean bisConnFlag = false;
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conManager.getActiveNetworkInfo();

        if (network != null) {
            bisConnFlag = network.isAvailable() && network.isConnected();
        }

        return bisConnFlag;
    }

    public static void setFileTagPartner(String partner) {
        BelletoSdk.TAG_PARTNER = partner;
    }
    
    public static void setRecordTagPartner(String partner) {
        BelletoSdk.SEARCH_PARTNER = partner;
    }

    /**
     * Returns NET_WIFI both for wifi and when no network is active; mobile EDGE, CDMA or GPRS map
     * to NET_2G, and every other mobile subtype maps to NET_3G.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mgr.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return BelletoSdk.NET_WIFI;
            } else {
                if (ni.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE
                        || ni.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA
                        || ni.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS) {
                    return BelletoSdk.NET_2G;
                } else {
                    return BelletoSdk.NET_3G;
                }
            }
        }
        return BelletoSdk.NET_WIFI;
    }

    /**
     * Ignores the context and reports the fixed SDK version constant.
     */
    public static String getVersion(Context c) {
        return BelletoSdk.VERSION;
    }

    /**
     * Device identifier from TelephonyManager, sent as deviceId in GetOptions.
     */
    public static String getUserid(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getModel() {
        return Build.MODEL.replaceAll(" ", "_"); // 手机型号
    }

    public static String getOS() {
        return Build.VERSION.RELEASE; // android系统版本号
    }

    /**
     * Reads little-endian 16-bit samples, but only at every eighth byte, because shift is (2 << 1)
     * - 1 = 3; a 16-byte buffer yields two samples, from offsets 0 and 8. It takes absolute values
     * and computes their variance as mean square minus squared mean. It returns log10(variance +
     * 1), capped at 8 and divided by 8, giving a value from 0 to 1.
     */
    public static double computeDb(byte[] buffer, int bufferSize) {
        final int numByte = 2;
        final int shift = (numByte << 1) - 1;
        final int numSamples = bufferSize >> shift;
        float fDB = 0.0f;
        float mu = 0.0f;
        for (int i = 0; i < numSamples; i++) {
            int retVal = (short) ((buffer[(i << shift) + 1] << 8) | buffer[i
                    << shift] & 0xff);
            // Branch-free absolute value: for a negative value retVal >> 15 is -1, so the xor
            // flips the bits and subtracting -1 adds one back, e.g. -5 becomes 5.
            retVal = ((retVal ^ (retVal >> 15)) - (retVal >> 15));
            fDB += retVal * retVal;
            mu += retVal;
        }
        fDB = fDB / numSamples;
        mu = mu / numSamples;
        // Adding 1 keeps silence, where variance is 0, at log10(1) = 0 instead of negative
        // infinity.
        double db = Math.log10(fDB - mu * mu + 1);
        return Math.min(db, 8) / 8;
    }

    /**
     * Returns (lat,lng) from the last fix of the best enabled provider matching the criteria. It
     * returns (-1,-1) when no provider qualifies or the provider has no last fix; no new fix is
     * requested.
     */
    public static String getAddress(Context context) {
        // 使用location来获得当前的地理位置
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // 使用getLastKnownLocation获得当前的地理位置
        Criteria criteria = new Criteria();

        // 设置查询精度
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // 设置是否要求速度
        criteria.setAltitudeRequired(false);

        // 设置是否要求方位
        criteria.setBearingRequired(false);

        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);

        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // 返回最合适的符合条件的provider
        // 第2个参数为true说明 , 如果只有一个provider是有效的,则返回当前provider
        String

        bestProvider = locationManager.getBestProvider(criteria, true);

        String location = "";

        if (bestProvider == null) {
            location = "(-1,-1)";
        } else {
            Location lastLocation = locationManager
                    .getLastKnownLocation(bestProvider);
            if (lastLocation != null) {
                double lat = lastLocation.getLatitude();
                double lng = lastLocation.getLongitude();

                location = "(" + lat + "," + lng + ")";
            } else {
                location = "(-1,-1)";
            }
        }

        return location;
    }

    /**
     * Rounds to scale decimals with Math.round, e.g. d 3.14159 with scale 2 gives k 100 and 314 /
     * 100.0 = 3.14; a negative scale returns d unchanged.
     */
    protected static double roundChange(double d, int scale) {

        if (scale >= 0) {

            int k = 1;

            for (int i = 0; i < scale; i++) {
                k = k * 10;
            }

            d = Math.round(d * k) / (double) k;

        }

        return d;

    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language;
    }

    /**
     * Returns the IP saved under key default in the private ip preferences, or the current
     * BelletoSdk.IP_DEFAULT when none was saved.
     */
    public static String getIp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ip",
                Context.MODE_PRIVATE);
        String ip = preferences.getString(BelletoSdk.DEFAULT,
                BelletoSdk.IP_DEFAULT);

        return ip;
    }

    /**
     * Empty or null input changes nothing and returns false. Otherwise the static IP_DEFAULT and
     * IsHasIp are updated before the commit, so they change even if commit returns false.
     */
    public static boolean saveIp(Context context, String ipstring) {
        if (!TextUtils.isEmpty(ipstring)) {
            SharedPreferences preferences = context.getSharedPreferences("ip",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(BelletoSdk.DEFAULT, ipstring);
            BelletoSdk.IsHasIp = true;
            BelletoSdk.IP_DEFAULT = ipstring;

            Logger.e("save ip default", ipstring);

            return editor.commit();
        } else
            return false;
    }

    // =================================================

    /**
     * 重采样
     * 
     * @param in
     *            byte[]
     * @param inLen
     *            byte[] mip: 8000hz mono
     * @param sampsRate
     *            input sample rate
     * @param bLittleEndian
     *            example: input data format,true is LittleEndian(intel x86),
     *            false is BigEndian(ARM)
     * @return mip byte[] 当失败时返回null
     */
    public static byte[] resample(byte[] in, int inLen, int sampsRate,
            int nchannels, boolean bLittleEndian) {

        return DClientSessionWrapper.resample(in, inLen, sampsRate, nchannels,
                bLittleEndian);
    }

    /**
     * 当前音频数据的混沌，用session的config进行混沌操作
     * 
     * @param pcm
     *            byte[] 数据地址
     * @param pcmLen
     *            int 数据长度
     * @return mix byte[] 混沌后的数据 当失败时，返回null
     */
    public static byte[] genNiceMatrix(byte[] pcm, int pcmLen)
    {
        return DClientSessionWrapper.genNiceMatrix(pcm, pcmLen);
    }

    /**
     * session外的混沌操作
     * 
     * @param pcm
     *            byte[] 数据地址
     * @param pcmLen
     *            int 数据长度
     * @param config
     *            int[] 由混沌的产生密钥生成的参数
     * @return mix byte[] 混沌后的数据 当失败时，返回null
     */
    public static byte[] genNiceMatrix(byte[] pcm, int pcmLen, int[] config) {
        return DClientSessionWrapper
                .genNiceMatrix(pcm, pcmLen, config);
    }

    /**
     * sig byte[] 调用成功，returm["ret"]为true，且且returm["sig"]中存放有签名的md5字符串
     * 调用失败，returm["ret"]为false，且returm["errmsg"]中存放有错误信息
     */
    public static String genSig(String params) {
        String sig = DClientSessionWrapper.genSig(params);
        return sig;
    }

    /**
     * Bytes come from, and go back through, the platform default charset; a null native result
     * becomes the empty string.
     */
    public static String niceEnc(String content, String key) {
        byte[] buffer = DClientSessionWrapper.niceEnc(content.getBytes(),
                content.getBytes().length, key.getBytes(), key.getBytes().length);

        if (buffer != null) {
            content = new String(buffer);
        } else {
            content = "";
        }
        return content;

    }

    public static String niceDec(String content, String key) {

        // Empty content short-circuits to the empty string without a native call.
        if (content.equals("")) {

            content = "";

        } else {

            byte[] buffer = DClientSessionWrapper.niceDec(content.getBytes(),
                    content.getBytes().length, key.getBytes(),
                    key.getBytes().length);

            if (buffer != null) {
                content = new String(buffer);
            } else {
                content = "";
            }

            Logger.e("niceDec", "niceDec:" + content);
        }
        return content;

    }

    // =============================================

    /**
     * 保存文件
     * 
     * @param buff
     *            需要保存的数据
     * @param fileName
     *            需要保存文件的文件名称
     * @return whether the file was written
     */
    public static boolean savefile(byte[] buff, String fileName) {
        // Creates missing parent directories first; the mkdirs result is not checked, so a failure
        // shows up as an exception from the stream and a false return.
        if (!new File(fileName).getParentFile().exists()) {
            new File(fileName).getParentFile().mkdirs();
        }

        FileOutputStream fout = null;

        try {
            fout = new FileOutputStream(new File(fileName));
            fout.write(buff);
            // The finally block still closes the stream after this return.
            return true;

        } catch (Exception e) {

            e.printStackTrace();
            return false;

        } finally {

            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * 将服务器的地址地址保存
     * 
     * @param url
     *            服务器的域名
     */
    public static void setServer(String url) {
        // A non-empty value makes BelletoTagRecognizer instances created afterwards use this URL
        // in place of IP_DEFAULT and IP_FUNCTION1.
        BelletoSdk.SERVERS_NAME_TAG = url;
    }

}
