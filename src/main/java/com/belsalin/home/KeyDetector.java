/*
 * Keeps the last ten key codes in a ring buffer. `kequals` checks whether the most recent keys
 * equal a given sequence, oldest first, and `hit` applies it to the fixed sequence.
 */
package com.belsalin.home;

public class KeyDetector {
  public static final int[] DEBUG_SEQUENCE = {46,33,52,32,52,52};

  private int[] keys = new int[10];
  private int p = 0;

  public void kput(int k) {
    keys[p] = k;
    p = (p+1)%keys.length;
  }

  public boolean kequals(int[] magic) {
    for (int i=0; i < magic.length; ++i) {
      // Adding `keys.length` keeps the index non-negative. Example: `p` 2, six-key sequence, `i` 0
      // gives (2-6+0+10)%10 = 6.
      int pos = (p-magic.length + i + keys.length)%keys.length;
      if (keys[pos] != magic[i])
        return false;
    }
    return true;
  }

  public boolean hit() {
    return kequals(DEBUG_SEQUENCE);
  }
}
