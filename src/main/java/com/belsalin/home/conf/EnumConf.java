/*
 * Generic setting that holds one constant of an enum type. The constructor caches the constants
 * and their toString names and starts with the first declared constant as the value. addVisual
 * builds a Spinner over the names that writes the chosen constant back and calls reconfigured().
 * read and write store the value as its toString string, so renaming a constant or overriding
 * toString makes stored data unreadable.
 */
package com.belsalin.home.conf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belsalin.home.ActivityLauncher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class EnumConf<T extends Enum<T>> extends ValuedConfigurable<T> {

	private final Class<T> enumClass;
	private T value = null;
	private final T [] values;
	private final String [] stringValues;
	
	public EnumConf(ConfigurableContainer block, String key, Class<T> enumClass) {
		super(block, key);
		this.enumClass = enumClass;
		this.values = enumClass.getEnumConstants();
		stringValues = new String[values.length];
		int i = 0;
		for (T v: values) {
			// Only the first constant becomes the default, because value is no longer null after
			// it; an enum with no constants leaves value null.
			if (value == null) value = v;
			stringValues[i++] = v.toString();
		}
	}

	@Override
	public void addVisual(ViewGroup target, ActivityLauncher launcher) {
		Spinner spinner = new Spinner(target.getContext());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(target.getContext(), android.R.layout.simple_spinner_dropdown_item, stringValues); 
		spinner.setAdapter(adapter); 
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3) {
				EnumConf.this.set(values[position]);
				reconfigured();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Looks up the index of the current value to preselect it; value must not be null here, or
		// equals() throws.
		int i = 0;
		for(T v: values) {
			if (value.equals(v)){
				spinner.setSelection(i);
				break;
			}
			i++;
		}
		target.addView(spinner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public T get() {
		return value;
	}
	
	@Override
	public void read(ObjectInputStream is) throws IOException, ClassNotFoundException {
		// The stored name is compared with toString of each constant; an unknown name throws
		// IOException and leaves the current value unchanged.
		String string = is.readObject().toString();
		for (T e: values) {
			if (e.toString().equals(string)) {
				set(e);
				return;
			}
		}
		throw new IOException("Enum value " + string + " not found");
	}


	@Override
	public void set(T value) {
		this.value = value;
	}

	@Override
	public void write(ObjectOutputStream os) throws IOException {
		os.writeObject(get().toString());
	}
}
