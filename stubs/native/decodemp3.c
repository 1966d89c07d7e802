/* Stand-in for libdecodemp3: decodes the first seconds of an MP3 file to 16-bit PCM with libmpg123. */
#include <jni.h>
#include <mpg123.h>
#include <stdlib.h>
#include <string.h>

/* Writes v into a java.lang.Integer. */
static void set_integer(JNIEnv *env, jobject integer, int v)
{
	jclass cls = (*env)->FindClass(env, "java/lang/Integer");
	(*env)->SetIntField(env, integer, (*env)->GetFieldID(env, cls, "value", "I"), v);
}

/* Decodes from the start of the file (isRand is not used) up to decodeLength seconds, all of it when
 * decodeLength <= 0. Returns interleaved native-endian 16-bit PCM at the file's rate and channel count,
 * which are written into sampRate and channels; null on failure. */
JNIEXPORT jbyteArray JNICALL Java_com_brirebex_musicclient_nativemethod_BelletoMP3DecoderImpl_native_1decode(
		JNIEnv *env, jclass cls, jstring fileName, jint decodeLength, jobject sampRate, jobject channels,
		jboolean isRand)
{
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	mpg123_handle *mh = mpg123_new(NULL, NULL);
	long rate = 0;
	int ch = 0, enc = 0;
	unsigned char *pcm = NULL;
	size_t len = 0, cap = 0;
	int ok = mh && mpg123_open(mh, path) == MPG123_OK && mpg123_getformat(mh, &rate, &ch, &enc) == MPG123_OK;
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (ok) {
		mpg123_format_none(mh);
		ok = mpg123_format(mh, rate, ch, MPG123_ENC_SIGNED_16) == MPG123_OK;
	}
	size_t limit = decodeLength > 0 ? (size_t) decodeLength * rate * ch * 2 : (size_t) -1;
	while (ok && len < limit) {
		if (cap - len < 65536) {
			cap = cap ? cap * 2 : 1 << 20;
			pcm = realloc(pcm, cap);
		}
		size_t done = 0;
		int err = mpg123_read(mh, pcm + len, cap - len < limit - len ? cap - len : limit - len, &done);
		len += done;
		if (err == MPG123_DONE) break;
		if (err == MPG123_NEW_FORMAT) continue;
		if (err != MPG123_OK) {
			ok = len > 0;
			break;
		}
	}
	if (mh) {
		mpg123_close(mh);
		mpg123_delete(mh);
	}
	jbyteArray out = NULL;
	if (ok && len > 0) {
		out = (*env)->NewByteArray(env, (jsize) len);
		(*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) pcm);
		set_integer(env, sampRate, (int) rate);
		set_integer(env, channels, ch);
	}
	free(pcm);
	return out;
}
