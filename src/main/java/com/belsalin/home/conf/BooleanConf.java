/*
 * A true/false setting shown as a checkbox and stored as a single boolean in the stream. Ticking
 * the box updates the value at once and calls this setting's reconfigured, so the change applies
 * without waiting for a close button.
 */
package com.belsalin.home.conf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.belsalin.home.ActivityLauncher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BooleanConf extends ValuedConfigurable<Boolean> {
	private Boolean value = false;

	public BooleanConf(ConfigurableContainer container, String key) {
		super(container, key);
	}

	public Boolean get() {
		return value;
	}

	@Override
	public void set(Boolean value) {
		this.value = value;
	}

	@Override
	public void addVisual(ViewGroup target, ActivityLauncher launcher) {
		CheckBox cb = new CheckBox(getContext());
		cb.setChecked(value);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listener writes the field directly rather than through set, so an override
				// of set is not called from here.
				value = isChecked;
				reconfigured();
			}
		});
		target.addView(cb, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void read(ObjectInputStream is) throws IOException, ClassNotFoundException {
		value = is.readBoolean();
	}

	@Override
	public void write(ObjectOutputStream os) throws IOException {
		os.writeBoolean(value);
	}
}
