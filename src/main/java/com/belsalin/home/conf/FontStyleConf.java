/*
 * Text style setting (colour, size, typeface, style and horizontal stretch) that can become a
 * Paint for custom drawing or be applied to a TextView. The Paint and its font metrics are built
 * on first request and rebuilt on each reconfigured() call. Callers should therefore fetch get()
 * again rather than keep an older Paint. Defaults are sans serif, size 12, dark blue, plain,
 * stretch 100.
 */
package com.belsalin.home.conf;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontStyleConf extends CompositeConfigurable {

	public final ColorConf color = new ColorConf(this, "color");
	public final DimensionConf size = new DimensionConf(this, "size");
	public final TypeStyleConf style = new TypeStyleConf(this, "style");
	public final TypefaceConf typeface = new TypefaceConf(this, "typeface");
	public final PercentConf stretch = new PercentConf(this, "stretch", 0, 1000);

	private Paint paint = null;
	private Paint.FontMetrics fontMetrics = null;

	public FontStyleConf(ConfigurableContainer block, String key) {
		super(block, key);
		typeface.set(TypefaceConf.TypefaceEnum.SANS_SERIF);
		size.set(12);
		color.set("#0000A0");
		style.set(TypeStyleConf.TypeStyle.PLAIN);
		stretch.set(100);
	}

	public Paint get() {
		if (paint == null) {
			reconfigured();
		}
		return paint;
	}

	@Override
	public void reconfigured() {
		paint = new Paint();
		paint.setColor(color.get().intValue());
		paint.setTextSize(size.get().intValue());
		paint.setSubpixelText(true);
		paint.setTypeface(Typeface.create(typeface.get().typeface, style.get().style));
		paint.setTextScaleX(stretch.getWhole());
		// Metrics come from the Paint just built, so they always match it.
		fontMetrics = paint.getFontMetrics();
	}

	public void apply(TextView tv) {
		tv.setTextColor(color.get().intValue());
		tv.setLinkTextColor(color.get().intValue());
		// TextView.setTextSize(float) takes scaled sp units, while the Paint above gets raw
		// pixels, so the same size can render differently on the two paths.
		tv.setTextSize(size.get().intValue());
		tv.setTextScaleX(stretch.getWhole());
		tv.setTypeface(typeface.get().typeface, style.get().style);
	}

	public ColorConf getFontColor() {
		return color;
	}

	public DimensionConf getFontSize() {
		return size;
	}
	
	public Paint.FontMetrics getFontMetrics() {
		if (fontMetrics == null) {
			reconfigured();
		}
		return fontMetrics;
	}
	
}
