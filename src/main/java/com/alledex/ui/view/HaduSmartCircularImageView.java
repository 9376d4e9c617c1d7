package com.alledex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.loopj.android.image.SmartImageView;

/**
 * SmartImageView (image loaded from a URL) drawn cropped to a circle, like HaduCircularImageView,
 * with the same optional border attrs.
 */
public class HaduSmartCircularImageView extends SmartImageView {

	private final HaduCircularImageView.CirclePainter painter;

	public HaduSmartCircularImageView(Context context) {
		this(context, null);
	}

	public HaduSmartCircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HaduSmartCircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		painter = new HaduCircularImageView.CirclePainter(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		painter.draw(this, canvas);
	}
}
