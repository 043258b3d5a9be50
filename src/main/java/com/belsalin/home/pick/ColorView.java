/*
 * Fills its drawing rect with the tiled Util.checkers bitmap and paints the colour over it, so any
 * alpha in the colour lets the checkers show through. setColor stores the colour and invalidate
 * schedules a redraw.
 */
package com.belsalin.home.pick;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.belsalin.home.Util;

/**
 * Shows one colour over the checker pattern, so its transparency can be seen.
 */
public class ColorView extends View {
	private int color = Color.GRAY;

	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas _c) {
		Rect area = new Rect();
		this.getDrawingRect(area);

		Paint backPaint = new Paint();
		// REPEAT in both directions tiles the bitmap over a view of any size.
		backPaint.setShader(new BitmapShader(Util.checkers, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		_c.drawRect(area, backPaint);

		Paint colorPaint = new Paint();
		colorPaint.setColor(color);
		// Drawn second, so alpha 0 leaves only the checkers and an opaque colour hides them
		// entirely.
		_c.drawRect(area, colorPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 64 x 32 pixels unless the parent's spec overrides it.
		setMeasuredDimension(resolveSize(64, widthMeasureSpec), resolveSize(32, heightMeasureSpec));
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

}
