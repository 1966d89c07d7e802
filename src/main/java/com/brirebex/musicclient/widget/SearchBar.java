/*
 * Animated search icon made of a circular frame holding a centred image, plus a second image in
 * the bottom-right corner of the outer layout. show() moves the frame 2 dp right and down and the
 * corner image 7 dp left and up, and fades the centred image in, all linearly over 300 ms. hide()
 * returns every value to its starting point. Paired flags turn a repeated show, or a repeated
 * hide, into a no-op.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.lite.R;

public class SearchBar extends FrameLayout {
	private static final int DURATION = 300;

	private FrameLayout frame;

	private ImageView iv_left;
	private ImageView iv_right;

	private int frame_size;
	private int totalsize;
	private int iv_size;
	private int move_frame;
	private int move_iv;

	/**
	 * Both flags start false, so the first call of either method animates.
	 */
	private boolean isShow = false;
	private boolean isHide = false;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		frame_size = MRadarUtil.dip2px(context, 18);
		totalsize = MRadarUtil.dip2px(context, 22);
		iv_size = MRadarUtil.dip2px(context, 8);

		move_frame = MRadarUtil.dip2px(context, 2);
		move_iv = MRadarUtil.dip2px(context, 7);

		initView();
	}

	private void initView() {

		frame = new FrameLayout(getContext());
		// The frame is an 18 dp square at the top-left of the outer layout, and both 8 dp images
		// sit inside it or beside it.
		LayoutParams frame_params = new LayoutParams(frame_size, frame_size);
		frame.setLayoutParams(frame_params);
		frame.setBackgroundResource(R.drawable.searchbar_circle);

		iv_right = new ImageView(getContext());
		LayoutParams right_params = new LayoutParams(iv_size, iv_size, Gravity.CENTER);
		iv_right.setLayoutParams(right_params);
		iv_right.setBackgroundResource(R.drawable.searchbar_right);
		frame.addView(iv_right);

		addView(frame);

		iv_left = new ImageView(getContext());
		// This image is added to the outer layout, not to the frame, so it moves independently of
		// the circle.
		LayoutParams left_params = new LayoutParams(iv_size, iv_size, Gravity.RIGHT | Gravity.BOTTOM);
		iv_left.setLayoutParams(left_params);
		iv_left.setBackgroundResource(R.drawable.searchbar_left);
		addView(iv_left);

		// The centred image starts invisible, and show() fades it to 1.
		iv_right.setAlpha(0f);
	}

	public void show() {
		if (!isShow) {
			isShow = true;
			isHide = false;
			frame.animate().setDuration(DURATION).translationX(move_frame).translationY(move_frame).setInterpolator(new LinearInterpolator());
			iv_left.animate().setDuration(DURATION).translationX(-move_iv).translationY(-move_iv).setInterpolator(new LinearInterpolator());
			iv_right.animate().setDuration(DURATION).alpha(1).setInterpolator(new LinearInterpolator());
		}
	}

	public void hide() {
		if (!isHide) {
			isHide = true;
			isShow = false;
			frame.animate().setDuration(DURATION).translationX(0).translationY(0).setInterpolator(new LinearInterpolator());
			iv_left.animate().setDuration(DURATION).translationX(0).translationY(0).setInterpolator(new LinearInterpolator());
			iv_right.animate().setDuration(DURATION).alpha(0).setInterpolator(new LinearInterpolator());
		}
	}
}
