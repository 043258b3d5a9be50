/*
 * Configures a divider line from three colours and a thickness. getDrawable() builds a Drawable
 * that fades from the first colour at the left edge to the second at the centre, then to the third
 * at the right edge. The defaults are transparent ends, an opaque white centre and a thickness of
 * 1.
 */
package com.belsalin.home.conf;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class DividerConf extends CompositeConfigurable {

	public final ColorConf color1 = new ColorConf(this, "color1");
	public final ColorConf color2 = new ColorConf(this, "color2");
	public final ColorConf color3 = new ColorConf(this, "color3");
	public final DimensionConf thickness = new DimensionConf(this, "thickness");

	public DividerConf (ConfigurableContainer block, String key) {
		super(block, key);
		thickness.set(1);
		color1.set("#00000000");
		color2.set("#FFFFFFFF");
		color3.set("#00000000");	
		
	}
	
	/**
	 * Colours and thickness are read once here, so a later configuration change only shows in a
	 * newly built drawable; the thickness is resolved against the owning block.
	 */
	public Drawable getDrawable() {
		return new Drawable3(color1.get(), color2.get(), color3.get(), thickness.get());
	}
	
	public class Drawable3 extends Drawable {

		private Paint p1 = new Paint(), p2 = new Paint();
		private int c1, c2, c3, mid, thickness;
		private Rect r1 = new Rect(), r2 = new Rect();
		
		private Drawable3(int c1, int c2, int c3, int thickness) {
			super();
			this.c1 = c1; this.c2 = c2; this.c3 = c3; this.thickness = thickness;
		}

		@Override
		public void setBounds(Rect r) {
			super.setBounds(r);
			// The bounds are split at the horizontal midpoint, and each half gets its own
			// two-colour gradient along the top edge, so colour changes only from left to right.
			// For left 0 and right 200, mid is 100.
			mid = (r.left + r.right)/2;
			p1.setShader(new LinearGradient(r.left, r.top, mid, r.top, new int[] {c1, c2}, null, Shader.TileMode.CLAMP));
			p2.setShader(new LinearGradient(mid, r.top, r.right, r.top, new int[] {c2, c3}, null, Shader.TileMode.CLAMP));
			// r1 and r2 start as copies of the full bounds and are then cut at mid, so draw()
			// paints exactly the two halves.
			copyBounds(r1);copyBounds(r2);
			r1.right = mid; r2.left = mid;
		}
		
		
		@Override
		public void draw(Canvas canvas) {
			canvas.drawRect(r1, p1);
			canvas.drawRect(r2, p2);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
		
		/**
		 * Reports the configured thickness in pixels as the natural height.
		 */
		@Override
		public int getIntrinsicHeight() {
			return thickness;
		}
		
		
	}
}
