package com.alledex.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alledex.R;

/**
 * ImageView that draws its image cropped to a circle, with an optional border ring
 * (attrs border_width and border_color of CircleImageView).
 */
public class HaduCircularImageView extends ImageView {

	private final CirclePainter painter;

	public HaduCircularImageView(Context context) {
		this(context, null);
	}

	public HaduCircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HaduCircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		painter = new CirclePainter(context, attrs, defStyle);
	}

	public void setBorderWidth(int borderWidth) {
		painter.borderWidth = borderWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		painter.draw(this, canvas);
	}

	/**
	 * Draws an ImageView's drawable centre-cropped into the largest circle that fits inside the
	 * padding, with a border ring of borderWidth inside that circle. Shared with
	 * HaduSmartCircularImageView.
	 */
	static final class CirclePainter {

		int borderWidth;
		private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Matrix shaderMatrix = new Matrix();
		/**
		 * The bitmap of the last drawn drawable, kept so a drawable that is not a BitmapDrawable
		 * is rendered to a bitmap only once.
		 */
		private Drawable cachedDrawable;
		private Bitmap cachedBitmap;

		CirclePainter(Context context, AttributeSet attrs, int defStyle) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
			borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
			borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
			a.recycle();
			borderPaint.setStyle(Paint.Style.STROKE);
		}

		void draw(ImageView view, Canvas canvas) {
			int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
			int height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
			Bitmap bitmap = getBitmap(view.getDrawable(), width, height);
			if (bitmap == null) {
				return;
			}
			float centerX = view.getPaddingLeft() + width / 2f;
			float centerY = view.getPaddingTop() + height / 2f;
			float radius = Math.min(width, height) / 2f;
			float imageRadius = radius - borderWidth;

			// Centre crop: the bitmap's shorter side is scaled to the image circle's diameter.
			float scale = imageRadius * 2 / Math.min(bitmap.getWidth(), bitmap.getHeight());
			shaderMatrix.setScale(scale, scale);
			shaderMatrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f,
					centerY - bitmap.getHeight() * scale / 2f);
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(shaderMatrix);
			bitmapPaint.setShader(shader);
			canvas.drawCircle(centerX, centerY, imageRadius, bitmapPaint);

			if (borderWidth > 0) {
				borderPaint.setStrokeWidth(borderWidth);
				canvas.drawCircle(centerX, centerY, radius - borderWidth / 2f, borderPaint);
			}
		}

		private Bitmap getBitmap(Drawable drawable, int width, int height) {
			if (drawable == null || width <= 0 || height <= 0) {
				return null;
			}
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
			if (drawable != cachedDrawable || cachedBitmap == null) {
				// Drawables without a size of their own (e.g. a ColorDrawable) fill the view.
				int bitmapWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
				int bitmapHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
				cachedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				Canvas bitmapCanvas = new Canvas(cachedBitmap);
				drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
				drawable.draw(bitmapCanvas);
				cachedDrawable = drawable;
			}
			return cachedBitmap;
		}
	}
}
