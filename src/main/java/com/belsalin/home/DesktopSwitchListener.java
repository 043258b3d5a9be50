/*
 * Callback for requests to change desktop; `Direction` maps a move to the matching neighbour link
 * of a `DesktopEnum`.
 */
package com.belsalin.home;

public interface DesktopSwitchListener {
  enum Direction {
    LEFT {
      DesktopEnum apply(DesktopEnum d) {
        return d.left;
      }
    },RIGHT {
      DesktopEnum apply(DesktopEnum d) {
        return d.right;
      }
    },UP {
      DesktopEnum apply(DesktopEnum d) {
        return d.up;
      }
    },DOWN {
      DesktopEnum apply(DesktopEnum d) {
        return d.down;
      }
    };
    /**
     * Returns null when no desktop lies that way; for example, `LEFT.apply(DesktopEnum.LEFT)` is
     * null.
     */
    abstract DesktopEnum apply(DesktopEnum e);
  };

  void requestSwitch(DesktopEnum to);
}
