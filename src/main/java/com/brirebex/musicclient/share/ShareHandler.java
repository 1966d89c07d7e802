/*
 * Builds a share popup for one track and routes each of its buttons to a sharing path. The
 * constructor picks a Chinese layout (QZone, Weibo, WeChat, WeChat Moments) or another layout
 * (Facebook, Twitter, Instagram) by MRadarUtil.isCH. QZone and WeChat clicks go to QQShare and
 * WeChatShare together with mHandler. Every other click saves the album bitmap to a file in a
 * worker task and then calls shareNext, which shares through ShareSDK with this object as listener
 * or, for Facebook, through a FacebookDialog. Outcomes arrive at mHandler, which dismisses the
 * popup on FLAG_LOAD_END and shows toasts; initFacebook must run before a Facebook share.
 */
package com.brirebex.musicclient.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.common.ImageHandler;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lite.AppMRadar;
import com.brirebex.musicclient.lite.R;

import java.util.HashMap;

public class ShareHandler implements OnClickListener, PlatformActionListener {

    /**
     * These values are message codes shared with QQShare and WeChatShare; mHandler acts on
     * FLAG_LOAD_END, FLAG_SHARE_SUC and FLAG_SHARE_FAIL and ignores FLAG_LOAD_START and
     * FLAG_SHARE_CANCEL.
     */
    public static final int FLAG_LOAD_END = 1;

    public static final int FLAG_LOAD_START = 0;

    public static final int FLAG_SHARE_CANCEL = 4;

    public static final int FLAG_SHARE_FAIL = 3;

    public static final int FLAG_SHARE_SUC = 2;

    private Activity mActivity;

    /**
     * Path of the album bitmap saved by getImagePath; it is written in the worker task and read by
     * shareNext in that same task.
     */
    private String mImagePath;

    private Context mContext;

    private PopupWindow mPopupWindow;

    private OnDismissListener mListener;

    private Music mMusic;

    /**
     * Set only by initFacebook and null until then; shareFacebook depends on it.
     */
    private UiLifecycleHelper uiHelper;

    public ShareHandler(Context context, Music music, OnDismissListener listener) {
        // ShareSDK is initialised before any platform is looked up; the popup is built here but
        // not shown until show is called.
        ShareSDK.initSDK(context);

        mContext = context;
        mMusic = music;
        mListener = listener;

        if (MRadarUtil.isCH(mContext)) {
            showChineseShare();
        } else {
            showNoChineseShare();
        }
    }

    /**
     * Supplies the Activity for the FacebookDialog builder and the helper that tracks the dialog
     * call; shareFacebook reads both.
     */
    public void initFacebook(UiLifecycleHelper uiHelper, Activity activity) {
        this.uiHelper = uiHelper;
        mActivity = activity;
    }

