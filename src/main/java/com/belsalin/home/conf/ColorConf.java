/*
 * An integer color setting, gray by default, shown as a swatch that opens a color picker dialog
 * when tapped. Dismissing the dialog stores the dialog's color, repaints the swatch and calls
 * reconfigured. The color is saved as one int.
 */
package com.belsalin.home.conf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belsalin.home.ActivityLauncher;
import com.belsalin.home.pick.ColorPickerDialog;
import com.belsalin.home.pick.ColorView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ColorConf extends ValuedConfigurable<Integer> {
	private Integer color = Color.GRAY;

	public ColorConf(ConfigurableContainer block, String key) {
		super(block, key);
	}

	@Override
	public void addVisual(final ViewGroup target, ActivityLauncher launcher) {
		final ColorView colorView = new ColorView(target.getContext());
		colorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		target.addView(colorView);
		colorView.setColor(color);
		// A one-element array serves as a mutable flag the inner listeners can share, so repeated
		// taps open at most one picker until it is dismissed.
		final boolean[] dialogUp = new boolean[1];
		colorView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				synchronized (dialogUp) {
					if (!dialogUp[0]) {
						dialogUp[0] = true;
						final ColorPickerDialog c = new ColorPickerDialog(target.getContext(), color);
						c.setTitle("选择 " + getName());
						c.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Runs on every dismissal, so the dialog's current color is stored
								// however the picker was closed.
								dialogUp[0] = false;
								set(c.getColor());
								colorView.setColor(color);
								colorView.invalidate();
								ColorConf.this.reconfigured();
							}
						});
						c.show();
					}
				}
			}
		});
	}

	@Override
	public Integer get() {
		return color;
	}

	@Override
	public void read(ObjectInputStream is) throws IOException {
		color = is.readInt();
	}

	@Override
	public void set(Integer value) {
		color = value;
	}

	public void set(String value) {
		// Any exception while parsing the string sets red instead of keeping the old color.
		try {
			int color = Color.parseColor(value);
			set(color);
		} catch (Throwable e) {
			set(Color.RED);
		}
	}

	@Override
	public void write(ObjectOutputStream os) throws IOException {
		os.writeInt(color);
	}
}
