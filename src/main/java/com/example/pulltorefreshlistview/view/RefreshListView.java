/*
 * Adds a pull-to-refresh header and a load-more footer to a ListView, both hidden by a negative
 * top padding as large as their measured height. onScroll records the first visible position,
 * which onTouchEvent uses to tell that the list is at its top. There, finger travel becomes header
 * padding and moves currentState between DOWN_PULL_REFRESH and RELEASE_REFRESH; letting go in
 * RELEASE_REFRESH enters REFRESHING and calls onDownPullRefresh. onScrollStateChanged shows the
 * footer and calls onLoadingMore once the footer row is reached. The caller ends each phase with
 * hideHeaderView or hideFooterView.
 */
package com.example.pulltorefreshlistview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-down header that refreshes and a footer that loads more. The header is
 * a list header view, so the list's own rows start at position 1.
 */
public class RefreshListView extends ListView implements OnScrollListener {

	private static final int DOWN_PULL_REFRESH = 0; // 下拉刷新
	private static final int RELEASE_REFRESH = 1; // 松开刷新
	private static final int REFRESHING = 2; // 正在刷新

	private View headerView;
	private View footerView;
	private ImageView ivArrow;
	private ProgressBar mProgressBar;
	private TextView tvState;
	private TextView tvLastUpdateTime;
	private int headerViewHeight;
	private int footerViewHeight;
	/**
	 * Y of the gesture's first touch; -1 means none is recorded, and ACTION_UP resets it to that.
	 */
	private int downY = -1;
	private int firstVisibleItemPosition;
	private int currentState = DOWN_PULL_REFRESH;
	private boolean isLoadingMore = false;
	private OnRefreshListener mOnRefreshListener;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeaderView();
		initFooterView();
		setOnScrollListener(this);
	}

	private void initHeaderView() {
		headerView = View.inflate(getContext(), R.layout.listview_header, null);
		ivArrow = (ImageView) headerView.findViewById(R.id.iv_listview_header_arrow);
		mProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_listview_header);
		tvState = (TextView) headerView.findViewById(R.id.tv_listview_header_state);
		tvLastUpdateTime = (TextView) headerView.findViewById(R.id.tv_listview_header_last_update_time);
		tvLastUpdateTime.setText(getLastUpdateTime());
		// Both measure specs are 0, that is UNSPECIFIED, so the header takes its natural height,
		// and that height becomes the padding that hides it.
		headerView.measure(0, 0);
		headerViewHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		addHeaderView(headerView);
	}

	private void initFooterView() {
		footerView = View.inflate(getContext(), R.layout.listview_footer, null);
		footerView.measure(0, 0);
		footerViewHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		addFooterView(footerView);
	}

	private String getLastUpdateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded down starts the pull where it is, so it adds no travel at
			// first.
			if (downY == -1) {
				downY = (int) ev.getY();
			}
			// While refreshing, moves go to the list as plain scrolls and the header stays fully
			// shown.
			if (currentState == REFRESHING) {
				break;
			}
			// Half the finger's travel moves the header, from fully hidden at -headerViewHeight.
			int paddingTop = -headerViewHeight + ((int) ev.getY() - downY) / 2;
			// With headerViewHeight 100 and downY 10, a move to 110 gives -100 + 50 = -50, half
			// the header shown; a move to 310 gives 50, past the full height, so the state becomes
			// RELEASE_REFRESH and the arrow turns.
			if (firstVisibleItemPosition == 0 && paddingTop > -headerViewHeight) {
				if (paddingTop > 0 && currentState == DOWN_PULL_REFRESH) {
					currentState = RELEASE_REFRESH;
					refreshHeaderView();
				} else if (paddingTop < 0 && currentState == RELEASE_REFRESH) {
					currentState = DOWN_PULL_REFRESH;
					refreshHeaderView();
				}
				headerView.setPadding(0, paddingTop, 0, 0);
				// Returning true keeps the list itself from scrolling while the header follows the
				// finger.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			downY = -1;
			// Letting go past the full height shows the whole header at padding 0 and starts the
			// refresh; short of it, the header slides back out of sight; in REFRESHING nothing
			// changes until hideHeaderView.
			if (currentState == RELEASE_REFRESH) {
				headerView.setPadding(0, 0, 0, 0);
				currentState = REFRESHING;
				refreshHeaderView();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onDownPullRefresh();
				}
			} else if (currentState == DOWN_PULL_REFRESH) {
				headerView.setPadding(0, -headerViewHeight, 0, 0);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void refreshHeaderView() {
		switch (currentState) {
		case DOWN_PULL_REFRESH:
			tvState.setText(R.string.pull_to_refresh);
			ivArrow.setRotation(0);
			break;
		case RELEASE_REFRESH:
			tvState.setText(R.string.release_to_refresh);
			ivArrow.setRotation(180);
			break;
		case REFRESHING:
			// REFRESHING swaps the arrow for the progress bar, and only hideHeaderView swaps them
			// back, because the other states set only text and rotation.
			ivArrow.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			tvState.setText(R.string.refreshing);
			break;
		default:
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer rows, so the last visible position equals
		// getCount() - 1 only when the footer is on screen; isLoadingMore blocks a second call
		// until hideFooterView.
		if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
				&& getLastVisiblePosition() == getCount() - 1 && !isLoadingMore) {
			isLoadingMore = true;
			footerView.setPadding(0, 0, 0, 0);
			// Scrolls to the end so that the footer, just given its full height, comes into view.
			setSelection(getCount());
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onLoadingMore();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstVisibleItemPosition = firstVisibleItem;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Hides the header once a refresh has ended. */
	public void hideHeaderView() {
		// Resetting to DOWN_PULL_REFRESH lets the next pull start; the time stamp is renewed here
		// and at construction only.
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		ivArrow.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		currentState = DOWN_PULL_REFRESH;
		refreshHeaderView();
		tvLastUpdateTime.setText(getLastUpdateTime());
	}

	/** Hides the footer once more rows have loaded. */
	public void hideFooterView() {
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		isLoadingMore = false;
	}
}
