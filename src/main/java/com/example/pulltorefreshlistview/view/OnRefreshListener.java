package com.example.pulltorefreshlistview.view;

/**
 * Told by RefreshListView when the user pulls the list down to refresh it, or reaches its end.
 */
public interface OnRefreshListener {

	/** The header was pulled down past its height and let go. */
	void onDownPullRefresh();

	/** The list was scrolled to its end, where the load-more footer shows. */
	void onLoadingMore();
}
