// Stand-in for loopj's android-smart-image-view (com.loopj.android.image.SmartImageView), which no
// package registry serves. The app loads the images of these views from their URLs through
// Universal Image Loader 1.9.5 (initialised by HaduApp, used by HaduUtils.setProfileImage); this
// stand-in keeps only what the app calls of the library: the view itself and cancelAllTasks().
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * ImageView whose image is loaded from a URL. cancelAllTasks stops the pending loads of every
 * SmartImageView.
 */
public class SmartImageView extends ImageView {

	/**
	 * Every SmartImageView created, so cancelAllTasks can reach their loads. Weak, so views that
	 * are gone are not kept alive. Views are made and used on the UI thread only.
	 */
	private static final Set<SmartImageView> views = Collections
			.newSetFromMap(new WeakHashMap<SmartImageView, Boolean>());

	public SmartImageView(Context context) {
		super(context);
		views.add(this);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		views.add(this);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		views.add(this);
	}

	/**
	 * Cancels the image loads still pending for any SmartImageView.
	 */
	public static void cancelAllTasks() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		for (SmartImageView view : views) {
			imageLoader.cancelDisplayTask(view);
		}
	}
}
