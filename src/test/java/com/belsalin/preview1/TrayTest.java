/*
 * Tests the tray's long-press menu, which adds three kinds of entries: a shortcut from another
 * application's shortcut maker, an application, and a springboard that shows and hides another
 * block. Each entry goes through its own chooser activity, started by Screens.started, and its
 * result is handed back with Screens.returnTo. The test then checks that the entries are saved
 * under default, that a tap on the springboard toggles the Color block, and that a second tray
 * shows the same three entries.
 */
package com.belsalin.preview1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.belsalin.home.Block;
import com.belsalin.home.SmartGridView;
import com.belsalin.home.blocks.TrayBlock;
import com.belsalin.home.drag.ApplicationAction;
import com.belsalin.home.drag.SpringboardAction;
import com.belsalin.home.res.TrayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class TrayTest {
	private HomeActivity home;

	/** Long-presses the empty part of the tray and picks an entry of the menu that comes up. */
	private void addToTray(TrayBlock tray, String entry) {
		// The touch is 30 px from the right edge at half height, a spot assumed to be empty. It is
		// held for twice the long-press timeout, so a long press fires.
		Screens.touch(tray, tray.getWidth() - 30, tray.getHeight() / 2, ViewConfiguration.getLongPressTimeout() * 2);
		ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
		ListAdapter items = menu.getListView().getAdapter();
		// Only MenuItem entries are compared by title, and every entry with a matching title is
		// clicked.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) instanceof MenuItem && ((MenuItem) items.getItem(i)).getTitle().toString().equals(entry))
				menu.performItemClick(i);
		Screens.idle();
	}

	@Test
	public void trayAddsAShortcutAnApplicationAndASpringboardThatShowsAndHidesItsBlock() throws Exception {
		home = Screens.startEditing();
		// Registers a shortcut maker that answers ACTION_CREATE_SHORTCUT with the default
		// category. Item 0 of the shortcut list is assumed to be this maker.
		ComponentName maker = new ComponentName("com.example.maker", "com.example.maker.Make");
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(maker);
		IntentFilter makes = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
		makes.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(maker, makes);

		Block board = Screens.newBlock(home, "Color");
		TrayBlock tray = Screens.newTrayAtTheBottom(home);
		// Edit mode is turned off before the tray is long-pressed.
		Screens.menu(home, HomeActivity.MENU_SETUP);

		// a shortcut maker that is cancelled hands the cancel back
		addToTray(tray, "Shortcut...");
		AddShortcutActivity shortcuts = Screens.started(home, AddShortcutActivity.class);
		shadowOf(shortcuts.getListView()).performItemClick(0);
		Intent make = shadowOf(shortcuts).getNextStartedActivityForResult().intent;
		// When the maker cancels, the chooser must pass RESULT_CANCELED on, and nothing is added
		// for it.
		shadowOf(shortcuts).receiveResult(make, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shortcuts).getResultCode());
		Screens.returnTo(home, shortcuts);

		addToTray(tray, "Shortcut...");
		shortcuts = Screens.started(home, AddShortcutActivity.class);
		shadowOf(shortcuts.getListView()).performItemClick(0);
		make = shadowOf(shortcuts).getNextStartedActivityForResult().intent;
		// The result a maker returns: the intent to launch, the name Made and a 16x16 icon.
		Intent shortcut = new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW).setClassName("com.example.maker", "com.example.maker.Show"))
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Made")
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		shadowOf(shortcuts).receiveResult(make, Activity.RESULT_OK, shortcut);
		Screens.returnTo(home, shortcuts);

		addToTray(tray, "Application...");
		AddApplicationShortcutActivity applications = Screens.started(home, AddApplicationShortcutActivity.class);
		// Browser is one of the applications installed by Phone.setUp.
		for (int i = 0; i < applications.getListView().getAdapter().getCount(); i++)
			if (((ApplicationAction) applications.getListView().getAdapter().getItem(i)).getTitle().equals("Browser"))
				shadowOf(applications.getListView()).performItemClick(i);
		Screens.returnTo(home, applications);

		addToTray(tray, "Springboard...");
		AddBlockShortcutActivity springboards = Screens.started(home, AddBlockShortcutActivity.class);
		// The springboard chooser lists exactly one block.
		assertEquals(1, springboards.getListView().getAdapter().getCount());
		shadowOf(springboards.getListView()).performItemClick(0);
		Screens.returnTo(home, springboards);

		assertEquals("Made", ((ApplicationAction) tray.getDraggables().get(0)).getTitle());
		assertEquals("Browser", ((ApplicationAction) tray.getDraggables().get(1)).getTitle());
		assertTrue(tray.getDraggables().get(2) instanceof SpringboardAction);
		// A fresh TrayManager reads three saved entries under default, so the additions were
		// written out and not only held in memory.
		assertEquals(3, new TrayManager(home).read("default").size());
		// The springboard's target block starts hidden.
		assertEquals(View.INVISIBLE, board.getVisibility());

		SmartGridView grid = Screens.grid(tray, 3);
		View spring = grid.getChildAt(2);
		// Centre of the third grid child, which is the springboard. Holding for half the tap
		// timeout makes the touch count as a tap.
		float x = spring.getLeft() + spring.getWidth() / 2, y = spring.getTop() + spring.getHeight() / 2;
		Screens.touch(grid, x, y, ViewConfiguration.getTapTimeout() / 2);
		assertEquals(View.VISIBLE, board.getVisibility());
		// A second tap hides the block again, so each tap toggles it.
		Screens.touch(grid, x, y, ViewConfiguration.getTapTimeout() / 2);
		assertEquals(View.INVISIBLE, board.getVisibility());

		Screens.menu(home, HomeActivity.MENU_SETUP);
		TrayBlock peer = (TrayBlock) Screens.newBlock(home, "Tray");
		// A new tray block shows the same three saved entries.
		assertEquals(3, peer.getDraggables().size());
	}
}
