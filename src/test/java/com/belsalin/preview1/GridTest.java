/*
 * Robolectric tests for the applications grid. Each starts editing through Screens, adds an
 * Applications block and compares the grid with ApplicationListManager's list. The last test shuts
 * down so that the list is written, starts again, removes an app, and then checks that a
 * separately read ApplicationListManager no longer holds it.
 */
package com.belsalin.preview1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.belsalin.home.Block;
import com.belsalin.home.SmartGridView;
import com.belsalin.home.res.ApplicationListManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class GridTest {
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		home = Screens.startEditing();
	}

	private static View item(SmartGridView grid, String title) {
		// Matches the exact visible title and returns the first match; no match fails the test.
		for (TextView v : Screens.findAll(grid, TextView.class))
			if (v.getText().toString().equals(title))
				return v;
		throw new AssertionError("no " + title);
	}

	@Test
	public void applicationGridShowsTheInstalledApplicationsAndLaunchesTheTappedOne() throws Exception {
		Block block = Screens.newBlock(home, "Applications");
		Screens.menu(home, HomeActivity.MENU_SETUP);
		int installed = HomeApplication.get(home).getAlm().getAppList().size();
		SmartGridView grid = Screens.grid(block, installed);
		assertEquals(installed, grid.getChildCount());
		View browser = item(grid, "Browser");
		// Touches the centre of the Browser item, then checks the package of the activity it
		// started.
		Screens.touch(grid, browser.getLeft() + browser.getWidth() / 2, browser.getTop() + browser.getHeight() / 2, ViewConfiguration.getTapTimeout() / 2);
		assertEquals("com.android.browser", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void hardRefreshFindsANewlyInstalledApplication() throws Exception {
		Block block = Screens.newBlock(home, "Applications");
		int installed = HomeApplication.get(home).getAlm().getAppList().size();
		// The package is added after the list was built, so only the refresh can bring it into the
		// grid.
		Phone.addApplication("com.example.notes", "Notes");
		Screens.back(home);
		Screens.menu(home, HomeActivity.MENU_REFRESH);
		SmartGridView grid = Screens.grid(block, installed + 1);
		item(grid, "Notes");
	}

	@Test
	public void anUninstalledApplicationIsLeftOutOfTheCachedList() throws Exception {
		// the first start's list is cached when the app stops, and the next start reads it
		HomeApplication.get(home).shutdown();
		HomeActivity second = Phone.startHome();
		ApplicationListManager alm = HomeApplication.get(second).getAlm();
		// The app leaves the package manager before the broadcast, so a rescan cannot find it
		// again.
		shadowOf(second.getPackageManager()).removeActivity(new ComponentName("com.android.calendar", "com.android.calendar.Main"));
		second.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.calendar")));
		Screens.idle();
		// Polls up to 100 times at 50 ms, about 5 s, for the removal to reach the live list.
		for (int i = 0; i < 100 && alm.getByTitle("Calendar") != null; i++)
			Thread.sleep(50);
		HomeApplication.get(second).shutdown();

		// A separate manager calling read() checks the stored list rather than the live one.
		ApplicationListManager cached = new ApplicationListManager(second);
		cached.read();
		assertNull(cached.getByTitle("Calendar"));
		assertNotNull(cached.getByTitle("Browser"));
	}
}
