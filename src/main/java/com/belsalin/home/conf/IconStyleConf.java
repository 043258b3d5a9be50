/*
 * Style for app icons in a grid: cell size and padding, display mode, icon size, label font, icon
 * tint and selection colour, edited in a popup. createView inflates the layout for the mode and
 * fills it. Text modes fill a TextView, with the icon placed above the label when both are shown.
 * The icon-only mode fills an ImageView.
 */
package com.belsalin.home.conf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.home.CachedBitmapDrawable;

public class IconStyleConf extends CompositeConfigurable {

	public static final String KEY_CELLWIDTH = "cellWidth";
	public static final String KEY_CELLPADDING = "cellPadding";
	public static final String KEY_CELLHEIGHT = "cellHeight";
	public static final String KEY_ICONMODE = "iconMode";
	public static final String KEY_ICONSIZE = "iconSize";
	
	public final DimensionConf cellWidth = new DimensionConf(this, KEY_CELLWIDTH);
	public final DimensionConf cellHeight = new DimensionConf(this, KEY_CELLHEIGHT);
	public final DimensionConf cellPadding = new DimensionConf(this, KEY_CELLPADDING);
	public final IconModeConf iconMode = new IconModeConf(this, KEY_ICONMODE);
	public final DimensionConf iconSize = new DimensionConf(this, KEY_ICONSIZE);
	public final FontStyleConf textStyle = new FontStyleConf(this, "labelStyle");
	public final ColorConf selectionColor = new ColorConf(this, "selectionColor");
	public final ColorConf iconColor = new ColorConf(this, "iconColor");

	public IconStyleConf(ConfigurableContainer block, String key) {
		super(block, key);
		cellWidth.set(64);
		cellHeight.set(76);
		cellPadding.set(4);
		iconMode.set(IconMode.ICONTEXT);
		iconSize.set(48);
		setEmbedMode(EmbedMode.POPUP);
		selectionColor.set("#DD1010");
	}

	public View createView(Context context, CachedBitmapDrawable icon, String title) {
		IconMode mode = iconMode.get();
		
		// The tint, and the scaling below, are set on the drawable passed in.
		icon.setColor(iconColor.get());

		LayoutInflater mInflater = LayoutInflater.from(context);
		View convertView = mInflater.inflate(iconMode.get().getResourceId(), null, false);
		if (mode.isIcon()) {
			icon.scale(iconSize.get(), iconSize.get());
		}

		if (mode.isText()) {
			// For text modes the root of the inflated layout must be a TextView, or this cast
			// throws ClassCastException.
			TextView textView = (TextView) convertView;
			textView.setText(title);
			// The icon goes into the top compound slot, so it sits above the label.
			if (mode.isIcon()) textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			textStyle.apply(textView);
		}

		// Only ICON reaches this branch; its layout root must be an ImageView.
		if (!mode.isText() && mode.isIcon()) {
			ImageView imageView = (ImageView) convertView;
			imageView.setImageDrawable(icon);
		}
		return convertView;
	}

}
