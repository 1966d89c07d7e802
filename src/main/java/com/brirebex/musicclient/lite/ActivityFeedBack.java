/*
 * Feedback screen that collects a message and a contact entry, then posts them with device details
 * to a feedback endpoint. Tapping submit runs submit(). It stops early if the network check fails
 * or the trimmed message is empty. Otherwise it sends an asynchronous POST whose callbacks toast
 * the result, and success also closes the screen. The theme callback recolours the submit button.
 */
package com.brirebex.musicclient.lite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.common.MRadarUtil;

import org.apache.http.Header;

public class ActivityFeedBack extends ActivityBase implements View.OnClickListener{
	
	private EditText editText_msg;
	private EditText edit_phone;
	private TextView tv_submit;
	
	public static void toActivity(Context context){
		Intent intent = new Intent(context, ActivityFeedBack.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_feedback);
		editText_msg = (EditText) findViewById(R.id.edit_msg);
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
		this.findViewById(R.id.btn_back).setOnClickListener(this);
	}
	
	private void submit() {
		// The network is checked before the message, so an offline user sees the connection error
		// even when the message is blank.
		if (!BelletoUtils.isNetworkEnable(this)) {
			MRadarUtil.show(this, R.string.connect_error);
			return;
		}

		String content = editText_msg.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			MRadarUtil.show(getApplicationContext(),
					R.string.more_feedback_invalid_content);
			return;
		}
		// Trimming first means only inner whitespace runs turn into commas; for example "great
		// app\nthanks" becomes "great,app,thanks".
		content = content.replaceAll("\\s+|\r|\n", ",");

		// If the package lookup fails, the version stays empty and the sent value is just
		// "android_air_".
		String versName = "";
		try {
			versName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String uid = BelletoUtils.getUserid(this);
		// Unlike the message, the contact text is neither trimmed nor required, so " 138 " is sent
		// as ",138," and an empty field goes out as an empty value.
		String connect = edit_phone.getText().toString().replaceAll("\\s+|\r|\n", ",");
		RequestParams requestParams = new RequestParams();
		requestParams.add("uuid", uid);
		requestParams.add("uid", "");
		// Spaces in the model name become underscores, so "Model X 2" is sent as "Model_X_2".
		requestParams.put("phonetype", Build.MODEL.replaceAll(" ", "_"));
		requestParams.put("version", "android_air_" + versName);
		requestParams.put("isp", "");
		requestParams.put("connect", connect);

		RequestParams requestParams2 = new RequestParams();
		requestParams2.add("contents", content);
		// The device fields and the message go to HttpHandler.post as two separate parameter sets.
		// Only success finishes the activity, so after a failure the typed text stays for another
		// try.
		HttpHandler.getInstance().post("http://music.service.example/apptest/v2.php/feedback/entire",
				requestParams, requestParams2, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						MRadarUtil.show(ActivityFeedBack.this,
										R.string.more_feedback_success);
						ActivityFeedBack.this.finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						MRadarUtil.show(ActivityFeedBack.this, R.string.dofail);
					}
				});

	}

	@Override
	public void onThemeChange(int theme) {
		Logger.e(TAG, "onThemeChange");
		// The theme value is used directly as a drawable resource id for the submit button's
		// background.
		tv_submit.setBackgroundResource(theme);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			submit();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
