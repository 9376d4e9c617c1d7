package com.alledex.viewintf;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alledex.ui.view.SwipeListView;

/**
 * Gesture handling of SwipeListView. A horizontal drag on a row moves the row's front view with
 * the finger; on release it settles open (the front view moved aside so only leftOffset /
 * rightOffset of it stays on screen, revealing the back view) or closed, whichever is nearer, or
 * one step in the direction of a fling. Which directions a row may open to comes from the list's
 * swipe mode, or from SwipeListViewListener.onChangeSwipeMode for that row. A row is open exactly
 * when its front view is translated, so there is no state kept per position. Positions given to
 * the listener are ListView positions (header views counted).
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

	/**
	 * Receives the scroll events of the list, which SwipeListView keeps its own scroll listener
	 * for.
	 */
	public interface HaduScrollListener {

		void onHaduScrollStateChanged(AbsListView view, int scrollState);

		void onHaduScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private final SwipeListView swipeListView;
	private final int frontViewId;
	private final int backViewId;
	private final int swipeMode;
	private final float leftOffset;
	private final float rightOffset;
	private final long animationTime;
	private final boolean closeAllItemsWhenMoveList;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;

	private SwipeListViewListener swipeListViewListener;
	private HaduScrollListener haduScrollListener;
	/** Rows are not swiped while the list scrolls. */
	private boolean listScrolling;

	// The touch in progress. frontView is null when the touch is not on a swipeable row.
	private View frontView;
	private int downPosition = ListView.INVALID_POSITION;
	private float downX;
	private float downY;
	private VelocityTracker velocityTracker;
	private boolean swiping;
	private float swipeStartX;
	private float swipeStartTranslationX;
	// Translation limits of the swiped row: its open positions, or 0 for a direction it may not
	// open to.
	private float minTranslationX;
	private float maxTranslationX;

	private final View.OnClickListener frontClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (swipeListViewListener != null) {
				swipeListViewListener.onClickFrontView(swipeListView.getPositionForView(view));
			}
		}
	};

	private final View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (swipeListViewListener != null) {
				swipeListViewListener.onClickBackView(swipeListView.getPositionForView(view));
			}
		}
	};

	/**
	 * leftOffset / rightOffset are the widths of the front view left on screen when a row is open
	 * to the left / right.
	 */
	public SwipeListViewTouchListener(SwipeListView swipeListView, int frontViewId, int backViewId,
			int swipeMode, float leftOffset, float rightOffset, long animationTime,
			boolean closeAllItemsWhenMoveList) {
		this.swipeListView = swipeListView;
		this.frontViewId = frontViewId;
		this.backViewId = backViewId;
		this.swipeMode = swipeMode;
		this.leftOffset = leftOffset;
		this.rightOffset = rightOffset;
		this.animationTime = animationTime;
		this.closeAllItemsWhenMoveList = closeAllItemsWhenMoveList;
		ViewConfiguration configuration = ViewConfiguration.get(swipeListView.getContext());
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	public void setHaduScrollListener(HaduScrollListener haduScrollListener) {
		this.haduScrollListener = haduScrollListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(event);
			return false;
		case MotionEvent.ACTION_MOVE:
			return onMove(event);
		case MotionEvent.ACTION_UP:
			return onUp(event);
		case MotionEvent.ACTION_CANCEL:
			boolean wasSwiping = swiping;
			if (swiping) {
				settle(false, 0);
			}
			resetTouch();
			return wasSwiping;
		default:
			return false;
		}
	}

	/**
	 * Finds the touched row. May run twice for one down (from the list's intercept and from its
	 * own touch), so it starts from a clean state each time.
	 */
	private void onDown(MotionEvent event) {
		resetTouch();
		if (listScrolling) {
			return;
		}
		Rect hitRect = new Rect();
		for (int i = 0; i < swipeListView.getChildCount(); i++) {
			View child = swipeListView.getChildAt(i);
			child.getHitRect(hitRect);
			if (hitRect.contains((int) event.getX(), (int) event.getY())) {
				frontView = child.findViewById(frontViewId);
				if (frontView != null) {
					downPosition = swipeListView.getFirstVisiblePosition() + i;
					downX = event.getX();
					downY = event.getY();
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					// Set here, before the row's views see the down, so they take the tap.
					frontView.setOnClickListener(frontClickListener);
					View backView = child.findViewById(backViewId);
					if (backView != null) {
						backView.setOnClickListener(backClickListener);
					}
				}
				return;
			}
		}
	}

	private boolean onMove(MotionEvent event) {
		if (frontView == null) {
			return false;
		}
		if (listScrolling) {
			resetTouch();
			return false;
		}
		velocityTracker.addMovement(event);
		float deltaX = event.getX() - downX;
		if (!swiping) {
			float deltaY = event.getY() - downY;
			if (Math.abs(deltaX) <= touchSlop || Math.abs(deltaX) <= Math.abs(deltaY)) {
				return false;
			}
			startSwipe(event, deltaX);
			if (!swiping) {
				return false;
			}
		}
		float translationX = swipeStartTranslationX + event.getX() - swipeStartX;
		translationX = Math.max(minTranslationX, Math.min(maxTranslationX, translationX));
		frontView.setTranslationX(translationX);
		if (swipeListViewListener != null) {
			swipeListViewListener.onMove(downPosition, translationX);
		}
		return true;
	}

	/**
	 * Starts a swipe unless the row cannot move in the drag's direction; then the touch is left
	 * to the list.
	 */
	private void startSwipe(MotionEvent event, float deltaX) {
		int mode = swipeMode;
		if (swipeListViewListener != null) {
			int rowMode = swipeListViewListener.onChangeSwipeMode(downPosition);
			if (rowMode != SwipeListView.SWIPE_MODE_DEFAULT) {
				mode = rowMode;
			}
		}
		minTranslationX = (mode == SwipeListView.SWIPE_MODE_BOTH || mode == SwipeListView.SWIPE_MODE_LEFT)
				? openTranslationX(false) : 0;
		maxTranslationX = (mode == SwipeListView.SWIPE_MODE_BOTH || mode == SwipeListView.SWIPE_MODE_RIGHT)
				? openTranslationX(true) : 0;
		float translationX = frontView.getTranslationX();
		if ((deltaX < 0 && translationX <= minTranslationX) || (deltaX > 0 && translationX >= maxTranslationX)) {
			resetTouch();
			return;
		}

		swiping = true;
		frontView.animate().cancel();
		swipeStartTranslationX = frontView.getTranslationX();
		swipeStartX = event.getX();
		swipeListView.requestDisallowInterceptTouchEvent(true);
		// The list and the row's views stop treating this touch as a tap or a scroll.
		MotionEvent cancelEvent = MotionEvent.obtain(event);
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
		swipeListView.onTouchEvent(cancelEvent);
		cancelEvent.recycle();

		if (swipeListViewListener != null) {
			if (swipeStartTranslationX == 0) {
				swipeListViewListener.onStartOpen(downPosition, SwipeListView.SWIPE_ACTION_REVEAL, deltaX > 0);
			} else {
				swipeListViewListener.onStartClose(downPosition, swipeStartTranslationX > 0);
			}
		}
	}

	private boolean onUp(MotionEvent event) {
		if (!swiping) {
			resetTouch();
			return false;
		}
		velocityTracker.addMovement(event);
		velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
		float velocityX = velocityTracker.getXVelocity();
		float velocityY = velocityTracker.getYVelocity();
		boolean fling = Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) > Math.abs(velocityY);
		settle(fling, velocityX);
		resetTouch();
		return true;
	}

	/**
	 * Animates the swiped row to where it comes to rest: after a fling one step in the fling's
	 * direction (an open row closes, a closed row opens), otherwise to the nearer of open and
	 * closed.
	 */
	private void settle(boolean fling, float velocityX) {
		float translationX = frontView.getTranslationX();
		float target;
		if (fling) {
			if (velocityX < 0) {
				target = translationX > 0 ? 0 : minTranslationX;
			} else {
				target = translationX < 0 ? 0 : maxTranslationX;
			}
		} else if (translationX < 0) {
			target = translationX < minTranslationX / 2 ? minTranslationX : 0;
		} else {
			target = translationX > maxTranslationX / 2 ? maxTranslationX : 0;
		}
		animateTo(frontView, downPosition, swipeStartTranslationX, target);
	}

	/**
	 * Front view translation of an open row: the list width less the offset left on screen.
	 */
	private float openTranslationX(boolean right) {
		int width = swipeListView.getWidth();
		return right ? width - rightOffset : -(width - leftOffset);
	}

	/**
	 * Moves a front view to targetX. When it gets there, the listener hears onClosed for the side
	 * the row was open to at fromX and onOpened for the side it is open to now, if they differ.
	 */
	private void animateTo(View front, final int position, float fromX, final float targetX) {
		final boolean wasOpen = fromX != 0;
		final boolean wasRight = fromX > 0;
		front.animate().translationX(targetX).setDuration(animationTime).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (swipeListViewListener == null) {
					return;
				}
				boolean isOpen = targetX != 0;
				boolean isRight = targetX > 0;
				if (wasOpen && (!isOpen || isRight != wasRight)) {
					swipeListViewListener.onClosed(position, wasRight);
				}
				if (isOpen && (!wasOpen || isRight != wasRight)) {
					swipeListViewListener.onOpened(position, isRight);
				}
			}
		});
	}

	/**
	 * Closes the row at this list position with an animation, if it is on screen and open.
	 */
	public void closeAnimate(int position) {
		View child = swipeListView.getChildAt(position - swipeListView.getFirstVisiblePosition());
		if (child == null) {
			return;
		}
		View front = child.findViewById(frontViewId);
		if (front == null || front.getTranslationX() == 0) {
			return;
		}
		if (swipeListViewListener != null) {
			swipeListViewListener.onStartClose(position, front.getTranslationX() > 0);
		}
		animateTo(front, position, front.getTranslationX(), 0);
	}

	/**
	 * Closes every open row on screen with an animation.
	 */
	public void closeOpenedItems() {
		int firstPosition = swipeListView.getFirstVisiblePosition();
		for (int i = 0; i < swipeListView.getChildCount(); i++) {
			closeAnimate(firstPosition + i);
		}
	}

	/**
	 * Shows a row view closed at once, without callbacks. Used for row views being recycled.
	 */
	public void resetItem(View itemView) {
		View front = itemView.findViewById(frontViewId);
		if (front != null) {
			front.animate().cancel();
			front.setTranslationX(0);
		}
	}

	/**
	 * The list's scroll listener: marks the list as scrolling (no swipes then), closes open rows
	 * when the user starts scrolling if swipeCloseAllItemsWhenMoveList is set, and passes the
	 * events on to the HaduScrollListener.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listScrolling = scrollState != SCROLL_STATE_IDLE;
				if (closeAllItemsWhenMoveList && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					closeOpenedItems();
				}
				if (haduScrollListener != null) {
					haduScrollListener.onHaduScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (haduScrollListener != null) {
					haduScrollListener.onHaduScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		};
	}

	private void resetTouch() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		frontView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}
}
