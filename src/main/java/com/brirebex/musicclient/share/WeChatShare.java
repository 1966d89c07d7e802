/*
 * Shares either the app or a single track to WeChat chats (TYPE_FRIEND) or WeChat Moments
 * (TYPE_FRIENDS) through ShareSDK, reporting each result to the given Handler as a ShareHandler
 * flag. shareApp builds a fixed app share at once. shareWeChat(Music, int) submits a worker task
 * that loads the album bitmap into mBitmap and fetches a music URL synchronously; the private
 * shareWeChat then picks the chat or the Moments builder, and each attaches mBitmap and that URL.
 * mBitmap is instance state that the task fills before either builder reads it.
 */
package com.brirebex.musicclient.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.common.ImageHandler;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lite.AppMRadar;
import com.brirebex.musicclient.lite.R;

import java.util.HashMap;

public class WeChatShare {

    private final static String TAG = "WeChatShare";

    /**
     * TYPE_FRIEND selects the chat platform and TYPE_FRIENDS the Moments platform; any other value
     * makes shareApp and the private shareWeChat do nothing.
     */
    public final static int TYPE_FRIEND = 0;

    public final static int TYPE_FRIENDS = 1;

    /**
     * Set by the getBitmap task and read by shareWechatSingle and shareWechatFriends in that same
     * task.
     */
    private Bitmap mBitmap;

    private Context mContext;

    private Handler mHandler;

    public WeChatShare(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Unlike shareWeChat, this path needs no network step before sharing, and it never posts
     * FLAG_LOAD_END.
     */
    public void shareApp(int type) {
        switch (type) {
            case TYPE_FRIEND:
                shareAppSingle();
                break;
            case TYPE_FRIENDS:
                shareAppFriends();
                break;
            default:
                break;
        }
    }

    private void shareAppSingle() {
        Wechat.ShareParams ps = new Wechat.ShareParams();
        ps.title = mContext.getResources().getString(R.string.app_name);// 标题
        ps.text = "音乐雷达 抓住瞬间好音乐";// 内容
        ps.extInfo = "音乐雷达 抓住瞬间好音乐 1";
        ps.shareType = 4;// 固定值
        // The lang parameter is whatever MRadarUtil.getCountry returns for this context.
        ps.url = "http://music.sample.example/aboutus/index.php?version_type=air&os_type=android&lang=" + MRadarUtil.getCountry(mContext);// 分享的url

        Platform wechats = ShareSDK.getPlatform(mContext
                , Wechat.NAME);// 微信分享
        // 设置分享事件回调
        wechats.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_FAIL).sendToTarget();
                Logger.e(TAG, "onError");
            }

            @Override
            public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_SUC).sendToTarget();
                Logger.e(TAG, "onComplete");
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {
                // Cancel is reported as FLAG_SHARE_FAIL, so ShareHandler shows the failure toast,
                // whereas QQShare sends FLAG_SHARE_CANCEL for the same case.
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_FAIL).sendToTarget();
                Logger.e(TAG, "onCancel");
            }
        });
        wechats.share(ps);// 执行分享
    }

    /**
     * Same content and callbacks as shareAppSingle, sent to Moments; these callbacks log nothing.
     */
    private void shareAppFriends() {
        WechatMoments.ShareParams ps = new WechatMoments.ShareParams();
        ps.title = mContext.getResources().getString(R.string.app_name);// 标题
        ps.text = "音乐雷达 抓住瞬间好音乐";// 内容
        ps.extInfo = "音乐雷达 抓住瞬间好音乐 1";
        ps.shareType = 4;// 固定值
        ps.url = "http://music.sample.example/aboutus/index.php?version_type=air&os_type=android&lang=" + MRadarUtil.getCountry(mContext);// 分享的url

        Platform wechats = ShareSDK.getPlatform(mContext, WechatMoments.NAME);// 微信分享
        // 设置分享事件回调
        wechats.setPlatformActionListener(new PlatformActionListener() {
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
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_FAIL).sendToTarget();
            }
        });
        wechats.share(ps);// 执行分享
    }

    public void shareWeChat(final Music music, final int type) {
        // Uses the size=big album image; results come only after the worker task has finished both
        // the image load and the URL request.
        getBitmap("http://music.sample.example/apptest/v2.php/image/get_album?size=big&md5=" + music.getMd5(), music, type);
    }

    private void getBitmap(final String url, final Music music, final int type) {
        AppMRadar.getInstance().submitTask(new Runnable() {

            @Override
            public void run() {
                // loadImageSync blocks; a null result falls back to the launcher icon so the share
                // always carries image data.
                mBitmap = ImageHandler.getInstance(mContext).loadImageSync(url, null);
                if (mBitmap == null) {
                    mBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
                }

                RequestParams params = new RequestParams();
                params.add("md5", music.getMd5());
                // The track's md5 is sent to get_share_url.php synchronously, and the response
                // string, logged and passed on unchanged, becomes musicUrl.
                String result = HttpHandler.getInstance().getSync("http://music.sample.example/belletoData/get_share_url.php", params);
                // Calls the private overload within the worker task, so ShareSDK's share call is
                // made off the UI thread and results come back only through mHandler.
                shareWeChat(music, result, type);
            }

        });
    }

    /**
     * Shares one track to Moments with mBitmap as image data, the server-given musicUrl and a page
     * link keyed by md5; a cancel counts as failure.
     */
    private void shareWechatFriends(Music music, String url) {
        WechatMoments.ShareParams ps = new WechatMoments.ShareParams();

        ps.title = music.getTitle();// 标题
        ps.text = music.getArtist();// 内容
        ps.imageData = mBitmap;
        ps.extInfo = music.getArtist();
        ps.shareType = 5;// 固定值
        ps.musicUrl = url;
        ps.url = "http://music.sample.example/apptest/v2.php/wap/third?fromair=1&md5=" + music.getMd5();// 分享的url

        Platform wechats = ShareSDK.getPlatform(mContext, WechatMoments.NAME);// 微信分享
        wechats.setPlatformActionListener(new PlatformActionListener() {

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
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_FAIL).sendToTarget();
            }

        });
        wechats.share(ps);// 执行分享

    }

    /** 分享 */
    private void shareWeChat(Music music, String url, int type) {
        // The URL is logged before the type is checked, so an unknown type still logs it but
        // shares nothing.
        Logger.e("wechat", "url:" + url);
        switch (type) {
            case TYPE_FRIEND: {
                shareWechatSingle(music, url);
                break;
            }
            case TYPE_FRIENDS: {
                shareWechatFriends(music, url);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sends the same track content as shareWechatFriends through the chat platform instead of
     * Moments.
     */
    private void shareWechatSingle(Music music, String url) {
        Wechat.ShareParams ps = new Wechat.ShareParams();

        ps.title = music.getTitle();// 标题
        ps.text = music.getArtist();// 内容
        ps.imageData = mBitmap;
        ps.extInfo = music.getArtist();
        ps.shareType = 5;// 固定值
        ps.musicUrl = url;
        ps.url = "http://music.sample.example/apptest/v2.php/wap/third?fromair=1&md5=" + music.getMd5();// 分享的url

        Platform wechats = ShareSDK.getPlatform(mContext
                , Wechat.NAME);// 微信分享
        wechats.setPlatformActionListener(new PlatformActionListener() {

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
                mHandler.obtainMessage(ShareHandler.FLAG_SHARE_FAIL).sendToTarget();
            }

        });
        wechats.share(ps);// 执行分享
    }
}
