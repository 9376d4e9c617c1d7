package com.alledex.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the layout of an activity's root view and tells its listeners when the soft keyboard
 * opens or closes. The keyboard counts as open when the window's visible frame is more than
 * KEYBOARD_MIN_HEIGHT_DP shorter than the root view of the window.
 */
public class HaduSoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardStateListener {

		void onSoftKeyboardOpened(int keyboardHeightInPx);

		void onSoftKeyboardClosed();
	}

	/**
	 * Above the status and navigation bars together (which also lie outside the visible frame),
	 * below any soft keyboard.
	 */
	private static final int KEYBOARD_MIN_HEIGHT_DP = 150;

	private final List<SoftKeyboardStateListener> listeners = new ArrayList<SoftKeyboardStateListener>();
	private final View activityRootView;
	private boolean softKeyboardOpened;

	public HaduSoftKeyboardStateHelper(View activityRootView) {
		this.activityRootView = activityRootView;
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		Rect visibleFrame = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(visibleFrame);
		int heightDiff = activityRootView.getRootView().getHeight() - visibleFrame.height();
		float minHeight = KEYBOARD_MIN_HEIGHT_DP * activityRootView.getResources().getDisplayMetrics().density;

		// Listeners hear only changes of state, not every layout pass.
		if (!softKeyboardOpened && heightDiff > minHeight) {
			softKeyboardOpened = true;
			for (SoftKeyboardStateListener listener : listeners) {
				listener.onSoftKeyboardOpened(heightDiff);
			}
		} else if (softKeyboardOpened && heightDiff <= minHeight) {
			softKeyboardOpened = false;
			for (SoftKeyboardStateListener listener : listeners) {
				listener.onSoftKeyboardClosed();
			}
		}
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		listeners.add(listener);
	}

	public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		listeners.remove(listener);
	}
}
