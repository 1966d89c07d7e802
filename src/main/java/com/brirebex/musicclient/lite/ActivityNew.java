/*
 * Shows a five-page swipeable guide that closes when the user taps the last page's image or swipes
 * past the last page. initView reads the isNew extra, inflates one page per image and text pair,
 * and binds the pages to the pager and the dot indicator. The indicator passes page events back to
 * this activity. isNew decides whether the back button is shown and whether leaving the guide
 * opens MainActivity or just returns to the caller.
 */
package com.brirebex.musicclient.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.adapter.AdapterPager;
import com.brirebex.musicclient.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ActivityNew extends ActivityBase implements 
ViewPager.OnPageChangeListener{
	private ViewPager viewPager;
	private CirclePageIndicator mCirclePageIndicator;
	/**
	 * Set false when a drag starts and true on settling or idle, so reaching idle straight from a
	 * drag means the page did not change.
	 */
	private boolean misScrolled;
	private boolean isNew;
	
	public static void toActivity(Context c, boolean isNew) {
		Intent i = new Intent(c, ActivityNew.class);
		i.putExtra("isNew", isNew);
		c.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitysplash);
		initView();
	}
	
	private void initView() {
		isNew = getIntent().getBooleanExtra("isNew", false);
		if(isNew) {
			findViewById(R.id.back).setVisibility(View.GONE);
		} else {
			findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		mCirclePageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		List<View> list = new ArrayList<View>();
		final int[] drawables = new int[] {
				R.drawable.splash1, R.drawable.splash2, R.drawable.splash3, 
				R.drawable.splash4, R.drawable.splash5
		};
		// strs is read with the same loop counter as drawables, so the two arrays must keep the
		// same length.
		final int[] strs = new int[] {
			R.string.new_splash1, R.string.new_splash2, R.string.new_splash3, 
			R.string.new_splash4, R.string.new_splash5,
		};
		LayoutInflater inflater = LayoutInflater.from(this);
		for(int i=0; i<drawables.length; i++) {
			View view = inflater.inflate(R.layout.item_new_splash, null);
			TextView tv_info = (TextView)view.findViewById(R.id.tv_info);
			tv_info.setText(strs[i]);
			ImageView iv = (ImageView)view.findViewById(R.id.iv_img);
			iv.setBackgroundResource(drawables[i]);
			// Index 4 is the last of the five pages, so adding or removing a page means changing
			// this index too.
			if(i == 4) {
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(isNew) {
							Intent intent = new Intent(ActivityNew.this, MainActivity.class);
							startActivity(intent);
						}
						finish();
					}
				});
			}
			list.add(view);
		}
		AdapterPager adapterPager = new AdapterPager(list);
		viewPager.setAdapter(adapterPager);
		mCirclePageIndicator.setViewPager(viewPager);
		mCirclePageIndicator.setOnPageChangeListener(this);
		mCirclePageIndicator.setPageColor(0x66FFFFFF);
		mCirclePageIndicator.setFillColor(0xFFFFFFFF);
		mCirclePageIndicator.setStrokeColor(0x66FFFFFF);
	}

	@Override
	public void onThemeChange(int theme) {
		viewPager.setBackgroundResource(theme);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The guide closes on reaching idle at the last page when no settle happened since the
		// drag began. Example: on page 4 the user drags toward a next page; there is none, so the
		// states go DRAGGING then IDLE with misScrolled false, and the guide closes. A drag from
		// page 3 to page 4 passes through SETTLING, which sets misScrolled true, so the guide
		// stays.
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			if (viewPager.getCurrentItem() == viewPager.getAdapter()
					.getCount() - 1 && !misScrolled) {
				if(isNew) {
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
			misScrolled = true;
			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			misScrolled = false;
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			misScrolled = true;
			break;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		viewPager.getCurrentItem();
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}
}