    /**
     * Initialised with the field, before the constructor body runs, so it binds to the Looper of
     * the thread that builds ShareHandler; messages posted from worker tasks are handled there,
     * which lets it close the popup and show toasts.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FLAG_LOAD_START:
                    break;
                // Dismissing also runs the OnDismissListener given to the constructor, because it
                // is set on the popup.
                case FLAG_LOAD_END:
                    mPopupWindow.dismiss();
                    break;
                case FLAG_SHARE_SUC:
                    Toast.makeText(mContext, R.string.share_succ, Toast.LENGTH_SHORT).show();
                    break;
                case FLAG_SHARE_FAIL:
                    Toast.makeText(mContext, R.string.share_fail, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    private void showChineseShare() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.share_window, null);
        // The popup is focusable and outside-touchable and has a background drawable, so a touch
        // outside closes it; its height is then replaced by the dimension resource.
        mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(mContext.getResources().getColor(R.color.share_background));
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.setOutsideTouchable(true);
        int height = (int) mContext.getResources().getDimension(R.dimen.pop_share_window_height);
        mPopupWindow.setHeight(height);
        mPopupWindow.setAnimationStyle(R.style.AnimationPreview);
        view.findViewById(R.id.qq_zone_share).setOnClickListener(this);
        view.findViewById(R.id.weibo_share).setOnClickListener(this);
        view.findViewById(R.id.weixin_share).setOnClickListener(this);
        view.findViewById(R.id.friend_share).setOnClickListener(this);
        mPopupWindow.setOnDismissListener(mListener);
    }

    /**
     * Same popup setup as showChineseShare but with the other layout; only the Facebook, Twitter
     * and Instagram buttons get this object as click listener.
     */
    private void showNoChineseShare() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.share_window_en, null);
        mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(mContext.getResources().getColor(R.color.share_background));
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.setOutsideTouchable(true);
        int height = (int) mContext.getResources().getDimension(R.dimen.pop_share_window_height);
        mPopupWindow.setHeight(height);
        mPopupWindow.setAnimationStyle(R.style.AnimationPreview);
        view.findViewById(R.id.facebook).setOnClickListener(this);
        view.findViewById(R.id.twitter).setOnClickListener(this);
        view.findViewById(R.id.instagram).setOnClickListener(this);
        mPopupWindow.setOnDismissListener(mListener);
    }

    public void show(View view) {
        // A y offset of minus the anchor height puts the popup's top level with the anchor's top
        // rather than below it; for a 120 px anchor, yoff is -120.
        mPopupWindow.showAsDropDown(view, 0, -view.getHeight());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qq_zone_share: { // QZone
                // Each QQShare or WeChatShare is a new instance given mHandler, so its results
                // reach the same toasts and popup dismissal.
                new QQShare(mContext, mHandler).shareQZone(mMusic);
                MobclickAgent.onEvent(mContext, "share_qq_zone");
                break;
            }
            case R.id.weixin_share: { // 微信
                new WeChatShare(mContext, mHandler).shareWeChat(mMusic, WeChatShare.TYPE_FRIEND);
                MobclickAgent.onEvent(mContext, "share_weixin");
                break;
            }

            case R.id.friend_share: { // 微信朋友圈
                new WeChatShare(mContext, mHandler).shareWeChat(mMusic, WeChatShare.TYPE_FRIENDS);
                MobclickAgent.onEvent(mContext, "share_friend");
                break;
            }
            default: {
                // Any other id, including Weibo, Facebook, Twitter and Instagram, goes through
                // getImagePath, so the bitmap is saved first even for Facebook, whose path does
                // not read mImagePath.
                getImagePath(v.getId());
                break;
            }
        }

    }

    private void getImagePath(final int resID) {

        AppMRadar.getInstance().submitTask(new Runnable() {

            @Override
            public void run() {
                // loadImageSync blocks, which is why this runs in a submitted task; a null result
                // falls back to the launcher icon so saveBmp always receives a bitmap.
                Bitmap bitmap = ImageHandler.getInstance(mContext).loadImageSync("http://music.sample.example/apptest/v2.php/image/get_album?size=mid&md5=" + mMusic.getMd5(), null);
                if (bitmap == null) {
                    bitmap = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
                }
                mImagePath = MRadarUtil.saveBmp("share", bitmap);
                // shareNext runs in this worker task, not on the UI thread; it reaches the popup
                // only through mHandler messages.
                shareNext(resID);
            }

        });

    }

    /**
     * Runs on a worker thread because getImageUrlSync blocks.
     */
    private void shareFacebook(final String url) {
        AppMRadar.getInstance().submitTask(new Runnable() {

            @Override
            public void run() {
                // The size=big album URL goes through getImageUrlSync and the returned string
                // becomes the dialog picture; the link is fixed and the name and description come
                // from the track.
                String imageUrl = ImageHandler.getInstance(mContext).getImageUrlSync(url, null);
                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mActivity).setLink("http://www.sample.example/").setName(mMusic.getTitle()).setDescription(mMusic.getArtist())
                        .setPicture(imageUrl).build();
                // The pending call is handed to uiHelper so the dialog result can be routed back
                // through the helper set by initFacebook.
                uiHelper.trackPendingDialogCall(shareDialog.present());
            }

        });

    }

    /** 分享 */
    private void shareNext(int resId) {
        switch (resId) {
            case R.id.weibo_share: { // 微博分享
                // FLAG_LOAD_START is posted but mHandler does nothing with it; the popup closes
                // once one of this object's listener callbacks posts FLAG_LOAD_END.
                mHandler.obtainMessage(FLAG_LOAD_START).sendToTarget();
                Platform sina = ShareSDK.getPlatform(mContext, SinaWeibo.NAME);
                SinaWeibo.ShareParams sina_sp = new SinaWeibo.ShareParams();
                sina_sp.text = mMusic.getArtist();
                sina_sp.imagePath = mImagePath;
                // This object is the listener, so onComplete, onError or onCancel receives the
                // result.
                sina.setPlatformActionListener(this);
                sina.share(sina_sp);
                MobclickAgent.onEvent(mContext, "share_weibo");
                break;
            }
            case R.id.twitter: {
                mHandler.obtainMessage(FLAG_LOAD_START).sendToTarget();
                Platform plat = ShareSDK.getPlatform(mContext, Twitter.NAME);
                plat.setPlatformActionListener(this);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setImagePath(mImagePath);
                sp.text = mMusic.getTitle() + "\n" + mMusic.getArtist() + "\nSampleApp";
                plat.share(sp);

                // For Twitter the popup is dismissed right after share is called, without waiting;
                // the listener callbacks post FLAG_LOAD_END again when the result arrives.
                mHandler.obtainMessage(FLAG_LOAD_END).sendToTarget();
                MobclickAgent.onEvent(mContext, "share_twitter");
                break;
            }
            case R.id.instagram: {
                mHandler.obtainMessage(FLAG_LOAD_START).sendToTarget();
                Platform instagram = ShareSDK.getPlatform(mContext, Instagram.NAME);
                instagram.setPlatformActionListener(this);
                Platform.ShareParams instagramSP = new Platform.ShareParams();
                instagramSP.imagePath = mImagePath;
                instagramSP.text = mMusic.getTitle() + "\n" + mMusic.getArtist() + "\nSampleApp";
                instagram.share(instagramSP);

                // As with Twitter, dismissal happens straight after the share call rather than
                // after the result.
                mHandler.obtainMessage(FLAG_LOAD_END).sendToTarget();

                MobclickAgent.onEvent(mContext, "share_instagram");
                break;
            }
            case R.id.facebook: {
                // Facebook uses the size=big image and posts no load flags, so the popup stays
                // open until it is dismissed by other means.
                shareFacebook("http://music.sample.example/apptest/v2.php/image/get_album?size=big&md5=" + mMusic.getMd5());
                MobclickAgent.onEvent(mContext, "share_facebook");
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> hashMap) {
        // Each callback posts FLAG_LOAD_END before its result flag, so the popup closes before the
        // toast shows.
        Logger.e("ShareHandler", "onComplete");
        mHandler.obtainMessage(FLAG_LOAD_END).sendToTarget();
        mHandler.obtainMessage(FLAG_SHARE_SUC).sendToTarget();
    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        // The throwable may be null, so its message is only appended when one is given.
        if (t != null) {
            Logger.e("ShareHandler", "onError:" + action + "//" + t.getMessage());
        } else {
            Logger.e("ShareHandler", "onError:" + action);

        }
        mHandler.obtainMessage(FLAG_LOAD_END).sendToTarget();
        mHandler.obtainMessage(FLAG_SHARE_FAIL).sendToTarget();
    }

    @Override
    public void onCancel(Platform plat, int action) {
        mHandler.obtainMessage(FLAG_LOAD_END).sendToTarget();
        // The cancel flag falls to the default branch of mHandler, so a cancel closes the popup
        // without any toast.
        mHandler.obtainMessage(FLAG_SHARE_CANCEL).sendToTarget();

    }

    /**
     * Lets the owner close the popup directly; this also runs the dismiss listener set on it.
     */
    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

}
