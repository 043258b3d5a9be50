/*
 * A `View` that draws exactly as the base `View` does and carries three settings: a position-mode
 * flag and default background and foreground colours. They are only stored and returned; nothing
 * in the class reads them when drawing.
 */
package com.belsalin.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ContainerView extends View {
  private int w;
  private int h;
  private boolean positionMode = false;
  /**
   * Default background: alpha 192 of 255 over a dark blue-grey, so it is partly see-through.
   */
  private int defaultBackground = Color.argb(192, 64, 64, 128);
  /**
   * Default foreground is opaque white.
   */
  private int defaultForeground = Color.argb(255, 255, 255, 255);
  

  public ContainerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ContainerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ContainerView(Context context) {
    super(context);
  }

  public void draw(Canvas canvas) {
    super.draw(canvas);
  }

  /**
   * @return the positionMode
   */
  public boolean isPositionMode() {
    return positionMode;
  }

  /**
   * @param positionMode the positionMode to set
   */
  public void setPositionMode(boolean positionMode) {
    // Setters only store the value and do not call `invalidate`, so a caller wanting a visible
    // change must trigger the redraw itself.
    this.positionMode = positionMode;
  }

  /**
   * @return the defaultBackground
   */
  public int getDefaultBackground() {
    return defaultBackground;
  }

  /**
   * @param defaultBackground the defaultBackground to set
   */
  public void setDefaultBackground(int defaultBackground) {
    this.defaultBackground = defaultBackground;
  }

  /**
   * @return the defaultForeground
   */
  public int getDefaultForeground() {
    return defaultForeground;
  }

  /**
   * @param defaultForeground the defaultForeground to set
   */
  public void setDefaultForeground(int defaultForeground) {
    this.defaultForeground = defaultForeground;
  }

}
