/*
 * Holds an int clamped to [start, end] and mirrors it in an EditText. Both buttons and typed text
 * go through changeCurrent, which clamps by way of setCurrent and calls the listener only when the
 * value really changed; setCurrent and setRange themselves never notify. updateView writes the
 * text only when it differs, which keeps the TextWatcher from re-entering on every write.
 */
package com.belsalin.home.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belsalin.preview1.R;

/**
 * An integer field between a "+" and a "-" button; every value it takes stays within the range.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private final EditText text;
	private int start = 0;
	private int end = Integer.MAX_VALUE;
	private int current = 0;
	private OnChangedListener listener = null;

	public NumberPicker(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		text = (EditText) findViewById(R.id.timepicker_input);
		findViewById(R.id.increment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeCurrent(current + 1);
			}
		});
		findViewById(R.id.decrement).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeCurrent(current - 1);
			}
		});
		text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				try {
					// A number outside the range is clamped, and updateView then rewrites the
					// field; with range 1 to 10, typing 0 leaves the field showing 1.
					changeCurrent(Integer.parseInt(s.toString()));
				} catch (NumberFormatException e) {
					// not a number yet: keep the current value
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		updateView();
	}

	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		// Re-clamps the held value to the new bounds without notifying; if start is above end, the
		// max taken last makes start win.
		setCurrent(current);
	}

	/**
	 * Sets the value without telling the listener.
	 */
	public void setCurrent(int current) {
		// Example with range 1 to 10: 15 gives min(10, 15) = 10, then max(1, 10) = 10; -3 gives
		// max(1, -3) = 1.
		this.current = Math.max(start, Math.min(end, current));
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		this.listener = listener;
	}

	private void changeCurrent(int value) {
		int old = current;
		setCurrent(value);
		// The comparison uses the clamped value, so a press at a bound or retyping the same number
		// fires nothing.
		if (old != current && listener != null) {
			listener.onChanged(this, old, current);
		}
	}

	private void updateView() {
		String value = String.valueOf(current);
		// Skipping equal text keeps setText from firing afterTextChanged again for a value already
		// held.
		if (!value.equals(text.getText().toString())) {
			text.setText(value);
		}
	}
}
