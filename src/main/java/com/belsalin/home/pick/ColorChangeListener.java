/*
 * Callback that receives the picked color as one packed ARGB int.
 */
package com.belsalin.home.pick;

public interface ColorChangeListener {
	public void onColorChanged(int newColor);
}
