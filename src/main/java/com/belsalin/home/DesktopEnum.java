/*
 * Ten desktop positions: a plus-shaped grid of centre and four neighbours, once per orientation.
 * The static block wires the neighbour links within each grid and pairs every portrait position
 * with its landscape twin. `get` uses that pairing to translate a position into a given
 * orientation.
 */
package com.belsalin.home;

import android.content.res.Configuration;

public enum DesktopEnum {
  /**
   * `x` and `y` are offsets from the centre: negative `x` is left and negative `y` is up.
   */
  UP(0,-1),
  DOWN(0,+1),
  LEFT(-1,0),
  RIGHT(+1,0),
  CENTER(0,0),
  UP_L(0,-1),
  DOWN_L(0,+1),
  LEFT_L(-1,0),
  RIGHT_L(+1,0),
  CENTER_L(0,0);

  /**
   * Links stay null where no desktop lies that way. For example, `UP.up` and `UP.left` are both
   * null.
   */
  public DesktopEnum up = null;
  public DesktopEnum down = null;
  public DesktopEnum left = null;
  public DesktopEnum right = null;
  public DesktopEnum reorient = null;
  public final int x;
  public final int y;
  /**
   * Set only by `link`: portrait for unsuffixed constants, landscape for the `_L` ones.
   */
  public int orientation;

  DesktopEnum(int x, int y) {
    this.x = x;
    this.y = y;
  }

  private static void link(DesktopEnum d1, DesktopEnum d2) {
    d1.reorient = d2;
    d2.reorient = d1;
    d1.orientation = Configuration.ORIENTATION_PORTRAIT;
    d2.orientation = Configuration.ORIENTATION_LANDSCAPE;
  }

  static {
    UP.down = CENTER;
    DOWN.up = CENTER;
    LEFT.right = CENTER;
    RIGHT.left = CENTER;

    CENTER.up = UP;
    CENTER.down = DOWN;
    CENTER.left = LEFT;
    CENTER.right = RIGHT;

    UP_L.down = CENTER_L;
    DOWN_L.up = CENTER_L;
    LEFT_L.right = CENTER_L;
    RIGHT_L.left = CENTER_L;

    CENTER_L.up = UP_L;
    CENTER_L.down = DOWN_L;
    CENTER_L.left = LEFT_L;
    CENTER_L.right = RIGHT_L;

    link(UP, UP_L);
    link(DOWN, DOWN_L);
    link(LEFT, LEFT_L);
    link(RIGHT, RIGHT_L);
    link(CENTER, CENTER_L);
  }

  /**
   * For example, `LEFT.get(ORIENTATION_LANDSCAPE)` returns `LEFT_L`. Any value other than this
   * constant's own orientation yields the paired constant.
   */
  public DesktopEnum get(int orientation) {
    return (this.orientation == orientation) ? this : reorient;
  }
}
