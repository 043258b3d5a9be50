/*
 * A restartable one-shot timer. `freshen` starts a daemon runner thread if none exists and sets
 * its delay. A `freshen` during the wait cancels that wait and starts a new one. When a delay runs
 * out undisturbed, `fire` calls the listener and clears `runner`, so the thread ends and the next
 * `freshen` starts a fresh one. `abort` clears `runner` and wakes the thread so it does not fire.
 */
package com.belsalin.home;

public class Elapser {
  /**
   * Volatile so the runner thread sees `abort` and `fire` clearing it without taking `Elapser`'s
   * lock.
   */
  volatile Runner runner = null;

  class Runner extends Thread {
    long remaining = 0;
    public Runner() {
      super("Elapser");
      setDaemon(true);
    }

    // Reads the volatile field without Elapser's lock: the runner calls this while holding its
    // own lock, and freshen takes the two locks in the other order.
    private boolean isEnabled() {
      return runner != null;
    }

    public void run() {
      while (isEnabled()) {
        boolean fire = false;
        synchronized (this) {
          try {
            // Zero means no pending delay; `freshen` sets one and notifies.
            while (remaining == 0) {
              wait(100);
            }
            if (remaining > 0 && isEnabled()) {
              long duration = remaining;
              // Cleared before waiting so a `freshen` during the wait shows up as non-zero, which
              // suppresses firing and restarts the wait. Example: `freshen(500)`, then
              // `freshen(500)` 200 ms later, fires about 700 ms after the first call.
              remaining = 0;
              wait(duration);
              if (remaining == 0 && isEnabled()) {
                fire = true;
              }
            }
          } catch (InterruptedException e) {
            // ignore, we'll just loop around
          }
        }
        // Called after the runner lock is released, because `fire` takes the `Elapser` lock and
        // `freshen` takes `Elapser` then runner.
        if (fire)
          Elapser.this.fire();
      }
    }

    public synchronized long getRemaining() {
      return remaining;
    }

    public synchronized void setRemaining(long newTime) {
      remaining = newTime;
    }
  }

  public interface OnFireListener {
    void onFire();
  }

  OnFireListener onFireListener = null;

  /**
   * The listener runs on the runner thread while the `Elapser` lock is held.
   */
  private synchronized void fire() {
    if (onFireListener != null)
      onFireListener.onFire();
    runner = null;
  }

  public void freshen(long delayMs) {
    synchronized (this) {
      if (runner == null) {
        runner = new Runner();
        runner.start();
      }
      // Holding the runner's monitor is required for `notifyAll`; `setRemaining` re-enters it.
      synchronized (runner) {
        runner.setRemaining(delayMs);
        // Wake up the thread so it knows about the new remaining delay.
        runner.notifyAll();
      }
    }
  }

  public void abort() {
    synchronized (this) {
      if (runner != null) {
        Runner r = runner;
        // Cleared before notifying so the woken thread sees itself disabled and skips firing.
        runner = null;
        synchronized (r) {
          r.notifyAll();
        }
      }
    }
  }

  public synchronized OnFireListener getOnFireListener() {
    return onFireListener;
  }

  public synchronized void setOnFireListener(OnFireListener onFireListener) {
    this.onFireListener = onFireListener;
  }
}
