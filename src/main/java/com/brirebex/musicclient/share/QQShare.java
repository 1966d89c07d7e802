/*
 * Shares a track to QZone in two stages: the public shareQZone(Music) stores the track and sends
 * an HTTP request for its album image URL. That request's callback calls loadEnd, which runs the
 * private shareQZone with the returned text and then posts FLAG_LOAD_END to the handler. The
 * outcome of the QZone share reaches the same handler as FLAG_SHARE_SUC, FLAG_SHARE_FAIL or
 * FLAG_SHARE_CANCEL. mMusic and mImageUrl carry state from the request to the share, so a second
 * call made before the first request answers overwrites mMusic.
 */
package com.brirebex.musicclient.share;

import android.content.Context;
import android.os.Handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;

import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.database.music.Music;

import java.util.HashMap;

import org.apache.http.Header;

public class QQShare {

    private Context mContext;

    private Handler mHandler;

    /**
     * Holds the raw response body of the album-image request, which is used unchanged as the QZone
     * image URL.
     */
    protected String mImageUrl;

    private Music mMusic;

    public QQShare(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Returns before anything is shared; the share itself starts in loadEnd once the image request
     * answers.
     */
    public void shareQZone(Music music) {
        mMusic = music;
        getImageUrl(mMusic);
    }

    private void shareQZone(final Music music, String image) {
        mMusic = music;
        QZone.ShareParams qzon_sp = new QZone.ShareParams();
        qzon_sp.title = music.getTitle();// 标题
        // titleUrl and siteUrl point to the same page, keyed by the track's md5.
        qzon_sp.titleUrl = "http://music.sample.example/apptest/v2.php/wap/third?fromair=1&md5="
                + music.getMd5();// 标题的超链接
        qzon_sp.comment = "";// 评论
        qzon_sp.site = "音乐雷达Air";// 网站
        qzon_sp.siteUrl = "http://music.sample.example/apptest/v2.php/wap/third?fromair=1&md5="
                + music.getMd5();// 网站的链接
        qzon_sp.text = music.getArtist();// 正文
        qzon_sp.imageUrl = image;// 图片
        Platform qZone = ShareSDK.getPlatform(mContext, QZone.NAME);
        // Each outcome is forwarded to mHandler as a message; ShareHandler's handler shows a toast
        // for success and failure and does nothing for the cancel flag.
        qZone.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_FAIL).sendToTarget();
            }

            @Override
            public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_SUC).sendToTarget();
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_CANCEL).sendToTarget();
            }
        });

        qZone.SSOSetting(false);
        qZone.share(qzon_sp);
    }

    /** 加载图片结束 */
    protected void loadEnd() {
        // The share is started before FLAG_LOAD_END is posted; in ShareHandler that message
        // dismisses the share popup.
        shareQZone(mMusic, mImageUrl);
        mHandler.obtainMessage(ShareHandler.FLAG_LOAD_END).sendToTarget();
    }

    protected void getImageUrl(final Music music) {
        // Asks for the size=mid album image of the track's md5; the body of the response is taken
        // as the image URL.
        HttpHandler.getInstance().get("http://music.sample.example/apptest/v2.php/image/get_album?size=mid&md5=" + music.getMd5(), null,
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, String arg2) {
                        mImageUrl = arg2;
                        loadEnd();
                    }

                    @Override
                    public void onFailure(int arg0, org.apache.http.Header[] arg1, String arg2, Throwable arg3) {
                        // On failure the failure body is still stored and loadEnd still runs, so
                        // the share goes ahead with whatever text came back.
                        mImageUrl = arg2;
                        loadEnd();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                });
    }
}
