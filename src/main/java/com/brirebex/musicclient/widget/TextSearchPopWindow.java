/*
 * Search overlay that is inflated once into the given top view and then shown or hidden by
 * visibility. show() slides the search bar and edit background 50 dp left and fades in the cancel
 * button. When the slide ends, it loads the stored history, focuses the input and toggles the
 * keyboard. Typing animates the SearchBar, and Enter or a tap on a history row calls search(),
 * which records the keyword, switches to the result list and fills it from an HTTP GET. Cancel, or
 * doDismiss(), slides everything back and only then hides the view and notifies the dismiss
 * listener.
 */
package com.brirebex.musicclient.widget;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.belleto.sdk.utils.BelletoUtils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.adapter.AdapterSearchHistory;
import com.brirebex.musicclient.adapter.AdapterSearchResult;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.history.BelletoDBHelper;
import com.brirebex.musicclient.database.history.SearchHistory;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.lite.ActivitySingle;
import com.brirebex.musicclient.lite.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class TextSearchPopWindow implements View.OnClickListener, TextWatcher, View.OnKeyListener {
	private final static String TAG = "ActivityTextSearch";

	private PopupWindow.OnDismissListener mDismissListener;
	private int duration = 300;
	/**
	 * This flag is true while a request is in flight, and search() ignores new keywords until
	 * onFinish clears it.
	 */
	private boolean isSearching;
	/**
	 * Slide distance in pixels, converted from 50 dp, used by both show() and the cancel
	 * animation.
	 */
	private int scroll;

	private View view;
	private SearchBar mSearchBar;
	private TextView tv_cancel;

	private View view_edit_2;
	private BallProgressBar progressBar;
	private EditText editText;

	private ListView listView_history;
	private AdapterSearchHistory mAdapterSearchHistory;
	/**
	 * Each list backs its adapter and is cleared and refilled in place, so the adapter keeps
	 * holding the same list object.
	 */
	private List<SearchHistory> list_history;

	private ListView listView_result;
	private List<BelletoMusicTrack> list_result;
	private AdapterSearchResult mAdapterSearchResult;

	private Activity activity;
	private ViewGroup mTopView;

	public TextSearchPopWindow(Activity activity, ViewGroup topView) {
		this.activity = activity;
		this.mTopView = topView;
		list_history = new ArrayList<SearchHistory>();
		list_result = new ArrayList<BelletoMusicTrack>();
		initView();
		scroll = MRadarUtil.dip2px(activity, 50);
	}

	private void initView() {
		view = LayoutInflater.from(activity).inflate(R.layout.pop_textsearch, null);

		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);

		mSearchBar = (SearchBar) view.findViewById(R.id.searchbar);
		mSearchBar.setOnClickListener(this);

		editText = (EditText) view.findViewById(R.id.edittext);
		editText.addTextChangedListener(this);
		editText.setOnKeyListener(this);
		editText.clearFocus();

		progressBar = (BallProgressBar) view.findViewById(R.id.progress);
		view_edit_2 = view.findViewById(R.id.view_edit_bg_2);

		listView_history = (ListView) view.findViewById(R.id.listview_search);
		listView_result = (ListView) view.findViewById(R.id.listview_result);

		mAdapterSearchHistory = new AdapterSearchHistory(activity, list_history);
		listView_history.setAdapter(mAdapterSearchHistory);
		mAdapterSearchResult = new AdapterSearchResult(activity, list_result);
		listView_result.setAdapter(mAdapterSearchResult);
		listView_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				MobclickAgent.onEvent(activity, "tosingle_from_text_search");
				// Opens the page for the tapped track, using the position directly as an index
				// into list_result.
				ActivitySingle.toActivity(activity, SimilarMusic.getSimilarMusic(list_result.get(position)).getMusic(), false, 0);
			}
		});
		listView_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Puts the stored text in the field with the cursor at its end, which also shows
				// the SearchBar, then searches it at once.
				String content = list_history.get(position).getContent();
				editText.setText(content);
				editText.setSelection(content.length());
				search(content);
			}
		});

		// The view stays attached for the life of this object, and show and dismiss only change
		// its visibility.
		mTopView.addView(view);
	}

	private void refreshData() {
		try {
			list_history.clear();
			// ORMLite orderBy with false sorts descending, so the newest search comes first.
			list_history.addAll(BelletoDBHelper.getInstance(activity).getSearchHistoryDao().queryBuilder().orderBy("time", false).query());
			mAdapterSearchHistory.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void addHistory(String content) {
		SearchHistory history = new SearchHistory();
		history.setContent(content);
		history.setTime(System.currentTimeMillis());
		try {
			BelletoDBHelper.getInstance(activity).getSearchHistoryDao().create(history);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void deleteHistory(String content) {
		try {
			DeleteBuilder<SearchHistory, Integer> db = BelletoDBHelper.getInstance(activity).getSearchHistoryDao().deleteBuilder();
			// Matching is by exact content, so this removes every earlier row with the same
			// keyword.
			db.where().eq("content", content);
			db.prepare();
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void show() {
		// Clearing the text also fires afterTextChanged, which returns the SearchBar to its hidden
		// state.
		editText.setText("");
		// History starts transparent and fades in only after the slide ends and its rows are
		// loaded.
		listView_history.setAlpha(0f);

		mSearchBar.animate().setDuration(duration).setInterpolator(new DecelerateInterpolator()).translationX(-scroll);
		// setListener replaces the listener the cancel path left on this animator, so the
		// dismissView call from that listener does not run at the end of this slide.
		view_edit_2.animate().setDuration(duration).setInterpolator(new DecelerateInterpolator()).translationX(-scroll).setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				tv_cancel.animate().setDuration(duration).alpha(1f);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listView_history.animate().alpha(1f).setDuration(duration);
				refreshData();
				historyAndResult(true);
				mSearchBar.setVisibility(View.VISIBLE);
				// Focus goes to the edit text before the soft keyboard is toggled on the next
				// line.
				editText.requestFocus();
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		view.setVisibility(View.VISIBLE);
	}

	private void dismissView() {
		// The listener is notified before the view is hidden.
		if (mDismissListener != null)
			mDismissListener.onDismiss();
		view.setVisibility(View.GONE);
		editText.clearFocus();
		closeInput();
	}

	public void doDismiss() {
		// Going through onClick means every dismissal uses the slide-back animation and ends in
		// dismissView.
		tv_cancel.performClick();
	}

	private void historyAndResult(boolean isShowHistory) {
		if (isShowHistory) {
			listView_history.setVisibility(View.VISIBLE);
			listView_result.setVisibility(View.GONE);
			// Showing history discards any earlier results, so the result list is empty until the
			// next response arrives.
			list_result.clear();
			mAdapterSearchResult.notifyDataSetChanged();
		} else {
			listView_history.setVisibility(View.GONE);
			listView_result.setVisibility(View.VISIBLE);
		}
	}

	private void search(final String content) {
		// Checks run in this order: with no network a connect error is shown, while a request is
		// running the call does nothing, and an all-whitespace keyword shows an invalid-keyword
		// message. The keyword is stored and sent untrimmed, so " abc " is searched as " abc ".
		if (!BelletoUtils.isNetworkEnable(activity)) {
			MRadarUtil.show(activity, R.string.connect_error);
		} else {
			if (!isSearching) {
				if (!TextUtils.isEmpty(content.trim())) {
					isSearching = true;
					closeInput();
					// Deleting rows with the same content before inserting keeps one entry per
					// keyword and moves a repeated keyword to the top with a new time.
					deleteHistory(content);
					addHistory(content);
					historyAndResult(false);
					progressBar.setVisibility(View.VISIBLE);
					// url for searching content
					RequestParams params = new RequestParams();
					// The raw keyword travels as the kw query parameter.
					params.put("kw", content);
					HttpHandler.getInstance().get("https://app.musicsearch.example/v4/search/text", params, new TextHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							List<BelletoMusicTrack> list = MRadarUtil.getTrackList(responseString);
							// Each response replaces the previous results rather than adding to
							// them, and an empty response leaves an empty list plus a no-info
							// message.
							list_result.clear();
							list_result.addAll(list);
							mAdapterSearchResult.notifyDataSetChanged();
							if (list_result.size() == 0) {
								MRadarUtil.show(activity, R.string.noinfo);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							Logger.e(TAG, "onFailure throwable = " + throwable.toString());
							MRadarUtil.show(activity, R.string.loadfail);
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// TextHttpResponseHandler calls onFinish after either onSuccess or
							// onFailure, so the spinner and the isSearching flag are reset
							// whatever the outcome.
							progressBar.setVisibility(View.GONE);
							isSearching = false;
						}
					});
				} else {
					MRadarUtil.show(activity, R.string.text_search_invalid_keyword);
				}
			}
		}
	}

	public void closeInput() {
		// getCurrentFocus is null when nothing in the window has focus, and then there is no
		// window token to hide the keyboard from.
		if (activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void setListener(PopupWindow.OnDismissListener listener) {
		this.mDismissListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			mSearchBar.animate().setDuration(duration).setInterpolator(new DecelerateInterpolator()).translationX(0);
			view_edit_2.animate().setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()).translationX(0).setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					tv_cancel.animate().setDuration(duration).alpha(0f);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					dismissView();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			break;

		case R.id.searchbar:
			// Tapping the SearchBar clears the field and switches from results back to the history
			// list, reloaded from the database.
			editText.setText("");
			refreshData();
			historyAndResult(true);
			break;

		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty text, even spaces, shows the SearchBar, and repeated calls are absorbed by
		// its isShow and isHide flags.
		int count = editText.getText().toString().length();
		if (count > 0)
			mSearchBar.show();
		else
			mSearchBar.hide();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// The search runs once per Enter press, on its down event; both events return true so the
		// EditText does not handle Enter itself.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			Logger.e(TAG, "onKey KEYCODE_ENTER");
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				search(editText.getText().toString());
			result = true;
		}
		return result;
	}

}
