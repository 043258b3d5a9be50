/*
 * Callback from a gradient slider with the view, its interpolated color and position from 0 to 1.
 */
package com.belsalin.home.pick;

import android.view.View;

public interface ColorSpanListener {
	public void onColorChanged(View v, int newColor, float position);
}
