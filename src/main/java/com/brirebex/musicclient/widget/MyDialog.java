/*
 * A themed dialog whose layout holds a message and two text buttons. The constructor inflates the
 * layout and routes both buttons' clicks to onClick, which forwards them to the one
 * TVOnClickListener given with setListener. The setters only change the texts shown.
 */
package com.brirebex.musicclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirebex.musicclient.lite.R;

/**
 * 确认对话框：一条消息，确定和取消两个按钮，点击交给TVOnClickListener
 */
public class MyDialog extends Dialog implements View.OnClickListener {

	private TextView tv_msg;
	private TextView tv_sure;
	private TextView tv_cancel;
	private TVOnClickListener mListener;

	public MyDialog(Context context, int theme) {
		super(context, theme);
		View view = LayoutInflater.from(context).inflate(R.layout.mydialog, null);
		setContentView(view);
		tv_msg = (TextView) view.findViewById(R.id.tv_msg);
		tv_sure = (TextView) view.findViewById(R.id.tv_sure);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_sure.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
	}

	public void setMsg(String msg) {
		tv_msg.setText(msg);
	}

	public void setSureText(String text) {
		tv_sure.setText(text);
	}

	public void setCancelText(String text) {
		tv_cancel.setText(text);
	}

	/**
	 * The buttons do not dismiss the dialog themselves; the listener decides.
	 */
	public void setListener(TVOnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// With no listener set, clicks do nothing and the dialog stays open.
		if (mListener == null) {
			return;
		}
		// Any other view id is ignored, so only the two buttons wired in the constructor reach the
		// listener.
		switch (v.getId()) {
		case R.id.tv_sure:
			mListener.onSureListener();
			break;
		case R.id.tv_cancel:
			mListener.onCancelListener();
			break;
		}
	}

	public interface TVOnClickListener {
		public void onSureListener();

		public void onCancelListener();
	}
}
