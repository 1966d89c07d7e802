/*
 * Shows a popup that lets the user report a wrong lyric or a wrong cover image for one track, and
 * sends that report to the address in CommonDefine.ERROR_INFO. The constructor builds the whole
 * popup, so show can be called right away. The caller's dismiss listener runs whenever the popup
 * closes, including after a report. A report carries the track's MD5 and a type string, and the
 * reply comes back through callbacks that pick a success or failure message for MRadarUtil.show.
 */
package com.brirebex.musicclient.lyric;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lite.R;

import org.apache.http.Header;

public class LyricErrHandler implements View.OnClickListener{
	private Context mContext;
	private PopupWindow mPopupWindow;
	private Music mMusic;
	private PopupWindow.OnDismissListener mListener;
	private String mBitmap; //保留参数
	
	public LyricErrHandler(Context context,Music music,PopupWindow.OnDismissListener listener) {
		mContext=context;
		mMusic=music;
		mListener=listener;
		initPopupWindow();
	}
	/**
	 * 功能：初始化popupwindow
	 *
	 * @return void
	 */
	private void initPopupWindow() {
		View view=LayoutInflater.from(mContext).inflate(R.layout.lyrc_err, null);
		mPopupWindow=new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setAnimationStyle(R.style.AnimationPreview);
		// Having a background drawable, together with outside touches enabled, lets a tap outside
		// the popup dismiss it.
		ColorDrawable cd = new ColorDrawable(mContext.getResources().getColor(R.color.share_background));
		mPopupWindow.setBackgroundDrawable(cd);
		mPopupWindow.setOutsideTouchable(true);
		// This fixed height replaces the WRAP_CONTENT height passed to the constructor.
		int height=(int)mContext.getResources().getDimension(R.dimen.pop_lyric_err_window_height);
		mPopupWindow.setHeight(height);
		
		view.findViewById(R.id.lyric_err).setOnClickListener(this);
		view.findViewById(R.id.image_err).setOnClickListener(this);//封面有问题//保留参数
		view.findViewById(R.id.cancel).setOnClickListener(this);
		mPopupWindow.setOnDismissListener(mListener);
	}

	/**
	 * 功能：停靠在指定控件下
	 *
	 * @param view 停靠的控件
	 * @return void
	 */
	public void show(View view){
		// The negative y offset lifts the popup by the anchor's own height, so its top lines up
		// with the anchor's top; a 120 px anchor gives an offset of -120.
		mPopupWindow.showAsDropDown(view, 0, -view.getHeight());
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lyric_err:
			sendErrorInfo("lyric", mMusic.getMd5());
			mPopupWindow.dismiss();
			break;
		case R.id.image_err: //保留参数
			sendErrorInfo("pic", mMusic.getMd5());
			mPopupWindow.dismiss();
			break;
		case R.id.cancel:
			mPopupWindow.dismiss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 功能：发送错误信息
	 *
	 * @param type 这次错误的类型
	 * @param md5 MD5
	 * @return void
	 */
	private void sendErrorInfo(String type, String md5) {
		RequestParams params = new RequestParams();
		params.add("md5sum", md5); //md5
		params.add("type", type); //发送错误的类型
		params.add("uuid", ""); //不用填 保留参数
		HttpHandler.getInstance().get(CommonDefine.ERROR_INFO, params, 
				new TextHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						MRadarUtil.show(mContext, R.string.dofail);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						// A reply with a success status can still be a failure;
						// MRadarUtil.isSuccess reads the body to pick the message.
						if(MRadarUtil.isSuccess(responseString)){
							MRadarUtil.show(mContext,
									R.string.more_feedback_success);
						}else{
							MRadarUtil.show(mContext, R.string.dofail);
						}
						
					}
				});
		
	}
	
}
