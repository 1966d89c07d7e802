/*
 * Recognizes a finished clip, either a raw audio buffer or an aac, m4a or mp3 file, in one
 * blocking call. Both paths start a session, read its StartParam, cut or decode audio sized by
 * retry, pass it through genNiceMatrix with the session config, and post it via resume. A
 * RESULT_SUCCESS or RESULT_NORESUME code hands the result to the listener and ends the loop. Any
 * other code releases the attempt with release(true) and tries again until reqCancel. The session
 * is then released with release(false).
 */
package com.belleto.sdk;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.Logger;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;
import com.brirebex.musicclient.nativemethod.BelletoDecodeFactory;
import com.brirebex.musicclient.nativemethod.IBelletoDecoder;

import java.io.File;

public class BelletoTagRecognizer {

    private BelletoRecognizer mBelletoRecognizer;
    private BelletoListener mListener;
    private StartParam mParam;

    private boolean cancel;

    private final String TAG = "BelletoTagRecognizer";

    /**
     * Upper bound on the raw buffer: 240 * 1024 = 245760 bytes; longer or empty buffers fail with
     * 4021 before any session starts.
     */
    private final int MAX_LEN = 240 * 1024;
    /**
     * Target format for decoded files: audio at any other rate or channel count is resampled
     * before use.
     */
    final int SAMPLE = 8000;
    final int CHANNEL = 1;

    public BelletoTagRecognizer(BelletoConfig config, BelletoListener listener) {

        mBelletoRecognizer = new BelletoRecognizer(config);

        mListener = listener;

        // A server set through BelletoUtils.setServer replaces the default IP and path; either way
        // the query carries appkey and TAG_PARTNER.
        if (TextUtils.isEmpty(BelletoSdk.SERVERS_NAME_TAG)) {

            mBelletoRecognizer
                    .setUrl(BelletoUtils
                            .getRecordHttp(BelletoSdk.IP_DEFAULT, BelletoSdk.IP_FUNCTION1)
                            + "?appkey=" + config.appkey + "&partner=" + BelletoSdk.TAG_PARTNER);

        } else {

            mBelletoRecognizer.setUrl(BelletoSdk.SERVERS_NAME_TAG + "?appkey=" + config.appkey + "&partner="
                    + BelletoSdk.TAG_PARTNER);

        }

    }

    /**
     * Clearing the listener suppresses the null-checked failure and onRecognizeEnd callbacks here,
     * and passes null to any later processResult.
     */
    public void reqCancel() {
        this.cancel = true;
        mListener = null;
    }

    /**
     * @param buffer
     * @param len 断点请求
     */
    public int resume(byte[] buffer, int len) {

        Logger.e(TAG, "len:" + len + "//" + "buffer.len:" + buffer.length);

        // Returns the recognizer's status code, which callers compare against RESULT_SUCCESS and
        // RESULT_NORESUME.
        return mBelletoRecognizer.resume(mBelletoRecognizer.getResumeParams_Tag(buffer, len));
    }
    
    public void recognize(byte[] buffer, int len, boolean feature)
    {
        if (buffer == null || buffer.length == 0
                || buffer.length > MAX_LEN) {

            if (null != mListener) {
                mListener
                        .onRecognizeFail(4021,
                                "The buffer is empty or length is illegal");
            }

        } else {

            if (mBelletoRecognizer.start()) {

                mParam = mBelletoRecognizer.getParam();

                int res = 1;
                byte[] temp = buffer;

                // With feature true the buffer is sent as given; otherwise it first goes through
                // genNiceMatrix with the session config.
                if (!feature) {
                    temp = DClientSessionWrapper.genNiceMatrix(buffer, len,
                            mParam.config);
                }

                while (!cancel) {

                    Logger.e(TAG, "while");

                    // split_fd takes the segment length in whole seconds from retry in
                    // milliseconds, e.g. retry 12000 gives 12; a retry under 1000 gives 0.
                    byte[] resumebuffer = DClientSessionWrapper.split_fd(temp,
                            mParam.retry / 1000); // 每一段时长

                    res = resume(resumebuffer, resumebuffer.length);

                    Logger.e(TAG, res + "resume" + resumebuffer.length);

                    // Only these two codes end the loop; any other code releases the attempt and
                    // retries with the same data until cancel is set.
                    if (res == BelletoRecognizer.RESULT_SUCCESS || res == BelletoRecognizer.RESULT_NORESUME) {
                        mBelletoRecognizer.processResult(mListener, cancel);
                        break;
                    } else {
                        mBelletoRecognizer.release(true);
                    }

                }
                Logger.e(TAG, "release");

                // Reached after success and after cancel alike, so a started session is always
                // released here.
                mBelletoRecognizer.release(false);

            } else {
                mBelletoRecognizer.processResult(mListener, cancel);
            }

        }

        // onRecognizeEnd follows every outcome of this overload, including the early length
        // failure.
        if (null != mListener) {
            mListener.onRecognizeEnd();
        }
    }

