/*
 * Runs a BackgroundTask on its own thread and uses a counter, guarded by the array's monitor, to
 * check that a failing run is repeated once and then stops. The second test holds an Elapser's
 * monitor across its timer deadline to check that freshen does not deadlock; the 5 s timeouts
 * catch a hang.
 */
package com.belsalin.home;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;

/** The background task that scans the applications and the timer behind edge dwelling. */
public class BackgroundWorkTest {

	@Test(timeout = 5000)
	public void aFailedRunIsRetriedAtOnceInTheFailModeThenTheTaskPausesAgain() throws Exception {
		final int[] runs = { 0 };
		BackgroundTask task = new BackgroundTask() {
			@Override
			public void work() throws Exception {
				synchronized (runs) {
					runs[0]++;
					runs.notifyAll();
					// Only the first run throws; the count is raised and waiters are woken before
					// the throw.
					if (runs[0] == 1)
						throw new IOException("the first run fails");
				}
			}
		};
		// as the application list's loader is set up
		task.setFailMode(BackgroundTask.CycleMode.CONTINUOUS);
		task.setPaused(false);
		Thread thread = new Thread(task);
		// A daemon thread cannot keep the JVM alive if the task keeps running.
		thread.setDaemon(true);
		thread.start();
		synchronized (runs) {
			while (runs[0] < 2)
				runs.wait();
		}
		// The pause gives a third run time to happen if the task failed to pause after the
		// successful second run.
		Thread.sleep(300);
		assertEquals(2, runs[0]);
		task.setEnable(false);
	}

	@Test(timeout = 5000)
	public void freshenWhileTheTimerChecksWhetherItIsStillOnDoesNotHang() throws Exception {
		Elapser elapser = new Elapser();
		// Arms the timer for 100 ms; the test then holds the Elapser's monitor for 300 ms, past
		// the deadline, and calls freshen from inside it.
		elapser.freshen(100);
		Thread.sleep(30);
		synchronized (elapser) {
			// the timer's wait ends meanwhile, and it looks at whether it is still on
			Thread.sleep(300);
			elapser.freshen(100);
		}
	}
}
