/*
 * Declares callbacks a swipeable list reports to its owner: rows opening, closing and moving,
 * front and back clicks, dismissals and multi-choice state.
 */
package com.alledex.viewintf;

/**
 * SwipeCallBack listener.
 */
public interface SwipeListViewListener {

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	/**
	 * The only callback that returns a value, an int swipe mode for that row.
	 */
	int onChangeSwipeMode(int position);

	void onChoiceStarted();

	void onChoiceEnded();

	void onFirstListItem();

	void onLastListItem();

	void onChoiceChanged(int position, boolean selected);

}
