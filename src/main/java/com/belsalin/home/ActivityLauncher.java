/*
 * Starts activities, optionally handing the result to an IntentFinishedHandler.
 */
package com.belsalin.home;

import android.content.Intent;

public interface ActivityLauncher {

  public void launch(Intent i);

  public void launch(Intent i, IntentFinishedHandler ifh);

}
