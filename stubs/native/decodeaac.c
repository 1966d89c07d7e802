/* Stand-in for libdecodeaac: decodes the first seconds of an AAC/M4A file to 16-bit PCM with ffmpeg's libav*. */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <stdlib.h>

static void set_integer(JNIEnv *env, jobject integer, int v)
{
	jclass cls = (*env)->FindClass(env, "java/lang/Integer");
	(*env)->SetIntField(env, integer, (*env)->GetFieldID(env, cls, "value", "I"), v);
}

/* Decodes from the start of the file (isRand is not used) up to decodeLength seconds, all of it when
 * decodeLength <= 0. Returns interleaved native-endian 16-bit PCM at the stream's rate and channel count,
 * which are written into sampRate and channels; null on failure. */
JNIEXPORT jbyteArray JNICALL Java_com_brirebex_musicclient_nativemethod_BelletoAACDecoderImpl_native_1decode(
		JNIEnv *env, jclass cls, jstring fileName, jint decodeLength, jobject sampRate, jobject channels,
		jboolean isRand)
{
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	AVFormatContext *fmt = NULL;
	AVCodecContext *dec = NULL;
	SwrContext *swr = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	uint8_t *pcm = NULL;
	size_t len = 0, cap = 0, limit = (size_t) -1;
	int stream = -1, rate = 0, ch = 0;
	const AVCodec *codec = NULL;

	int ok = avformat_open_input(&fmt, path, NULL, NULL) == 0;
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	ok = ok && avformat_find_stream_info(fmt, NULL) >= 0
			&& (stream = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) >= 0
			&& (dec = avcodec_alloc_context3(codec)) != NULL
			&& avcodec_parameters_to_context(dec, fmt->streams[stream]->codecpar) >= 0
			&& avcodec_open2(dec, codec, NULL) == 0;
	if (ok) {
		rate = dec->sample_rate;
		ch = dec->ch_layout.nb_channels;
		ok = swr_alloc_set_opts2(&swr, &dec->ch_layout, AV_SAMPLE_FMT_S16, rate,
				&dec->ch_layout, dec->sample_fmt, rate, 0, NULL) == 0 && swr_init(swr) == 0;
		if (decodeLength > 0) limit = (size_t) decodeLength * rate * ch * 2;
	}
	int eof = 0;
	while (ok && len < limit && !eof) {
		if (av_read_frame(fmt, pkt) < 0) {
			eof = 1;
			avcodec_send_packet(dec, NULL);
		} else if (pkt->stream_index != stream) {
			av_packet_unref(pkt);
			continue;
		} else {
			avcodec_send_packet(dec, pkt);
			av_packet_unref(pkt);
		}
		while (avcodec_receive_frame(dec, frame) == 0) {
			size_t need = (size_t) frame->nb_samples * ch * 2;
			if (cap - len < need) {
				cap = (cap ? cap * 2 : 1 << 20) + need;
				pcm = realloc(pcm, cap);
			}
			uint8_t *dst = pcm + len;
			int n = swr_convert(swr, &dst, frame->nb_samples, (const uint8_t **) frame->extended_data,
					frame->nb_samples);
			if (n > 0) len += (size_t) n * ch * 2;
		}
	}
	if (len > limit) len = limit;

	jbyteArray out = NULL;
	if (ok && len > 0) {
		out = (*env)->NewByteArray(env, (jsize) len);
		(*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) pcm);
		set_integer(env, sampRate, rate);
		set_integer(env, channels, ch);
	}
	free(pcm);
	swr_free(&swr);
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	return out;
}
