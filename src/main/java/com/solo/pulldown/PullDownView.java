/*
 * A touch listener on the list turns a downward drag that starts at the top into header height,
 * and releasing it past the threshold starts a refresh. A scroll listener calls fetchMore when the
 * end of the list comes into view; the footer tap also calls it. Three flags (refreshing,
 * fetchingMore, complete) block further callbacks until the caller reports back through
 * RefreshComplete or notifyDidMore. onMore never fires, not even from a footer tap, unless
 * enableAutoFetchMore(true, …) was called.
 */
package com.solo.pulldown;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表: a ListView with one header row (the pull-to-refresh text) and one footer row (the
 * "more" text). Pulling the list down past the threshold and letting go calls onRefresh; reaching
 * the end of the list by scrolling, or tapping the footer, calls onMore. The header row stays in
 * the ListView even when hidden, so row i of the data is list position i + 1.
 */
public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private static final String HEADER_TEXT_IDLE = "下拉刷新";
	private static final String HEADER_TEXT_READY = "松开刷新";
	private static final String HEADER_TEXT_BUSY = "正在刷新...";
	private static final String FOOTER_TEXT_BUSY = "加载更多中...";

	private ListView mListView;
	private TextView mHeaderTV;
	private TextView mFooterTV;
	private OnPullDownListener mOnPullDownListener;

	private boolean headerEnabled = true;
	private boolean footerEnabled = true;
	private boolean autoFetchMore = false;
	private int autoFetchMoreCount = 1;

	private boolean refreshing = false;
	private boolean fetchingMore = false;
	/**
	 * While false, fetchMore does nothing; notifyDidMore and RefreshComplete set it back to true.
	 */
	private boolean complete = true;

	private String footerText = "";

	/**
	 * Because the header grows by half the finger travel, a 60dp threshold needs a 120dp drag.
	 */
	private int threshold;
	/**
	 * -1 means no gesture start was recorded yet.
	 */
	private float downY = -1;
	private boolean pulling = false;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	public PullDownView(Context context) {
		super(context);
		init(context);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		threshold = dp(context, 60);

		mListView = new ListView(context);
		mListView.setCacheColorHint(Color.TRANSPARENT);

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		mHeaderTV = new TextView(context);
		mHeaderTV.setGravity(Gravity.CENTER);
		mHeaderTV.setTextColor(0xff666666);
		mHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mHeaderTV.setText(HEADER_TEXT_IDLE);
		// Height 0 keeps the header row invisible until a pull sets its height.
		header.addView(mHeaderTV, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mListView.addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		mFooterTV = new TextView(context);
		mFooterTV.setGravity(Gravity.CENTER);
		mFooterTV.setTextColor(0xff666666);
		mFooterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mFooterTV.setMinHeight(dp(context, 48));
		// Hidden until setFooterText receives non-empty text.
		mFooterTV.setVisibility(View.GONE);
		mFooterTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchMore();
			}
		});
		footer.addView(mFooterTV, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mListView.addFooterView(footer, null, false);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				scrollState = state;
				if (state == SCROLL_STATE_IDLE && isAtEnd()) {
					fetchMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Only a scroll the user makes fetches more; layout passes also report onScroll.
				if (scrollState != SCROLL_STATE_IDLE && isAtEnd()) {
					fetchMore();
				}
			}
		});

		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onListTouch(event);
			}
		});

		addView(mListView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private static int dp(Context context, int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 48dp at density 1.5 gives
		// 72.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private boolean onListTouch(MotionEvent event) {
		// Returning false leaves every touch to the ListView, so it scrolls normally.
		if (!headerEnabled || refreshing) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				pulling = false;
				return false;
			case MotionEvent.ACTION_MOVE: {
				// The DOWN was not recorded (it came while refreshing or with the header off), so
				// this first move becomes the start point.
				if (downY < 0) {
					downY = event.getY();
				}
				float dy = event.getY() - downY;
				// Position 0 is the header row; its top at or below the list's top means nothing
				// is scrolled off above.
				boolean atTop = mListView.getFirstVisiblePosition() == 0
						&& (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0);
				// Once pulling, the drag stays ours even if the list reports it moved. Example: a
				// 200px drag gives a 100px header.
				if (dy > 0 && (pulling || atTop)) {
					pulling = true;
					int height = (int) (dy / 2);
					setHeaderHeight(height);
					mHeaderTV.setText(height >= threshold ? HEADER_TEXT_READY : HEADER_TEXT_IDLE);
					return true;
				}
				// The finger went back above its start, so collapse the header and hand the
				// gesture back to the list.
				if (pulling) {
					setHeaderHeight(0);
					pulling = false;
				}
				return false;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				if (pulling) {
					pulling = false;
					// A CANCEL never refreshes, even past the threshold.
					if (getHeaderHeight() >= threshold && event.getAction() == MotionEvent.ACTION_UP) {
						startRefresh();
					} else {
						setHeaderHeight(0);
						mHeaderTV.setText(HEADER_TEXT_IDLE);
					}
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	private int getHeaderHeight() {
		return mHeaderTV.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderTV.getLayoutParams();
		lp.height = height;
		mHeaderTV.setLayoutParams(lp);
	}

	private void startRefresh() {
		refreshing = true;
		// The header stays open at threshold height until RefreshComplete.
		setHeaderHeight(threshold);
		mHeaderTV.setText(HEADER_TEXT_BUSY);
		if (mOnPullDownListener != null) {
			mOnPullDownListener.onRefresh();
		}
	}

	/**
	 * The last row (the footer) is on screen and there are data rows above it.
	 */
	private boolean isAtEnd() {
		int total = mListView.getCount();
		int dataRows = total - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount();
		// Example: 10 data rows give a total of 12. Count 1 needs position 11 (the footer)
		// visible; count 3 needs position 9, the ninth data row.
		return dataRows > 0 && mListView.getLastVisiblePosition() >= total - autoFetchMoreCount;
	}

	private void fetchMore() {
		// fetchingMore stops every later onScroll from repeating onMore until notifyDidMore clears
		// it.
		if (!autoFetchMore || !footerEnabled || refreshing || fetchingMore || !complete) {
			return;
		}
		fetchingMore = true;
		setFooterText(FOOTER_TEXT_BUSY);
		if (mOnPullDownListener != null) {
			mOnPullDownListener.onMore();
		}
	}

	private void setFooterText(String text) {
		footerText = text == null ? "" : text;
		mFooterTV.setText(footerText);
		// The footer shows only when enabled and given text.
		mFooterTV.setVisibility(footerEnabled && footerText.length() > 0 ? View.VISIBLE : View.GONE);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mOnPullDownListener = listener;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Calls onMore when the user scrolls to within count rows of the end of the list.
	 */
	public void enableAutoFetchMore(boolean enable, int count) {
		autoFetchMore = enable;
		// Counts below 1 become 1, so at least the footer must be on screen.
		autoFetchMoreCount = count < 1 ? 1 : count;
	}

	public void setShowFooter() {
		footerEnabled = true;
		// Re-applies the current text so the footer's visibility follows the new flag.
		setFooterText(footerText);
	}

	public void setHideFooter() {
		footerEnabled = false;
		setFooterText(footerText);
	}

	public void setShowHeader() {
		headerEnabled = true;
	}

	/**
	 * Turns pull-to-refresh off; the (empty) header row stays in the list.
	 */
	public void setHideHeader() {
		headerEnabled = false;
		// Also clears refreshing, so an open busy header collapses at once.
		refreshing = false;
		setHeaderHeight(0);
		mHeaderTV.setText(HEADER_TEXT_IDLE);
	}

	/**
	 * Shows text in the footer ("" hides it) and ends a running "more" or query.
	 */
	public void notifyDidMore(String text) {
		fetchingMore = false;
		complete = true;
		setFooterText(text);
	}

	/**
	 * Ends the header's refreshing state; safe to call any number of times.
	 */
	public void RefreshComplete() {
		refreshing = false;
		complete = true;
		// While the user is mid-pull, the header keeps following the finger instead of snapping
		// shut.
		if (!pulling) {
			setHeaderHeight(0);
			mHeaderTV.setText(HEADER_TEXT_IDLE);
		}
	}

	public void setIsComplete(boolean isComplete) {
		// Passing false blocks onMore until true is set again or notifyDidMore or RefreshComplete
		// runs.
		complete = isComplete;
	}

	public boolean isComplete() {
		return complete;
	}

	public String notifyDidMoreGetText() {
		return footerText;
	}

	public String notifyDidFreshGetText() {
		// Returns whatever the header currently shows, e.g. "正在刷新..." during a refresh.
		return mHeaderTV.getText().toString();
	}
}
