/*
 * Base activity that registers itself as the application's active context and implements
 * ActivityLauncher. Each result from startActivityForResult is matched back, through its request
 * code, to the handler given at launch.
 */
package com.belsalin.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belsalin.preview1.HomeApplication;

import java.util.HashMap;
import java.util.Map;

public class BaseHomeActivity extends Activity implements ActivityLauncher {

  private int nextRequestCode;

  private final Map<Integer, IntentFinishedHandler> handlers;

  protected HomeApplication app;

  public BaseHomeActivity()
  {
    handlers = new HashMap<Integer, IntentFinishedHandler>();
    nextRequestCode = 0;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    app = HomeApplication.get(this);
    app.setActiveContext(this);
  }

  /**
   * {@inheritDoc}
   */
  public void launch(Intent i)
  {
    startActivity(i);
  }

  /**
   * {@inheritDoc}
   */
  public void launch(Intent i, IntentFinishedHandler ifh)
  {
    int requestCode;
    // Request codes count up from 0. The lock keeps the counter and the map consistent when
    // launches come from several threads.
    synchronized (this) {
      requestCode = nextRequestCode;
      nextRequestCode++;
      handlers.put(requestCode, ifh);
    }
    startActivityForResult(i, requestCode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    app.setActiveContext(this);
    IntentFinishedHandler ifh;
    synchronized (this) {
      // Removing the entry means each handler runs at most once, and results with unknown codes
      // are ignored.
      ifh = handlers.remove(requestCode);
    }
    if (ifh != null)
      ifh.onActivityResult(requestCode, resultCode, data);
  }

}
