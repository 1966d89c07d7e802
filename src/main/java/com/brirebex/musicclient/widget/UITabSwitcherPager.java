/*
 * A tab strip with a left, a right and an optional middle tab, styled from XML attributes and
 * inflated from a layout. A click on a tab calls select, then notifies the listener with the same
 * index (left 0, right 1, middle 2). select disables the chosen tab so it ignores further clicks,
 * gives it the pressed text colour and gives the others the normal colour. If a ViewPager is
 * attached, select also moves it to that index, so tab and page indices must match.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.lite.R;

public class UITabSwitcherPager extends LinearLayout implements View.OnClickListener {

	public static final String TAG = "UISwitcher";

	private TextView mTvLeftTag;
	private TextView mTvRightTag;
	private TextView mTvMidTag;

	/**
	 * Text colour for tabs that are not selected; it defaults to white when the attribute is
	 * missing.
	 */
	private int tv_color_nor;
	/**
	 * Text colour for the selected tab; it defaults to black.
	 */
	private int tv_color_pre;
	private UITabSwitcherListener mListener;

	private ViewPager viewpager;
	/**
	 * Last index passed to select, even one outside 0 to 2.
	 */
	private int mTabIndex;

	public UITabSwitcherPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.uitabswitcher);

		Drawable drawableLeft = ta.getDrawable(R.styleable.uitabswitcher_left_bg);
		Drawable drawableRight = ta.getDrawable(R.styleable.uitabswitcher_right_bg);
		Drawable drawableMid = ta.getDrawable(R.styleable.uitabswitcher_mid_bg);

		String mLeftTag = ta.getString(R.styleable.uitabswitcher_left_text);
		String mRightTag = ta.getString(R.styleable.uitabswitcher_right_text);
		String mMidTag = ta.getString(R.styleable.uitabswitcher_mid_text);

		tv_color_nor = ta.getColor(R.styleable.uitabswitcher_text_color_nor, Color.WHITE);
		tv_color_pre= ta.getColor(R.styleable.uitabswitcher_text_color_pre, Color.BLACK);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation attaches the layout to this view, so the tab TextViews become children of this
		// LinearLayout.
		View contentView = inflater.inflate(R.layout.uitabswitcher, this, true);

		mTvLeftTag = (TextView) contentView.findViewById(R.id.leftTv);
		mTvLeftTag.setBackgroundDrawable(drawableLeft);
		mTvLeftTag.setText(mLeftTag);
		mTvLeftTag.setTextColor(tv_color_nor);
		mTvLeftTag.setOnClickListener(this);

		mTvMidTag = (TextView) contentView.findViewById(R.id.midTv);
		// The middle tab is styled, wired for clicks and made visible only when a middle
		// background is supplied; otherwise it keeps its layout defaults.
		if (drawableMid != null) {
			mTvMidTag.setBackgroundDrawable(drawableMid);
			mTvMidTag.setText(mMidTag);
			mTvMidTag.setTextColor(tv_color_nor);
			mTvMidTag.setOnClickListener(this);
			mTvMidTag.setVisibility(VISIBLE);
		}

		mTvRightTag = (TextView) contentView.findViewById(R.id.rightTv);
		mTvRightTag.setBackgroundDrawable(drawableRight);
		mTvRightTag.setText(mRightTag);
		mTvRightTag.setTextColor(tv_color_nor);
		mTvRightTag.setOnClickListener(this);

		// Recycled only after every attribute has been read, since the TypedArray cannot be used
		// afterwards.
		ta.recycle();

		// The left tab starts selected; no pager is attached yet, so only tab state changes.
		select(0);
	}

	public void setLeftText(String text) {
		mTvLeftTag.setText(text);
	}

	public void setRightText(String text) {
		mTvRightTag.setText(text);
	}

	public void setListener(UITabSwitcherListener listener) {
		mListener = listener;
	}

	/**
	 * Attaching a pager does not sync it to the current tab; it follows only from the next select
	 * call.
	 */
	public void setViewPager(ViewPager viewpager) {
		this.viewpager = viewpager;
	}

	/**
	 * An index other than 0, 1 or 2 is still stored and passed to the pager, but no tab's state
	 * changes.
	 */
	public void select(int id) {
		mTabIndex = id;
		if (mTabIndex == 0) {
			mTvLeftTag.setEnabled(false);
			mTvRightTag.setEnabled(true);
			mTvMidTag.setEnabled(true);
			mTvLeftTag.setTextColor(tv_color_pre);
			mTvRightTag.setTextColor(tv_color_nor);
			mTvMidTag.setTextColor(tv_color_nor);
			
		} else if (mTabIndex == 1) {
			mTvLeftTag.setEnabled(true);
			mTvRightTag.setEnabled(false);
			mTvMidTag.setEnabled(true);
			
			mTvRightTag.setTextColor(tv_color_pre);
			mTvLeftTag.setTextColor(tv_color_nor);
			mTvMidTag.setTextColor(tv_color_nor);
		} 
		if (mTabIndex == 2) {
			mTvMidTag.setEnabled(false);
			mTvLeftTag.setEnabled(true);
			mTvRightTag.setEnabled(true);
			
			mTvMidTag.setTextColor(tv_color_pre);
			mTvLeftTag.setTextColor(tv_color_nor);
			mTvRightTag.setTextColor(tv_color_nor);
		}

		if (viewpager != null) {
			viewpager.setCurrentItem(id);
		}
	}

	/**
	 * Logs at error level on every call before returning the stored index.
	 */
	public int getCurrentTabIndex() {
		Logger.e(TAG, "mTabIndex:"+ mTabIndex);
		return mTabIndex;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftTv:
			// select runs before the listener, so getCurrentTabIndex already returns the new index
			// inside onTabSelect.
			select(0);
			if (mListener != null) {
				mListener.onTabSelect(0);
			}
			break;
		case R.id.rightTv:
			select(1);
			if (mListener != null) {
				mListener.onTabSelect(1);
			}
			break;
		case R.id.midTv:
			select(2);
			if (mListener != null) {
				mListener.onTabSelect(2);
			}
			break;
		}
	}

	/**
	 * Only user clicks fire onTabSelect; calling select directly does not notify the listener.
	 */
	public interface UITabSwitcherListener {
		public void onTabSelect(int id);
	}

}
