/*
 * A dialog for editing one ARGB color with four gradient sliders (red, green, blue, alpha) and a
 * preview swatch, which reports the result to a ColorChangeListener when OK is pressed. Each
 * slider's two end colors are rebuilt from the current color with only its own channel set to 0
 * and to 255. Dragging a slider therefore yields a color that differs in that channel alone. The
 * dialog receives every slider change through onColorChanged and routes it into recolor, which
 * rebuilds all four sliders and the preview. Copy and paste move the color through the clipboard
 * as "#aarrggbb" text.
 */
package com.belsalin.home.pick;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.view.View;

import com.belsalin.preview1.R;

public class ColorPickerDialog extends Dialog implements ColorSpanListener {

	private View content;
	private ColorSpanView red;
	private ColorSpanView green;
	private ColorSpanView blue;
	private ColorSpanView alpha;
	private ColorView colorView;

	private ColorChangeListener colorListener = null;

	private int color = Color.GRAY;

	/**
	 * The constructor runs setup, so every view lookup is done before any method that uses red,
	 * green, blue, alpha or colorView can be called.
	 */
	public ColorPickerDialog(Context context, int color) {
		super(context);
		this.color = color;
		setup();
	}

	public void setup() {
		setContentView(R.layout.colorpick);
		setTitle("选择颜色");

		content = findViewById(R.id.picker);
		red = (ColorSpanView) findViewById(R.id.red);
		green = (ColorSpanView) findViewById(R.id.green);
		blue = (ColorSpanView) findViewById(R.id.blue);
		alpha = (ColorSpanView) findViewById(R.id.alpha);
		colorView = (ColorView)findViewById(R.id.color);
		
		// The dialog listens to all four sliders, so any drag comes back through onColorChanged
		// and keeps the other sliders' gradients in step.
		red.setListener(this);
		green.setListener(this);
		blue.setListener(this);
		alpha.setListener(this);
		
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, and the listener only hears
				// about the color when OK is pressed.
				dismiss();
				if (colorListener != null) {
					colorListener.onColorChanged(color);
				}
			}
		});
		
		findViewById(R.id.copyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyColor();
			}
		});
		
		findViewById(R.id.pasteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pasteColor();
			}
		});		
		
		// This syncs the sliders and swatch with the color passed to the constructor.
		resetColors();
		
	}



	public void recolor(int color) {
		this.color = color;
		resetColors();
		content.invalidate();
	}
	
	public void resetColors() {

		// For color 0x80FF4020 the red slider runs from argb(0x80,0,0x40,0x20) to
		// argb(0x80,255,0x40,0x20), so only the red channel varies along it.
		red.setColor1(Color.argb(Color.alpha(color), 0, Color.green(color), Color.blue(color)));
		red.setColor2(Color.argb(Color.alpha(color), 255, Color.green(color), Color.blue(color)));
		
		green.setColor1(Color.argb(Color.alpha(color), Color.red(color), 0, Color.blue(color)));
		green.setColor2(Color.argb(Color.alpha(color), Color.red(color), 255, Color.blue(color)));

		blue.setColor1(Color.argb(Color.alpha(color), Color.red(color), Color.green(color), 0));
		blue.setColor2(Color.argb(Color.alpha(color), Color.red(color), Color.green(color), 255));

		alpha.setColor1(Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)));
		alpha.setColor2(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
		
		// Positions map channel values onto 0..1; red 0x40 = 64 gives 64/255 ≈ 0.251.
		red.setPosition((float)Color.red(color) / 255);
		green.setPosition((float)Color.green(color) / 255);
		blue.setPosition((float)Color.blue(color) / 255);
		alpha.setPosition((float)Color.alpha(color) / 255);
		
		colorView.setColor(color);
		
	}

	/**
	 * newColor is the slider's interpolated color, so accepting it whole changes just that
	 * slider's channel.
	 */
	@Override
	public void onColorChanged(View v, int newColor, float position) {
		recolor(newColor);
	}

	public int getColor() {
		return color;
	}

	/**
	 * This only stores the value: sliders and swatch are not refreshed until recolor or
	 * resetColors runs.
	 */
	public void setColor(int color) {
		this.color = color;
	}

	public ColorChangeListener getColorListener() {
		return colorListener;
	}

	public void setColorListener(ColorChangeListener colorListener) {
		this.colorListener = colorListener;
	}

	public void copyColor() {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
		// toHexString drops leading zeros, so a low alpha gives fewer than 8 digits; 0x00FF0000
		// becomes "ff0000", is padded to "00ff0000" and then to "#00ff0000".
		String text = Integer.toHexString(color);
		while (text.length() < 8) {
			text = "0" + text;
		}
		text =  "#" + text;
		clipboard.setText(text);
	}
	
	public void pasteColor() {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
		CharSequence clip = clipboard.getText();
		// nothing to paste from an empty clipboard
		if (clip == null) {
			return;
		}
		String text = clip.toString();
		try {
			// Color.parseColor takes forms such as "#rrggbb" or "#aarrggbb". On unparseable text
			// it throws before the assignment, so the catch below leaves the color and sliders
			// unchanged.
			color = Color.parseColor(text);
			resetColors();
			content.invalidate();
		} catch (Throwable t) {
		}
	}
	
	
}
