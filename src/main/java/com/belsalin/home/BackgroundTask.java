/*
 * Runs a loop of work() calls on whatever thread executes run(), waiting between cycles as the
 * cycle mode chooses. PAUSE waits until paused is cleared. SCHEDULED waits until interval ms after
 * the last successful run. CONTINUOUS does not wait, and END stops the loop. setEnable and
 * setPaused are synchronized and call notifyAll, which wakes the waits in pause and
 * pauseScheduled. Clearing enable ends the loop at its next check.
 */
package com.belsalin.home;

public abstract class BackgroundTask implements Runnable {

  private boolean enable;

  private boolean paused;

  private CycleMode cycleMode;

  private CycleMode failMode;

  private long lastRun;

  private long interval;

  private OnFinishedListener onFinishedListener;

  public BackgroundTask()
  {
    enable = true;
    paused = false;
    cycleMode = CycleMode.PAUSE;
    failMode = CycleMode.PAUSE;
    lastRun = 0L;
    interval = 1000L;
    onFinishedListener = null;
  }

  public synchronized boolean isPaused()
  {
    return paused;
  }
  public synchronized void setPaused(boolean paused)
  {
    this.paused = paused;
    notifyAll();
  }
  public synchronized boolean isEnable()
  {
    return enable;
  }
  public synchronized void setEnable(boolean enable)
  {
    this.enable = enable;
    notifyAll();
  }
  public synchronized CycleMode getCycleMode()
  {
    return cycleMode;
  }
  public synchronized void setCycleMode(CycleMode cycleMode)
  {
    this.cycleMode = cycleMode;
  }
  public synchronized CycleMode getFailMode()
  {
    return failMode;
  }
  public synchronized void setFailMode(CycleMode failMode)
  {
    this.failMode = failMode;
  }
  public synchronized long getInterval()
  {
    return interval;
  }
  public synchronized void setInterval(long interval)
  {
    this.interval = interval;
  }

  public void run()
  {
    CycleMode cm = getCycleMode();
    while (true) {
      if (!isEnable())
        break;
      switch (cm) {
      case PAUSE:
        pause();
        break;
      case SCHEDULED:
        pauseScheduled();
        break;
      case CONTINUOUS:
        // work again straight away, without waiting
        break;
      case END:
        return;
      }
      // the next cycle waits as the cycle mode says, or as the fail mode says after a failure
      cm = getCycleMode();
      if (isEnable()) {
        try {
          // Sets paused again before each work(), so the next PAUSE cycle blocks until someone
          // calls setPaused(false).
          setPaused(true);
          work();
          // Set only after a successful work(), so a failure does not move the schedule.
          lastRun = System.currentTimeMillis();
          finished();
        }
        catch (Throwable t) {
          t.printStackTrace();
          cm = failMode;

        }
      }

    }
  }

  public synchronized void pauseScheduled()
  {
    // Example: lastRun 10000, interval 1000 and now 10400 give a 600 ms wait. While lastRun is
    // still 0, the first run starts at once.
    long nextScheduled = lastRun + interval;
    long now = System.currentTimeMillis();
    while (now < nextScheduled && isEnable()) {
      long delay = nextScheduled - now;
      try {
        // wait releases the monitor, which lets setEnable and setPaused run and wake this loop
        // early; the loop then reads the clock again.
        wait(delay);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
      now = System.currentTimeMillis();
    }
  }

  public synchronized void pause()
  {
    while (isPaused() && isEnable()) {
      try {
        // Waits in one-second slices, so a change made without a notify is still seen within a
        // second.
        wait(1000);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public abstract void work() throws Exception;

  public void finished()
  {
    if (onFinishedListener != null)
      onFinishedListener.onFinished(this);
  }

  public static enum CycleMode {

    PAUSE,

    SCHEDULED,

    CONTINUOUS,

    END,

  }

  public static interface OnFinishedListener {

    public void onFinished(BackgroundTask task);

  }

}
