/*
 * Shows recognition history on two ViewPager pages: page 0 holds normal entries and page 1 holds
 * auto entries, and each page has its own list, AdapterHistory and AlphaInAnimationAdapter. Rows
 * come from BelletoDBHelper.queryAllHistory through refreshData, which runs when the view is
 * built, when the fragment is shown and when the page changes. Tapping an entry opens a
 * multiple-result or single-result screen, and deleting one removes its database row and requeries
 * that page. The clear button opens a confirmation dialog; confirming deletes every entry held by
 * the current page.
 */
package com.brirebex.musicclient.lite;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.adapter.AdapterHistory;
import com.brirebex.musicclient.adapter.AdapterPager;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.database.history.BelletoDBHelper;
import com.brirebex.musicclient.database.history.RecognizerHistory;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.UITabSwitcherPager;

import java.util.ArrayList;
import java.util.List;

public class FragmentHistory extends FragmentBase implements
		View.OnClickListener, ViewPager.OnPageChangeListener, MyDialog.TVOnClickListener {

	private Button btn_clear;
	private ViewPager viewPager;
	private UITabSwitcherPager mSwitcherPager;
	private ListView listView1;
	private ListView listView2;
	/**
	 * Passed to the adapters by reference and only cleared and refilled in place, never
	 * reassigned, so the adapters keep showing these same objects.
	 */
	private List<RecognizerHistory> list_normal;
	private List<RecognizerHistory> list_auto;
	private AdapterHistory adapter_normal;
	private AdapterHistory adapter_auto;
	/**
	 * Built on the first clear-button tap and reused after that.
	 */
	private MyDialog myDialog;
	private AlphaInAnimationAdapter mAlphaInAnimationAdapter_normal;
	private AlphaInAnimationAdapter mAlphaInAnimationAdapter_auto;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onCreate runs before onCreateView, and initView hands these lists
		// to the adapters.
		list_normal = new ArrayList<RecognizerHistory>();
		list_auto = new ArrayList<RecognizerHistory>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_history, null);
		initView();
		return rootView;
	}

	private void initView() {
		btn_clear = (Button) rootView.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(this);
		mSwitcherPager = (UITabSwitcherPager) rootView.findViewById(R.id.uitab);
		// The order of adding fixes the page index: 0 is listView1 for normal history and 1 is
		// listView2 for auto history. onShow, onPageSelected and onSureListener all depend on this
		// mapping.
		List<View> list = new ArrayList<View>();
		listView1 = (ListView) LayoutInflater.from(getActivity()).inflate(
				R.layout.item_listview, null);
		listView2 = (ListView) LayoutInflater.from(getActivity()).inflate(
				R.layout.item_listview, null);
		list.add(listView1);
		list.add(listView2);
		AdapterPager adapterPager = new AdapterPager(list);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		viewPager.setAdapter(adapterPager);
		mSwitcherPager.setViewPager(viewPager);
		viewPager.setOnPageChangeListener(this);
		
		adapter_normal = new AdapterHistory(getActivity(), list_normal);
		adapter_normal.setListener(new AdapterHistory.onHistoryClickListener() {
			@Override
			public void onItemClicked(RecognizerHistory history) {
				// Clicks do nothing unless MainActivity reports the history screen as the current
				// one.
				if (((MainActivity) getActivity()).getCurrentIndex() == MainActivity.HISTORY) {
					Logger.e(TAG,"currentIndex:"+((MainActivity) getActivity()).getCurrentIndex());
					// More than one similar match opens the multiple-result screen, and otherwise
					// the first match opens the single screen. For example, a size of 3 goes to
					// ActivityMultiple and a size of 1 goes to ActivitySingle.
					if (history.getSimilarList().size() > 1) {
						MobclickAgent.onEvent(getActivity(), "tomultiple_from_history");
						ActivityMultiple.toActivity(getActivity(),
								(ArrayList<SimilarMusic>) history.getSimilarList());
					} else {
						MobclickAgent.onEvent(getActivity(), "tosingle_from_history");
						ActivitySingle.toActivity(getActivity(), history
								.getSimilarList().get(0).getMusic(), false, 0);
					}
				}
			}
			@Override
			public void onDelClicked(RecognizerHistory history) {
				if (((MainActivity) getActivity()).getCurrentIndex() == MainActivity.HISTORY) {
					// Deletes the row by id and then requeries the whole normal list instead of
					// removing one item, so the page matches the database.
					BelletoDBHelper
							.getInstance(getActivity())
							.deleteHistory(history.getId());
					list_normal.clear();
					list_normal.addAll(BelletoDBHelper.getInstance(getActivity()).queryAllHistory(RecognizerHistory.TYPE_NORMAL, false));
					adapter_normal.notifyDataSetChanged();
				}
			}
		});
		

		adapter_auto = new AdapterHistory(getActivity(), list_auto);
		adapter_auto.setListener(new AdapterHistory.onHistoryClickListener() {
			@Override
			public void onItemClicked(RecognizerHistory history) {
				if (((MainActivity) getActivity()).getCurrentIndex() == MainActivity.HISTORY) {
					if (history.getSimilarList().size() > 1) {
						MobclickAgent.onEvent(getActivity(), "tomultiple_from_history");
						ActivityMultiple.toActivity(getActivity(),
								(ArrayList<SimilarMusic>) history.getSimilarList());
					} else {
						MobclickAgent.onEvent(getActivity(), "tosingle_from_history");
						ActivitySingle.toActivity(getActivity(), history
								.getSimilarList().get(0).getMusic(), false, 0);
					}
				}
			}
			@Override
			public void onDelClicked(RecognizerHistory history) {
				if (((MainActivity) getActivity()).getCurrentIndex() == MainActivity.HISTORY) {
					BelletoDBHelper
							.getInstance(getActivity())
							.deleteHistory(history.getId());
					// Same delete-and-requery step as the normal page, but for auto entries.
					list_auto.clear();
					list_auto.addAll(BelletoDBHelper.getInstance(getActivity()).queryAllHistory(RecognizerHistory.TYPE_AUTO, false));
					adapter_auto.notifyDataSetChanged();
				}
			}
		});
		
		// Each list view shows its history adapter wrapped in an alpha-in animation adapter, which
		// is given the list view it animates.
		mAlphaInAnimationAdapter_normal = new AlphaInAnimationAdapter(adapter_normal);
		mAlphaInAnimationAdapter_normal.setAbsListView(listView1);
		listView1.setAdapter(mAlphaInAnimationAdapter_normal);
		mAlphaInAnimationAdapter_auto = new AlphaInAnimationAdapter(adapter_auto);
		mAlphaInAnimationAdapter_auto.setAbsListView(listView2);
		listView2.setAdapter(mAlphaInAnimationAdapter_auto);
		
		// Loads both pages at start. The lists are empty here, so any stored rows change the count
		// and get loaded.
		refreshData(RecognizerHistory.TYPE_NORMAL);
		refreshData(RecognizerHistory.TYPE_AUTO);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Sends MainActivity back to its normal main screen.
		case R.id.back:
			((MainActivity) getActivity()).setCurrentIndex(MainActivity.MAIN_NORMAL);
			break;
		case R.id.btn_clear:
			if (myDialog == null) {
				myDialog = new MyDialog(getActivity(),R.style.TransparentDialog1);
				myDialog.setMsg(getResources().getString(R.string.history_clear_all));
				myDialog.setListener(this);
			}
			myDialog.show();
			break;
		}
	}

	/**
	 * Empties both in-memory lists and redraws them; the database is left as it is.
	 */
	public void clearData() {
		list_normal.clear();
		adapter_normal.notifyDataSetChanged();
		list_auto.clear();
		adapter_auto.notifyDataSetChanged();
	}

	@Override
	protected void onShow(int from) {
		super.onShow(from);
		Logger.e(TAG, "onShow");
		// Reloads only the visible page, where item 0 maps to normal and any other item maps to
		// auto.
		refreshData(viewPager.getCurrentItem()==0? RecognizerHistory.TYPE_NORMAL:RecognizerHistory.TYPE_AUTO);
	}
	
	/**
	 * Queries the database for the given type and replaces the matching list only when the row
	 * count differs. For example, 5 cached rows against 6 stored rows triggers a reload, but a
	 * change that leaves 5 stored rows leaves the list as it was.
	 */
	private void refreshData(int type){
		List<RecognizerHistory> list = BelletoDBHelper.getInstance(getActivity()).queryAllHistory(type, false);
		if(type == RecognizerHistory.TYPE_AUTO){
			if(list_auto.size()!=list.size()){
				list_auto.clear();
				list_auto.addAll(list);
				mAlphaInAnimationAdapter_auto.notifyDataSetChanged();
			}
		} else {
			if(list_normal.size()!=list.size()){
				list_normal.clear();
				list_normal.addAll(list);
				mAlphaInAnimationAdapter_normal.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onHide(int to) {
		super.onHide(to);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		Logger.e(TAG, "onPageSelected");
		// Uses the same index-to-type mapping as onShow, so switching pages reloads the newly
		// shown page.
		refreshData(arg0==0?RecognizerHistory.TYPE_NORMAL:RecognizerHistory.TYPE_AUTO);
	}

	@Override
	public void onSureListener() {
		// Clears only the page the user is on, deleting by id each entry currently held in that
		// page's in-memory list.
		switch (viewPager.getCurrentItem()) {
		case 0:
			MobclickAgent.onEvent(getActivity(), "history_clear_normal");
			for (RecognizerHistory recognizerHistory : list_normal) {
				BelletoDBHelper.getInstance(getActivity()).deleteHistory(recognizerHistory.getId());
			}
			list_normal.clear();
			mAlphaInAnimationAdapter_normal.notifyDataSetChanged();
			break;
		case 1:
			MobclickAgent.onEvent(getActivity(), "history_clear_auto");
			for (RecognizerHistory recognizerHistory : list_auto) {
				BelletoDBHelper.getInstance(getActivity()).deleteHistory(recognizerHistory.getId());
			}
			list_auto.clear();
			mAlphaInAnimationAdapter_auto.notifyDataSetChanged();
			break;
		}
		// Closes the dialog after either case. If the current item is neither 0 nor 1, nothing is
		// deleted.
		myDialog.dismiss();
	}

	@Override
	public void onCancelListener() {
		// Cancelling only closes the dialog and changes no data.
		myDialog.dismiss();
	}

}
