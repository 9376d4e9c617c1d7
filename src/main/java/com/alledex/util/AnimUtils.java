package com.alledex.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.alledex.R;

/**
 * View animations shared by the screens.
 */
public final class AnimUtils {

	private AnimUtils() {
	}

	/**
	 * Shakes the view sideways (R.anim.shake, cycled by R.anim.cycle) to point at an invalid field.
	 */
	public static void shakeAnim(View view, Context context) {
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
	}
}
