/*
 * Frame around a block: an optional stroked border with a corner radius, outer and inner padding,
 * and an optional title. inline() wraps a child in a padded FrameLayout when there is a border or
 * title. drawFrame() paints the fill, border and title onto a canvas. getFrameMargin and
 * getTitleHeight give that padding so the content sits inside what is drawn. By default there is
 * no border, no title and no padding.
 */
package com.belsalin.home.conf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FrameConf extends CompositeConfigurable {

	/**
	 * Equals 1 - 1/sqrt(2), about 0.293: the share of a corner radius by which the 45 degree point
	 * of the arc lies in from each edge. It keeps content clear of rounded corners.
	 */
	public static final float MARGINIZE = 1- (1/(float)Math.sqrt(2));	

	public final DimensionConf radius = new DimensionConf(this, "radius");
	public final FontStyleConf titleStyle = new FontStyleConf(this, "titleStyle");
	public final BooleanConf enableTitle = new BooleanConf(this, "titleEnable");
	public final DimensionConf outerPad = new DimensionConf(this, "paddingOuter");
	public final DimensionConf innerPad = new DimensionConf(this, "paddingInner");
	public final LineStyleConf lineStyle = new LineStyleConf(this, "lineStyle");
	
	public FrameConf(ConfigurableContainer block, String key) {
		super(block, key);
		lineStyle.color.set(Color.WHITE);
		lineStyle.thickness.set(0);
		radius.set(0);
		outerPad.set(0);
		innerPad.set(0);
		enableTitle.set(false);
	}

	public void inline(ViewGroup parent, View child) {
		if (hasFrame() || hasTitle()) {
			FrameView frame = new FrameView(parent.getContext());
			if (child != null) frame.addView(child);
			parent.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			if (child != null) 
				parent.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
	
	public boolean hasFrame() {
		return lineStyle.thickness.get() > 0;
	}
	
	public boolean hasTitle() {
		return enableTitle.get();
	}
	
	public float getFrameMargin() {
		float r = radius.get();
		float t = lineStyle.thickness.get();
		// Example: radius 10, thickness 2, no padding gives 0.293*(10-1)+2, about 4.64. With
		// thickness 0 the margin is 0 even when paddings are set.
		return (t == 0) ? 0 : (MARGINIZE * (r - t/2)) + t + outerPad.get() + innerPad.get();
	}
	
	public float getFrameMarginOuter() {
		return lineStyle.thickness.get();
	}
	
	public void drawFrame(Canvas canvas, int width, int height, Paint insidePaint, String title) {
		RectF rect = new RectF();
		rect.left = 0;
		rect.top = 0;
		rect.right = width;
		rect.bottom = height;
		// The outer padding shrinks the rect first, then half the stroke does, because a stroke is
		// centred on its path; this keeps the whole line inside the bounds.
		rect.inset(outerPad.get(), outerPad.get());

		if (hasFrame()) {
			float t = lineStyle.thickness.get();
			// Strokes of 1 pixel or less are drawn with width 0, which Android's Paint draws as a
			// one-pixel hairline.
			if (t <= 1) t = 0;
			float r = radius.get();
			Paint paint = new  Paint();
			paint.setColor(lineStyle.color.get());
			paint.setStrokeWidth(t);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStyle(Paint.Style.STROKE);
			rect.inset(t/2, t/2);
			if (r > 0) {
				if (insidePaint != null) {
					RectF r2 = new RectF(rect);
					// The fill rect is inset another half stroke so it lies inside the border, and
					// its radius shrinks by (2+t)/2: r 10 with t 4 gives 7.
					r2.inset(t/2, t/2);
					float rad = r-(2+t)/2;
					canvas.drawRoundRect(r2, rad, rad, insidePaint);
				}
				canvas.drawRoundRect(rect, r, r, paint);
			} else { 
				if (insidePaint != null) {
					RectF r2 = new RectF(rect);
					r2.inset(t/2, t/2);
					canvas.drawRect(r2, insidePaint);
				}
				canvas.drawRect(rect, paint);
			}
		} else if (insidePaint != null) 
			canvas.drawRect(rect, insidePaint);

		if (hasTitle()) {
			Paint titlePaint = titleStyle.get();
			// fontMetrics.top is negative, so subtracting it moves the baseline down by the
			// ascent, and the text top lands one frame margin below the rect top.
			float y = getFrameMargin() - titleStyle.getFontMetrics().top + rect.top;
			float x = getFrameMargin() + rect.left + innerPad.get();
			canvas.drawText(title, x, y, titlePaint);
		}
	}


	public int getTitleHeight() {
		Paint.FontMetrics fm = titleStyle.getFontMetrics();
		// Spans from the top to the bottom metric plus 2 pixels: top -11 and bottom 3 give 16.
		return (int) (-fm.top + fm.bottom + 2);
	}
	
	private class FrameView extends FrameLayout {

		public FrameView(Context context) {
			super(context);
			// The truncated frame margin pads all four sides, and the title height is added to the
			// top only.
			int margin = (int) getFrameMargin();
			int topMargin = margin;
			if (hasTitle()) topMargin += getTitleHeight();
			setPadding(margin, topMargin, margin, margin);
		}
	}
}
