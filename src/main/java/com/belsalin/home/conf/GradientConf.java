/*
 * Builds a background Paint from one or two colours: a solid first colour, or a linear gradient
 * across rect, either horizontal or vertical. rect is mutable and exposed by getRect(), and
 * callers set it to the drawing bounds before calling get(). The gradient is fixed when the Paint
 * is created.
 */
package com.belsalin.home.conf;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

public class GradientConf extends CompositeConfigurable {

	private Rect rect = new Rect();
	public final ColorConf color1 = new ColorConf(this, "color1");
	public final ColorConf color2 = new ColorConf(this, "color2");
	public final  GradientModeConf gradient = new  GradientModeConf(this, "gradient");
	
	public GradientConf(ConfigurableContainer block, String key) {
		super(block, key);
	}

	public Paint get() {
		Paint paint = new Paint();
		if (gradient.get() == GradientMode.SOLID) {
			paint.setColor(color1.get());
		} else if (gradient.get() == GradientMode.HORIZONTAL ){
			paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top, new int[] {color1.get(), color2.get()}, null, Shader.TileMode.CLAMP));
		} else {
			paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, new int[] {color1.get(), color2.get()}, null, Shader.TileMode.CLAMP));
		}
		return paint;
	}
	
	public Rect getRect() {
		return rect;
	}

}
