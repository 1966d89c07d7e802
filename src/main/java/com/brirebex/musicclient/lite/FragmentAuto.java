/*
 * Runs continuous song recognition while this page of MainActivity is visible and lists each
 * distinct recognized song with the time it arrived. The fragment registers with the recognition
 * manager when created. onShow starts recognition when the network is up and otherwise sends
 * MainActivity back to the normal page; onHide stops it. Results arrive in onDRSuccess, which adds
 * to two parallel lists read by the adapter and scrolls to the newest row. Touches on the list
 * tell MainActivity where a touch began.
 */
package com.brirebex.musicclient.lite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belleto.sdk.utils.BelletoUtils;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.adapter.AdapterHistoryAuto;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.history.RecognizerHistory;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.service.DRecognizeService;
import com.brirebex.musicclient.widget.MyListView;

import java.util.ArrayList;
import java.util.List;

public class FragmentAuto extends FragmentBase implements DRecognizeService.DRListener, View.OnTouchListener{
	/**
	 * list and list_times grow together in onDRSuccess, so entry i of each belongs to the same
	 * song.
	 */
	private List<Music> list;
	private List<Long> list_times;//保存每次识别到每首歌不同的time。0为第一首歌，1保证第二首，以此类推
	private AdapterHistoryAuto mAdapterHistory;
	private MyListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppMRadar.getInstance().getDRManager().addListener(getClass().getSimpleName(), this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_auto, null);
		initView();
		return rootView;
	}
	
	private void initView() {
		list = new ArrayList<Music>();
		list_times = new ArrayList<Long>();
		listView = (MyListView)rootView.findViewById(R.id.listview);
		mAdapterHistory = new AdapterHistoryAuto(getActivity(), list,list_times);
		listView.setAdapter(mAdapterHistory);
		listView.setOnTouchListener(this);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The height fits two rows of 91 dp plus 15 dp.
		params.height = MRadarUtil.dip2px(getActivity(), 91) * 2+ MRadarUtil.dip2px(getActivity(), 15);
		listView.setLayoutParams(params);
		
	}

	@Override
	protected void onShow(int index) {
		super.onShow(index);
		Logger.e(TAG, "onShow");
		if (BelletoUtils.isNetworkEnable(getActivity())) {
			AppMRadar.getInstance().getDRManager().startAutoRecognize();
			MRadarUtil.show(getActivity(), R.string.main_auto_tips);
			MobclickAgent.onEvent(getActivity(), "start_auto_recognize");
		} else {
			MRadarUtil.show(getActivity(), R.string.connect_error);
			((MainActivity)getActivity()).setCurrentIndex(MainActivity.MAIN_NORMAL);
		}
	}
	
	@Override
	protected void onHide(int index) {
		super.onHide(index);
		AppMRadar.getInstance().getDRManager().stopAutoRecognize();
		if (BelletoUtils.isNetworkEnable(getActivity())) {
			MobclickAgent.onEvent(getActivity(), "stop_auto_recognize");
		}
	}

	@Override
	public void onDRStart(int type) {
	}

	@Override
	public void onDRError(int code, String err, int type) {
	}

	@Override
	public void onDRSearch(int type) {
	}

	/**
	 * Songs match by md5, so recognizing the same track again adds neither a row nor a time.
	 */
	private boolean isHasSong(Music music){
		boolean isHas=false;
		for(int i=0;i<this.list.size();i++){
			if(this.list.get(i).getMd5().equals(music.getMd5())){
				isHas=true;
				break;
			}
		}
		return isHas;
	}

	//对识听成功
	@Override
	public void onDRSuccess(List<SimilarMusic> list, int type, String appendJson, long matchStartOffset) {
		//添加识听或者对识听内容到歌曲列表
		if(type == RecognizerHistory.TYPE_AUTO) {//识听
			//将新搅到的内容添加到集合中，并通知界面刷新
			if (!isHasSong(list.get(0).getMusic())) {
				// Only the first match is used, so the callback needs at least one result. The
				// stored time is when this device received the result.
				this.list.add(list.get(0).getMusic());	
				list_times.add(System.currentTimeMillis());
				mAdapterHistory.notifyDataSetChanged();				
			    MobclickAgent.onEvent(getActivity(), "main_auto_song_num");				
			}
			if (this.list.size() > 0) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.smoothScrollToPositionFromTop(
								FragmentAuto.this.list.size() - 1, 0, 1500);
					}
				});
				// The smooth scroll takes 1500 ms, so this setSelection after the same delay pins
				// the newest row once the animation is done.
				listView.postDelayed(new Runnable() {

					@Override
					public void run() {
						listView.setSelection(FragmentAuto.this.list.size() - 1);
					}

				}, 1500);
			}
		}
	}

	@Override
	public void onDRVolumn(double db, long duration) {
	}

	@Override
	public void onDREnd(int type) {
	}
	
	private float downX;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			//enable mainactivity can scrall
			((MainActivity)getActivity()).setEnableScroll(downX,true);
			break;
		case MotionEvent.ACTION_UP:
			//disable mainactivity can scrall
			((MainActivity)getActivity()).setEnableScroll(0f,false);
			break;
		}
		// Returning false leaves the touch to the list itself, so the list still scrolls while
		// MainActivity is told where the touch began.
		return false;
	}
}
