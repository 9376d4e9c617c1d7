package com.alledex.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alledex.R;
import com.alledex.viewintf.SwipeListViewListener;
import com.alledex.viewintf.SwipeListViewTouchListener;

/**
 * ListView whose rows hold a front view over a back view. Swiping a row moves its front view
 * aside to reveal the back view (its buttons); taps on either view are reported to the
 * SwipeListViewListener. Rows are told apart by the ids given in swipeFrontView / swipeBackView
 * (default R.id.frontView / R.id.backView); rows without a front view (headers) do not swipe.
 * The gestures are handled by SwipeListViewTouchListener.
 */
public class SwipeListView extends ListView {

	/** Returned by SwipeListViewListener.onChangeSwipeMode to keep the list's own swipeMode. */
	public static final int SWIPE_MODE_DEFAULT = -1;
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;

	/** The only swipe action: the back view is revealed. */
	public static final int SWIPE_ACTION_REVEAL = 0;

	private final SwipeListViewTouchListener touchListener;
	private SwipeListViewListener swipeListViewListener;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
		int swipeMode = a.getInt(R.styleable.SwipeListView_swipeMode, SWIPE_MODE_BOTH);
		long animationTime = a.getInteger(R.styleable.SwipeListView_swipeAnimationTime, 0);
		float leftOffset = a.getDimension(R.styleable.SwipeListView_swipeOffsetLeft, 0);
		float rightOffset = a.getDimension(R.styleable.SwipeListView_swipeOffsetRight, 0);
		boolean closeAllItemsWhenMoveList = a.getBoolean(R.styleable.SwipeListView_swipeCloseAllItemsWhenMoveList, true);
		int frontViewId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, R.id.frontView);
		int backViewId = a.getResourceId(R.styleable.SwipeListView_swipeBackView, R.id.backView);
		a.recycle();
		if (animationTime <= 0) {
			animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		}

		touchListener = new SwipeListViewTouchListener(this, frontViewId, backViewId, swipeMode,
				leftOffset, rightOffset, animationTime, closeAllItemsWhenMoveList);
		setOnTouchListener(touchListener);
		setOnScrollListener(touchListener.makeScrollListener());
		// A row view that goes to the recycler is shown closed wherever it is used next, so no
		// row shows up swiped open at a position that was never opened.
		setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				touchListener.resetItem(view);
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					if (swipeListViewListener != null) {
						swipeListViewListener.onListChanged();
					}
				}
			});
		}
	}

	/**
	 * Events reach here while a view inside a row holds the touch. The touch listener sees them
	 * too, so it can find the touched row on the down and take the touch from the child once a
	 * move turns into a swipe.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchListener.onTouch(this, ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
		touchListener.setSwipeListViewListener(swipeListViewListener);
	}

	/**
	 * The list's scroll events are passed on to this listener.
	 */
	public void setHaduScrollListener(SwipeListViewTouchListener.HaduScrollListener haduScrollListener) {
		touchListener.setHaduScrollListener(haduScrollListener);
	}

	/**
	 * Closes the row at this list position with an animation, if it is shown open.
	 */
	public void closeAnimate(int position) {
		touchListener.closeAnimate(position);
	}

	/**
	 * Closes every open row on screen with an animation.
	 */
	public void closeOpenedItems() {
		touchListener.closeOpenedItems();
	}
}
