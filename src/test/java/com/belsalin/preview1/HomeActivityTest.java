/*
 * Robolectric tests of the home activity as a whole, each starting it through Phone.startHome
 * after Phone.setUp. They cover first-start theme loading, scrolls between desktops, preferences,
 * wallpaper drawing, moving and resizing a block in edit mode, and the intents some menu items
 * start. drag turns a list of coordinates into one DOWN, several MOVEs and one UP, finishScrolling
 * moves the clock so a desktop scroll is over before the next gesture, and several tests start a
 * second activity to check what the first one saved.
 */
package com.belsalin.preview1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belsalin.home.Block;
import com.belsalin.home.DesktopEnum;
import com.belsalin.home.LayoutFileModel;
import com.belsalin.home.MultiDesktopLayout;
import com.belsalin.home.SectorLayout;
import com.belsalin.home.blocks.TextBlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	private static SectorLayout center(HomeActivity home) {
		return (SectorLayout) home.findViewById(R.id.center);
	}

	@Test
	public void firstStartLoadsHelpThenLaterStartsRestoreTheActiveTheme() throws Exception {
		HomeActivity home = Phone.startHome();
		// The first start loads the built-in help theme and reports it with a toast.
		assertTrue(ShadowToast.showedToast("Loaded Initial Theme"));
		assertEquals("help", home.getBundleName());
		assertTrue(center(home).getBlocks().get(0) instanceof TextBlock);

		home.setBundleName("mine");
		center(home).removeAllViews();
		// Saves the emptied layout as the active theme under the name mine; the second start below
		// must restore it without the toast.
		home.saveActiveBundle();
		ShadowToast.reset();

		HomeActivity second = Phone.startHome();
		assertFalse(ShadowToast.showedToast("Loaded Initial Theme"));
		assertEquals("mine", second.getBundleName());
		assertEquals(0, center(second).getChildCount());
	}

	@Test
	public void aFirstStartWithoutTheBuiltInThemeSkipsLoadingIt() throws Exception {
		HomeActivity home = Phone.startHome();
		LayoutFileModel lama = new LayoutFileModel(home).open();
		// Removing the built-in help layout and the preference flag turns the next call into a
		// first start with nothing to load.
		lama.deleteLayout("help", LayoutFileModel.TYPE_BUILTIN);
		lama.close();
		home.getSharedPreferences(HomeActivity.PREF_NAME, Context.MODE_PRIVATE).edit().remove(HomeActivity.PREF_DEFAULT_LOADED).commit();
		ShadowToast.reset();

		home.loadDefaultIfNeeded();
		assertFalse(ShadowToast.showedToast("Loaded Initial Theme"));
	}

	private static void drag(View view, float... points) {
		// points holds x, y pairs: the first pair is the DOWN, the last the UP, and those between
		// are MOVEs, each stamped i * 5 ms after the start.
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
		int i = 2;
		// With 12 values the loop sends MOVEs for i = 2, 4, 6 and 8 and stops with i = 10, the
		// last pair, for the UP.
		for (; i < points.length - 2; i += 2)
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 5, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 5, MotionEvent.ACTION_UP, points[i], points[i + 1], 0));
		Screens.idle();
	}

	/** The phone draws frames until a desktop's scroll has ended. */
	private static void finishScrolling(MultiDesktopLayout desktops) {
		// The clock jumps 1 s ahead first, so the frames drawn find any scroll's time used up.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Screens.draw(desktops);
		Screens.draw(desktops);
	}

	@Test
	public void scrollsAndFlingsMoveBetweenDesktopsAndBackReturnsToTheCentre() throws Exception {
		HomeActivity home = Phone.startHome();
		MultiDesktopLayout desktops = (MultiDesktopLayout) home.findViewById(R.id.desktops);
		// Dragging from x = 300 to 100 along y = 200, a 200 px leftward sweep, must reach the
		// right desktop.
		drag(desktops, 300, 200, 250, 200, 200, 200, 150, 200, 100, 200, 100, 200);
		assertEquals(DesktopEnum.RIGHT, home.getDesktop());
		Screens.back(home);
		assertEquals(DesktopEnum.CENTER, home.getDesktop());

		finishScrolling(desktops);
		// A downward drag from y = 100 to 300 at x = 160 must reach the up desktop.
		drag(desktops, 160, 100, 160, 150, 160, 200, 160, 250, 160, 300);
		assertEquals(DesktopEnum.UP, home.getDesktop());
		Screens.back(home);

		Configuration turned = new Configuration(home.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A landscape configuration must make center_l the active layout.
		home.onConfigurationChanged(turned);
		assertSame(home.findViewById(R.id.center_l), home.getLayout());
	}

	@Test
	public void preferencesTurnEdgeArrowsOnAndTheWallpaperAcrossTheDesktopsOff() throws Exception {
		HomeActivity home = Phone.startHome();
		MultiDesktopLayout desktops = (MultiDesktopLayout) home.findViewById(R.id.desktops);
		Screens.draw(desktops);
		// Before the change, x = 5 at half height is not on an edge tab.
		assertFalse(desktops.inTab(5, desktops.getHeight() / 2));
		int wallpaper = Screens.wallpaperColour(home);
		// Pixel (300, 460) shows the wallpaper colour through the desktops.
		assertEquals(wallpaper, Screens.draw(desktops).getPixel(300, 460));

		Screens.menu(home, HomeActivity.MENU_PREFERENCES);
		PreferencesActivity preferences = Screens.started(home, PreferencesActivity.class);
		ListView list = preferences.getListView();
		// Clicks the first two preference rows; the checks after returning show an edge tab now
		// present and the wallpaper no longer drawn at that pixel.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		preferences.finish();
		Screens.returnTo(home, preferences);

		Bitmap screen = Screens.draw(desktops);
		assertTrue(desktops.inTab(5, desktops.getHeight() / 2));
		assertNotEquals(wallpaper, screen.getPixel(300, 460));

		// on the right desktop a touch on its left arrow goes to the desktops, not to a block
		desktops.switchDesktop(DesktopEnum.RIGHT);
		finishScrolling(desktops);
		long now = SystemClock.uptimeMillis();
		// A true return from onInterceptTouchEvent means the layout takes the gesture away from
		// its children.
		assertTrue(desktops.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, desktops.getHeight() / 2, 0)));
	}

	@Test
	public void wallpaperMenuOpensTheChooserAndAChangeIsDrawnAcrossTheDesktops() throws Exception {
		HomeActivity home = Phone.startHome();
		Screens.menu(home, HomeActivity.MENU_WALLPAPER);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the set-wallpaper request in its EXTRA_INTENT.
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		Bitmap red = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		WallpaperManager.getInstance(home).setBitmap(red);
		Screens.idle();
		MultiDesktopLayout desktops = (MultiDesktopLayout) home.findViewById(R.id.desktops);
		// The red wallpaper set after start must appear at the same pixel the preferences test
		// reads.
		assertEquals(Color.RED, Screens.draw(desktops).getPixel(300, 460));
	}

	@Test
	public void editModeMovesAndResizesABlockAndLeavingItSavesTheTheme() throws Exception {
		HomeActivity home = Phone.startHome();
		MultiDesktopLayout desktops = (MultiDesktopLayout) home.findViewById(R.id.desktops);
		Block help = center(home).getBlocks().get(0);
		Screens.menu(home, HomeActivity.MENU_SETUP);
		assertTrue(center(home).isEditLayoutMode());

		// Positions are given in units of one eighth of the center's width.
		float cell = center(home).getWidth() / 8f;
		drag(desktops, 3 * cell, 200, 3.5f * cell, 200, 4 * cell, 200);
		// A drag from 3 to 4 of those units, over the help block, makes it the active child.
		assertSame(help, center(home).getActiveChild());
		drag(desktops, 6.6f * cell, 180, 7.1f * cell, 180, 7.6f * cell, 180);
		SectorLayout.LayoutParams lp = (SectorLayout.LayoutParams) help.getLayoutParams();
		// A drag from 6.6 to 7.6 units then leaves the block spanning columns 1 to 8.
		assertEquals(1, lp.columnStart);
		assertEquals(8, lp.columnEnd);

		Screens.back(home);
		assertNull(center(home).getActiveChild());
		// The first back cleared the selection; this second back leaves edit mode, which saves the
		// layout.
		Screens.back(home);
		assertFalse(center(home).isEditLayoutMode());

		HomeActivity second = Phone.startHome();
		// A fresh start reads the saved layout back, so the new columns persist.
		lp = (SectorLayout.LayoutParams) center(second).getBlocks().get(0).getLayoutParams();
		assertEquals(1, lp.columnStart);
		assertEquals(8, lp.columnEnd);
	}

	@Test
	public void systemSettingsAndBugReportStartTheirScreens() throws Exception {
		HomeActivity home = Phone.startHome();
		Screens.menu(home, HomeActivity.MENU_SYSTEMSETTINGS);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		Screens.menu(home, HomeActivity.MENU_REPORTBUG);
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("bugs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Loading"));
	}
}
