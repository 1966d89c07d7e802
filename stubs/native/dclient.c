/* Stand-in for libDClient: recognition session (8 kHz mono 16-bit PCM), resampling, audio fingerprint, fingerprint cipher. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 8000          /* session sample rate */
#define FRAME 2048         /* fingerprint frame: 256 ms */
#define HOP 128            /* 16 ms, so 62.5 fingerprint words per second */
#define BANDS 33           /* 33 bands from 300 to 3000 Hz give 32 bits per word */
#define NCONFIG 8
#define SILENCE 4.0        /* mean square below this is silence: word 0 before scrambling */
#define CHANGE 0.004       /* smallest band-difference change that sets a bit, relative to the mean band energy */
#define TABLE 64           /* resampling kernel table steps per input sample */

static int g_log = 0;
#define LOG(...) do { if (g_log) { fprintf(stderr, "DClient: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

typedef struct {
	int16_t *pcm;
	int len, cap;          /* in samples */
	int config[NCONFIG];
	int type;
	int stopped;
} session_t;

static const int DEFAULT_CONFIG[NCONFIG] = {40, 15, 6, 6, 6, 6, 0, 0};

/* ---------- fingerprint ---------- */

static void fft(double *re, double *im, int n)
{
	for (int i = 1, j = 0; i < n; i++) {
		int bit = n >> 1;
		for (; j & bit; bit >>= 1) j ^= bit;
		j ^= bit;
		if (i < j) {
			double t = re[i]; re[i] = re[j]; re[j] = t;
			t = im[i]; im[i] = im[j]; im[j] = t;
		}
	}
	for (int len = 2; len <= n; len <<= 1) {
		double a = -2 * M_PI / len;
		double wr = cos(a), wi = sin(a);
		for (int i = 0; i < n; i += len) {
			double cr = 1, ci = 0;
			for (int k = 0; k < len / 2; k++) {
				int p = i + k, q = p + len / 2;
				double xr = re[q] * cr - im[q] * ci, xi = re[q] * ci + im[q] * cr;
				re[q] = re[p] - xr; im[q] = im[p] - xi;
				re[p] += xr; im[p] += xi;
				double t = cr * wr - ci * wi;
				ci = cr * wi + ci * wr;
				cr = t;
			}
		}
	}
}

/* The config scrambles every word the same way: a bit permutation and an xor mask drawn from the whole config. */
static void make_key(const int *config, int perm[32], uint32_t *mask)
{
	uint64_t s = 1469598103934665603ULL;
	for (int i = 0; i < NCONFIG; i++) {
		s ^= (uint32_t) config[i];
		s *= 1099511628211ULL;
	}
	for (int i = 0; i < 32; i++) perm[i] = i;
	for (int i = 31; i > 0; i--) {
		s = s * 6364136223846793005ULL + 1442695040888963407ULL;
		int j = (int) ((s >> 33) % (uint64_t) (i + 1));
		int t = perm[i]; perm[i] = perm[j]; perm[j] = t;
	}
	s = s * 6364136223846793005ULL + 1442695040888963407ULL;
	*mask = (uint32_t) (s >> 32);
}

/* Fingerprint of n samples: one little-endian 32-bit word per hop; bit b is set when the energy difference between
 * bands b and b+1 grew from the previous frame. Returns the byte count, *out malloc'ed. */
