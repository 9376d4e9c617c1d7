/*
 * A TextView drawn in Roboto Medium, which loads the font from assets once and keeps it in the
 * application-wide font cache under its file name.
 */
package com.alledex.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alledex.app.HaduApp;

public class HaduRobotoMediumTextView extends TextView {

	private static final String fontName = "Roboto-Medium.ttf";

	public HaduRobotoMediumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Skipped in the layout editor preview, so preview rendering does not touch the
		// application's font cache.
		if (!isInEditMode()) {
			// Holding the cache's lock makes the check-then-add in getMediumFont atomic with
			// respect to other views built this way.
			synchronized (HaduApp.getSharedApplication().getFontCache()) {
				setTypeface(getMediumFont(context), Typeface.NORMAL);
			}
		}
	}

	public static Typeface getMediumFont(Context context) {
		// On a cache miss the font is read from the assets folder "fonts/"; later calls return the
		// cached Typeface.
		if (!HaduApp.getSharedApplication().getFontCache().containsKey(fontName)) {
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
			HaduApp.getSharedApplication().addNewFontToFontCache(fontName, tf);
		}
		return HaduApp.getSharedApplication().getFontCache().get(fontName);
	}

}