    /**
     * @param mp3Path 解码mp3
     */
    public void recognize(String mp3Path) {
        File file = new File(mp3Path);

        if (!file.exists()) {
            if (null != mListener) {
                mListener.onRecognizeFail(4006, "Cannot find the file");
                mListener.onRecognizeEnd();
            }

        } else {

            if (mBelletoRecognizer.start()) {

                mParam = mBelletoRecognizer.getParam();

                int res = 1;
                while (!cancel) {

                    Logger.e("path", "while");

                    // The file is decoded anew on every attempt, since getByteFromMp3 re-reads it
                    // with the current retry.
                    byte[] buffer = getByteFromMp3(mp3Path, mBelletoRecognizer.getParam().retry);

                    // null covers an unsupported type, a decode failure, or a failed resample or
                    // transform; it is reported as 4021 and ends the loop.
                    if (null == buffer) {

                        if (null != mListener) {
                            mListener.onRecognizeFail(4021,
                                    "The buffer is empty or length is illegal");
                        }

                        break;
                    }

                    res = resume(buffer, buffer.length);

                    Logger.e("path", res + "resume" + buffer.length);

                    if (res == BelletoRecognizer.RESULT_SUCCESS || res == BelletoRecognizer.RESULT_NORESUME) {

                        mBelletoRecognizer.processResult(mListener, cancel);
                        break;

                    } else {
                        mBelletoRecognizer.release(true);
                    }
                }

                Logger.e("path", "release");

                mBelletoRecognizer.release(false);

            } else {
                mBelletoRecognizer.processResult(mListener, cancel);
            }
        }

    }

    /**
     * Maps the file's MIME type to a decoder key: audio/aac gives aac, audio/mp4 gives m4a,
     * audio/mpeg gives mp3. Any other type, or an exception such as a missing MIME entry, gives
     * the empty string. It also stores the duration metadata on the recognizer.
     */
    private String getMp3Type(String localPath) {

        String str = "";

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {

            mmr.setDataSource(localPath);

            String duration = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);// 间隔

            mBelletoRecognizer.setDuration(duration);

            String mimeType = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

            if (mimeType.equals("audio/aac")) {
                str = "aac";
            } else if (mimeType.equals("audio/mp4")) {
                str = "m4a";
            } else if (mimeType.equals("audio/mpeg")) {
                str = "mp3";
            }

        } catch (Exception e) {

            str = "";

        } finally {

            try {
                mmr.release();
            } catch (Exception e) {
            }

        }

        return str;

    }

    /**
     * Needs mParam already set by recognize, since the final genNiceMatrix uses mParam.config.
     */
    private byte[] getByteFromMp3(String mp3Path, int retry) {

        byte[] data = null;

        Logger.e("path", mp3Path);

        int roundTime = retry / 1000;

        String type = getMp3Type(mp3Path);

        if (TextUtils.isEmpty(type)) {

            data = null;

        } else {

            IBelletoDecoder decoder = BelletoDecodeFactory
                    .getBelletoDecoder(getMp3Type(mp3Path));

            data = decoder.decodeFile(mp3Path, roundTime, true);

            int sample = decoder.getSampleRate();
            int channel = decoder.getChannelsNum();

            Logger.e(TAG, "sample:" + sample + "//" + "channel:" + channel);

            // Resampling is skipped only when the decoder reports exactly 8000 Hz mono.
            if (!(sample == SAMPLE && channel == CHANNEL) && null != data) {
                data = BelletoUtils.resample(data, data.length, sample, channel, true);
            }

            if (null == data) {
                Logger.e(TAG, "mp3 is isnull");
            } else {

                data = BelletoUtils.genNiceMatrix(data, data.length, mParam.config);// 混沌

            }

        }

        return data;

    }

}