static int fingerprint(const int16_t *pcm, int n, const int *config, uint8_t **out)
{
	*out = NULL;
	int skip = config[0] * RATE / 1000;
	if (skip < 0) skip = 0;
	if (skip >= n) return 0;
	pcm += skip;
	n -= skip;
	int frames = n < FRAME ? 0 : (n - FRAME) / HOP + 1;
	if (frames < 2) return 0;

	int edge[BANDS + 1];
	for (int b = 0; b <= BANDS; b++)
		edge[b] = (int) lround(300.0 * pow(10.0, (double) b / BANDS) * FRAME / RATE);
	double win[FRAME], re[FRAME], im[FRAME], prev[BANDS], cur[BANDS];
	for (int i = 0; i < FRAME; i++) win[i] = 0.5 - 0.5 * cos(2 * M_PI * i / FRAME);
	int perm[32];
	uint32_t mask;
	make_key(config, perm, &mask);

	uint8_t *buf = malloc((size_t) (frames - 1) * 4);
	for (int f = 0; f < frames; f++) {
		const int16_t *x = pcm + (size_t) f * HOP;
		double ms = 0;
		for (int i = 0; i < FRAME; i++) {
			re[i] = x[i] * win[i];
			im[i] = 0;
			ms += (double) x[i] * x[i];
		}
		ms /= FRAME;
		fft(re, im, FRAME);
		for (int b = 0; b < BANDS; b++) {
			double e = 0;
			for (int k = edge[b]; k < edge[b + 1]; k++) e += re[k] * re[k] + im[k] * im[k];
			cur[b] = ms < SILENCE ? 0 : e;
		}
		if (f > 0) {
			/* changes below CHANGE of the mean band energy count as 0, so codec noise in weak bands flips no bits */
			double mean = 0;
			for (int b = 0; b < BANDS; b++) mean += cur[b] + prev[b];
			mean /= 2 * BANDS;
			uint32_t raw = 0, word = 0;
			for (int b = 0; b < 32; b++)
				if ((cur[b] - cur[b + 1]) - (prev[b] - prev[b + 1]) > CHANGE * mean) raw |= 1u << b;
			for (int b = 0; b < 32; b++)
				if (raw & (1u << b)) word |= 1u << perm[b];
			word ^= mask;
			uint8_t *p = buf + (size_t) (f - 1) * 4;
			p[0] = word; p[1] = word >> 8; p[2] = word >> 16; p[3] = word >> 24;
		}
		memcpy(prev, cur, sizeof cur);
	}
	LOG("fingerprint %d samples -> %d words", n, frames - 1);
	*out = buf;
	return (frames - 1) * 4;
}

static jbyteArray to_array(JNIEnv *env, const void *data, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a && len > 0) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
	return a;
}

static jbyteArray fingerprint_array(JNIEnv *env, const int16_t *pcm, int n, const int *config)
{
	uint8_t *fp;
	int len = fingerprint(pcm, n, config, &fp);
	if (len <= 0) return NULL;
	jbyteArray a = to_array(env, fp, len);
	free(fp);
	return a;
}

static void read_config(JNIEnv *env, jintArray config, int *out)
{
	if (!config) return;
	int n = (*env)->GetArrayLength(env, config);
	if (n > NCONFIG) n = NCONFIG;
	(*env)->GetIntArrayRegion(env, config, 0, n, out);
}

/* ---------- session ---------- */

#define SESSION(id) ((session_t *) (intptr_t) (id))
#define JNI(name) Java_com_brirebex_musicclient_nativemethod_DClientSessionWrapper_##name

