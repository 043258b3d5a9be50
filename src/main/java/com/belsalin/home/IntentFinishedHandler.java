/*
 * Callback receiving an activity result's request code, result code and returned intent.
 */
package com.belsalin.home;

import android.content.Intent;

public interface IntentFinishedHandler {
  void onActivityResult(int requestCode, int resultCode, Intent data);
}
