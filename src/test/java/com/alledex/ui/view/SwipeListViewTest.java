/*
 * Builds a SwipeListView in a plain activity and fills it with five rows, each a back view under a
 * front view. It measures and lays out the list at a fixed 480 by 800 pixels so the rows exist
 * before any touch. The tests feed hand-made MotionEvent sequences through dispatchTouchEvent and
 * idle the main looper so posted work and animations run. They then check the front view's
 * translation and what RecordingListener captured. With rows 100 pixels tall, a touch at height y
 * lands in row y / 100.
 */
package com.alledex.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.viewintf.SwipeListViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A left swipe opens a row of SwipeListView, a tap on a row's front view reaches
 * onClickFrontView with that row's position.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {

	private static final int LIST_WIDTH = 480;
	private static final int ROW_HEIGHT = 100;

	private SwipeListView listView;
	private RecordingListener listener;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		listView = new SwipeListView(activity, null);
		listener = new RecordingListener();
		listView.setSwipeListViewListener(listener);
		listView.setAdapter(new RowAdapter());
		activity.setContentView(listView, new ViewGroup.LayoutParams(LIST_WIDTH, 800));
		// Measuring and laying out by hand makes the list create its rows now; all five fit in 800
		// pixels, so a child's index equals its adapter position.
		listView.measure(View.MeasureSpec.makeMeasureSpec(LIST_WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, LIST_WIDTH, 800);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leftSwipeOpensRow() {
		long t = SystemClock.uptimeMillis();
		// 100 + 50 = 150, the middle of row 1.
		int y = ROW_HEIGHT + ROW_HEIGHT / 2;
		// The finger moves from x 400 to 50, 350 pixels to the left within 30 ms; every event of
		// the gesture shares the down time t.
		touch(t, MotionEvent.ACTION_DOWN, 400, y, t);
		touch(t, MotionEvent.ACTION_MOVE, 250, y, t + 10);
		touch(t, MotionEvent.ACTION_MOVE, 100, y, t + 20);
		touch(t, MotionEvent.ACTION_UP, 50, y, t + 30);
		// A second of looper time lets the open animation finish before the translation is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View front = listView.getChildAt(1).findViewById(R.id.frontView);
		// Open to the left means the front view is shifted by one full list width, to -480.
		assertEquals(-LIST_WIDTH, front.getTranslationX(), 0.5f);
		assertEquals(1, listener.openedPosition);
		assertFalse(listener.openedToRight);
		assertEquals(-1, listener.clickedFrontPosition);
	}

	@Test
	public void tapOnFrontViewReportsItsPosition() {
		long t = SystemClock.uptimeMillis();
		// 2 × 100 + 50 = 250, the middle of row 2; a down and an up at the same point form a tap,
		// not a swipe.
		int y = 2 * ROW_HEIGHT + ROW_HEIGHT / 2;
		touch(t, MotionEvent.ACTION_DOWN, 100, y, t);
		touch(t, MotionEvent.ACTION_UP, 100, y, t + 50);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, listener.clickedFrontPosition);
		assertEquals(-1, listener.openedPosition);
	}

	private void touch(long downTime, int action, float x, float y, long eventTime) {
		// The meta state 0 means no modifier keys; the event is recycled once the list has handled
		// it.
		MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
		listView.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Rows of a back view under a front view, built in code. */
	private static class RowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout row = (FrameLayout) convertView;
			if (row == null) {
				row = new FrameLayout(parent.getContext());
				row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
				// The back view is added first and the front view last, so in the FrameLayout the
				// front view covers the back view at the same size.
				View back = new View(parent.getContext());
				back.setId(R.id.backView);
				row.addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				TextView front = new TextView(parent.getContext());
				front.setId(R.id.frontView);
				row.addView(front, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			((TextView) row.findViewById(R.id.frontView)).setText("Row " + position);
			return row;
		}
	}

	private static class RecordingListener implements SwipeListViewListener {

		/**
		 * -1 marks a callback that was never called; only the open and front-click callbacks are
		 * recorded.
		 */
		int openedPosition = -1;
		boolean openedToRight;
		int clickedFrontPosition = -1;

		@Override public void onOpened(int position, boolean toRight) { openedPosition = position; openedToRight = toRight; }
		@Override public void onClosed(int position, boolean fromRight) { }
		@Override public void onListChanged() { }
		@Override public void onMove(int position, float x) { }
		@Override public void onStartOpen(int position, int action, boolean right) { }
		@Override public void onStartClose(int position, boolean right) { }
		@Override public void onClickFrontView(int position) { clickedFrontPosition = position; }
		@Override public void onClickBackView(int position) { }
		@Override public void onDismiss(int[] reverseSortedPositions) { }
		/**
		 * Every row may swipe only to the left.
		 */
		@Override public int onChangeSwipeMode(int position) { return SwipeListView.SWIPE_MODE_LEFT; }
		@Override public void onChoiceStarted() { }
		@Override public void onChoiceEnded() { }
		@Override public void onFirstListItem() { }
		@Override public void onLastListItem() { }
		@Override public void onChoiceChanged(int position, boolean selected) { }
	}
}