JNIEXPORT jlong JNICALL JNI(native_1dclient_1init)(JNIEnv *env, jobject thiz)
{
	session_t *s = calloc(1, sizeof *s);
	memcpy(s->config, DEFAULT_CONFIG, sizeof s->config);
	LOG("init %p", (void *) s);
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL JNI(native_1dclient_1set_1config)(JNIEnv *env, jobject thiz, jlong id, jintArray config)
{
	read_config(env, config, SESSION(id)->config);
}

JNIEXPORT void JNICALL JNI(native_1dclient_1set_1type)(JNIEnv *env, jobject thiz, jlong id, jint type)
{
	SESSION(id)->type = type;
}

JNIEXPORT void JNICALL JNI(native_1dclient_1finalizer)(JNIEnv *env, jobject thiz, jlong id)
{
	session_t *s = SESSION(id);
	LOG("release %p", (void *) s);
	free(s->pcm);
	free(s);
}

JNIEXPORT jbyteArray JNICALL JNI(native_1dclient_1get_1all_1wav_1data)(JNIEnv *env, jobject thiz, jlong id)
{
	session_t *s = SESSION(id);
	return to_array(env, s->pcm, s->len * 2);
}

JNIEXPORT jint JNICALL JNI(native_1dclient_1get_1all_1wav_1data_1len)(JNIEnv *env, jobject thiz, jlong id)
{
	return SESSION(id)->len * 2;
}

/* Appends 8 kHz mono 16-bit little-endian PCM; refused after stop. */
JNIEXPORT jint JNICALL JNI(native_1dclient_1resume)(JNIEnv *env, jobject thiz, jlong id, jbyteArray pcm, jint pcmLen)
{
	session_t *s = SESSION(id);
	if (s->stopped || pcmLen <= 0 || pcmLen > (*env)->GetArrayLength(env, pcm)) return -1;
	int n = pcmLen / 2;
	if (s->len + n > s->cap) {
		int cap = s->cap ? s->cap : RATE * 4;
		while (cap < s->len + n) cap *= 2;
		int16_t *p = realloc(s->pcm, (size_t) cap * 2);
		if (!p) return -1;
		s->pcm = p;
		s->cap = cap;
	}
	(*env)->GetByteArrayRegion(env, pcm, 0, n * 2, (jbyte *) (s->pcm + s->len));
	s->len += n;
	return 0;
}

JNIEXPORT void JNICALL JNI(native_1dclient_1stop)(JNIEnv *env, jobject thiz, jlong id)
{
	SESSION(id)->stopped = 1;
}

JNIEXPORT void JNICALL JNI(native_1dclient_1set_1log_1status)(JNIEnv *env, jobject thiz, jint status)
{
	g_log = status;
}

/* type 0 (ext): fingerprint of the first `time` seconds (0: all); type 1 (hum): of all the audio. */
JNIEXPORT jbyteArray JNICALL JNI(native_1dclient_1encode)(JNIEnv *env, jobject thiz, jlong id, jint type, jint time)
{
	session_t *s = SESSION(id);
	int n = s->len;
	if (type == 0 && time > 0 && time * RATE < n) n = time * RATE;
	return fingerprint_array(env, s->pcm, n, s->config);
}

/* ---------- static helpers ---------- */

static double sinc(double x)
{
	return fabs(x) < 1e-9 ? 1.0 : sin(M_PI * x) / (M_PI * x);
}

/* Any rate and channel count to 8 kHz mono: channels averaged, then windowed-sinc resampling with a
 * low-pass below the lower Nyquist frequency. */
JNIEXPORT jbyteArray JNICALL JNI(native_1resample)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen,
		jint rate, jint channels, jboolean little)
{
	if (inLen > (*env)->GetArrayLength(env, in)) inLen = (*env)->GetArrayLength(env, in);
	int frames = inLen / 2 / channels;
	if (frames <= 0) return NULL;
	jbyte *b = (*env)->GetByteArrayElements(env, in, NULL);
	float *mono = malloc(sizeof(float) * frames);
	for (int i = 0; i < frames; i++) {
		int sum = 0;
		for (int c = 0; c < channels; c++) {
			const uint8_t *p = (const uint8_t *) b + ((size_t) i * channels + c) * 2;
			sum += (int16_t) (little ? (p[0] | p[1] << 8) : (p[1] | p[0] << 8));
		}
		mono[i] = (float) sum / channels;
	}
	(*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);

	double ratio = (double) RATE / rate;
	double fc = (ratio < 1 ? ratio : 1) * 0.95;   /* cut-off as a fraction of the input Nyquist */
	double half = 16 / fc;                         /* kernel half width in input samples */
	int steps = (int) (half * TABLE) + 2;          /* the kernel tabulated over |d|, TABLE steps per sample */
	float *kernel = malloc(sizeof(float) * steps);
	for (int i = 0; i < steps; i++) {
		double d = (double) i / TABLE;
		kernel[i] = d >= half ? 0 : (float) (fc * sinc(fc * d) * (0.5 + 0.5 * cos(M_PI * d / half)));
	}
	int outn = (int) ((double) frames * ratio);
	int16_t *out = malloc(sizeof(int16_t) * (outn > 0 ? outn : 1));
	for (int m = 0; m < outn; m++) {
		double t = m / ratio, acc = 0;
		int k0 = (int) ceil(t - half), k1 = (int) floor(t + half);
		if (k0 < 0) k0 = 0;
		if (k1 >= frames) k1 = frames - 1;
		for (int k = k0; k <= k1; k++) {
			double pos = fabs(t - k) * TABLE;
			int i = (int) pos;
			if (i + 1 >= steps) continue;
			double w = pos - i;
			acc += mono[k] * (kernel[i] * (1 - w) + kernel[i + 1] * w);
		}
		out[m] = (int16_t) (acc > 32767 ? 32767 : acc < -32768 ? -32768 : lrint(acc));
	}
	free(kernel);
	free(mono);
	jbyteArray a = to_array(env, out, outn * 2);
	free(out);
	return a;
}

