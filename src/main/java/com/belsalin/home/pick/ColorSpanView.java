/*
 * A custom slider view that paints a gradient bar from color1 to color2 over a tiled checker
 * bitmap, so translucency is visible, and marks position with a white pointer. Touch down or move
 * converts the x coordinate into a position clamped to 0..1, redraws, and sends the listener the
 * color linearly interpolated at that position. The setters only store values and do not
 * invalidate, so the owner must trigger a redraw after changing colors or position.
 */
package com.belsalin.home.pick;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belsalin.home.Util;

/**
 * Displays a horizontal gradient between two colors with a slider; the
 * slider position picks the color in between.
 */
public class ColorSpanView extends View {
	private int color1 = Color.BLACK;
	private int color2 = Color.WHITE;
	private float position = 0.5f;
	private int pointerSize = 4;
	private ColorSpanListener listener = null;
	
	/**
	 * Each channel is interpolated separately and truncated toward zero. With black to white at
	 * position 0.5, each channel is 0 + (int)(0.5 * 255) = 127, giving 0xFF7F7F7F.
	 */
	public int getColor () {
		return Color.argb(
				Color.alpha(color1) + (int)(position * (Color.alpha(color2) - Color.alpha(color1))), 
				Color.red(color1) + (int)(position * (Color.red(color2) - Color.red(color1))), 
				Color.green(color1) + (int)(position * (Color.green(color2) - Color.green(color1))), 
				Color.blue(color1) + (int)(position * (Color.blue(color2) - Color.blue(color1)))
			);
	}

	@Override
	protected void onDraw(Canvas _c) {

		Paint backPaint = new Paint();
		// The bitmap Util.checkers is tiled in both directions under the gradient, so transparent
		// parts of the gradient show it.
		BitmapShader shader = new BitmapShader(Util.checkers, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		backPaint.setShader(shader);
		
		Paint gradientPaint = new Paint();
		Rect area = new Rect();
		this.getDrawingRect(area);
		// The gradient area is inset by pointerSize on every side. The pointer, drawn first at
		// full height, stays visible only in the margins above and below the bar, because the bar
		// is painted over it.
		area.top += pointerSize;
		area.bottom -= pointerSize;
		area.left += pointerSize;
		area.right -= pointerSize;

		gradientPaint.setShader(new LinearGradient(area.left, area.top, area.right, area.top, new int[] { color1, color2 }, null, Shader.TileMode.CLAMP));
	
		Paint pointerPaint = new Paint();
		pointerPaint.setColor(Color.WHITE);
		// The pointer maps position across the inset area. For width 100 and pointerSize 4, the
		// area spans 4..96, and position 0.5 gives x = 50.
		int pointerX = (int) (position * (area.right - area.left) + area.left);
		_c.drawRect	(pointerX - pointerSize, 0, pointerX + pointerSize, getHeight() - 1, pointerPaint);
		
		_c.drawRect(area, backPaint);
		_c.drawRect(area, gradientPaint);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			// This is the inverse of the pointer mapping: x = 4 gives 0, and x = 96 gives 92 / 92
			// = 1. Touches in the margins fall outside 0..1 and are clamped.
			position = (event.getX() - pointerSize)
					/ (this.getWidth() - pointerSize * 2);
			if (position < 0)
				position = 0;
			if (position > 1)
				position = 1;
			invalidate();
			if (listener != null) {
				listener.onColorChanged(this, getColor(), position);
			}
			// Returning true for ACTION_DOWN makes the view receive the following MOVE events of
			// the same gesture.
			return true;
		}
		return super.onTouchEvent(event);
	
	}

	@Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view asks for 40 × 40 pixels with the default pointerSize of 4. resolveSize then
		// applies any exact or at-most limit from the parent.
		int desiredWidth = pointerSize * 2 + 32;
		int desiredHeight = pointerSize * 2 + 32;

		int width = resolveSize(desiredWidth, widthMeasureSpec);
		int height = resolveSize(desiredHeight, heightMeasureSpec);
	
		setMeasuredDimension(width, height);
		
    }


	
	public ColorSpanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorSpanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorSpanView(Context context) {
		super(context);
	}


	public int getColor1() {
		return color1;
	}

	public void setColor1(int color1) {
		this.color1 = color1;
	}

	public int getColor2() {
		return color2;
	}

	public void setColor2(int color2) {
		this.color2 = color2;
	}

	public float getPosition() {
		return position;
	}

	/**
	 * The value is neither clamped nor redrawn here; ColorPickerDialog passes channel / 255, which
	 * is already in 0..1.
	 */
	public void setPosition(float position) {
		this.position = position;
	}

	public ColorSpanListener getListener() {
		return listener;
	}

	public void setListener(ColorSpanListener listener) {
		this.listener = listener;
	}

}