JNIEXPORT jbyteArray JNICALL JNI(native_1gen_1nice_1matrix)(JNIEnv *env, jclass cls, jbyteArray pcm, jint pcmLen,
		jintArray config)
{
	int cfg[NCONFIG];
	memcpy(cfg, DEFAULT_CONFIG, sizeof cfg);
	read_config(env, config, cfg);
	if (pcmLen > (*env)->GetArrayLength(env, pcm)) pcmLen = (*env)->GetArrayLength(env, pcm);
	jbyte *b = (*env)->GetByteArrayElements(env, pcm, NULL);
	jbyteArray a = fingerprint_array(env, (const int16_t *) b, pcmLen / 2, cfg);
	(*env)->ReleaseByteArrayElements(env, pcm, b, JNI_ABORT);
	return a;
}

/* The first `time` seconds (62.5 words each) of a fingerprint; all of it when time <= 0 or it is shorter. */
JNIEXPORT jbyteArray JNICALL JNI(native_1split_1fd)(JNIEnv *env, jclass cls, jbyteArray buffer, jint time)
{
	int len = (*env)->GetArrayLength(env, buffer);
	int words = time > 0 ? time * RATE / HOP : len / 4;
	if (words * 4 < len) len = words * 4;
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	jbyteArray a = to_array(env, b, len);
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	return a;
}

/* Text-safe cipher: each byte xor'ed with the key byte and its position, written as two lower-case hex digits. */
static uint8_t key_byte(const uint8_t *key, int klen, int i)
{
	return key[i % klen] ^ (uint8_t) (i * 151 + 89);
}

JNIEXPORT jbyteArray JNICALL JNI(native_1nice_1enc)(JNIEnv *env, jclass cls, jbyteArray iv, jint ivLen,
		jbyteArray ik, jint ikLen)
{
	if (ikLen <= 0 || ivLen < 0) return NULL;
	static const char HEX[] = "0123456789abcdef";
	jbyte *v = (*env)->GetByteArrayElements(env, iv, NULL);
	jbyte *k = (*env)->GetByteArrayElements(env, ik, NULL);
	char *out = malloc((size_t) ivLen * 2 + 1);
	for (int i = 0; i < ivLen; i++) {
		uint8_t c = (uint8_t) v[i] ^ key_byte((const uint8_t *) k, ikLen, i);
		out[2 * i] = HEX[c >> 4];
		out[2 * i + 1] = HEX[c & 15];
	}
	(*env)->ReleaseByteArrayElements(env, iv, v, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, ik, k, JNI_ABORT);
	jbyteArray a = to_array(env, out, ivLen * 2);
	free(out);
	return a;
}

static int hexval(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

JNIEXPORT jbyteArray JNICALL JNI(native_1nice_1dec)(JNIEnv *env, jclass cls, jbyteArray iv, jint ivLen,
		jbyteArray ik, jint ikLen)
{
	if (ikLen <= 0 || ivLen < 0 || ivLen % 2) return NULL;
	jbyte *v = (*env)->GetByteArrayElements(env, iv, NULL);
	jbyte *k = (*env)->GetByteArrayElements(env, ik, NULL);
	int n = ivLen / 2, ok = 1;
	uint8_t *out = malloc((size_t) n + 1);
	for (int i = 0; i < n && ok; i++) {
		int hi = hexval(v[2 * i]), lo = hexval(v[2 * i + 1]);
		if (hi < 0 || lo < 0) ok = 0;
		else out[i] = (uint8_t) (hi << 4 | lo) ^ key_byte((const uint8_t *) k, ikLen, i);
	}
	(*env)->ReleaseByteArrayElements(env, iv, v, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, ik, k, JNI_ABORT);
	jbyteArray a = ok ? to_array(env, out, n) : NULL;
	free(out);
	return a;
}
