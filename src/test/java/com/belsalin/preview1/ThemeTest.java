/*
 * Tests saving the desktop as a named theme, either on the device or exported to the SD path, and
 * loading, listing and deleting themes through the open-theme screen. saveAs fills the save-as
 * dialog and presses a button. openThemes and longPress reach the theme list and a row's context
 * menu. Screens.returnTo hands a chosen theme back to the home activity. Each test checks the
 * outcome through files, toasts, the bundle name, the layout database and the centre desktop's
 * children.
 */
package com.belsalin.preview1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsalin.home.LayoutFileModel;
import com.belsalin.home.SaveAsDialog;
import com.belsalin.home.SectorLayout;
import com.belsalin.home.blocks.TextBlock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	/**
	 * The exported theme file is deleted after each test, so a file left by one test cannot
	 * satisfy the SD checks of another.
	 */
	private static final File SD_THEME = new File(LayoutFileModel.SDPATH, "exported.sly");
	private HomeActivity home;
	private SectorLayout center;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		home = Phone.startHome();
		center = (SectorLayout) home.findViewById(R.id.center);
		Screens.menu(home, HomeActivity.MENU_SETUP);
	}

	@After
	public void tearDown() {
		SD_THEME.delete();
	}

	private void saveAs(String name, String description, int saveto, int button) {
		Screens.menu(home, HomeActivity.MENU_SAVEAS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.codename)).setText(name);
		((EditText) dialog.findViewById(R.id.description)).setText(description);
		((Spinner) dialog.findViewById(R.id.saveto_spinner)).setSelection(saveto);
		// button is R.id.save or R.id.cancel.
		dialog.findViewById(button).performClick();
		Screens.idle();
	}

	private void saveAs(String name, String description, int saveto) {
		saveAs(name, description, saveto, R.id.save);
	}

	private Cursor savedThemes() {
		// Rows are read by column index through COL_NAME and COL_DESC.
		LayoutFileModel lama = new LayoutFileModel(home).open();
		return lama.getAllLayouts();
	}

	@Test
	public void saveAsWritesToTheDeviceOnceUnderANameOrExportsToSd() {
		String bundle = home.getBundleName();
		// Cancelling must save nothing: no toast, no Draft.sly file and no change to the bundle
		// name.
		saveAs("Draft", "", SaveAsDialog.SAVETO_DEVICE, R.id.cancel);
		assertFalse(ShadowToast.showedToast("Saved Draft"));
		assertFalse(new File(home.getFilesDir(), "Draft.sly").exists());
		assertEquals(bundle, home.getBundleName());

		saveAs("mine", "first", SaveAsDialog.SAVETO_DEVICE);
		assertTrue(ShadowToast.showedToast("Saved mine"));
		// Saving under a name already used must replace the row, so the loop finds exactly one
		// "mine" row, and it holds the second description.
		saveAs("mine", "second", SaveAsDialog.SAVETO_DEVICE);
		Cursor c = savedThemes();
		int rows = 0;
		while (c.moveToNext()) {
			assertFalse(c.getString(LayoutFileModel.COL_NAME).equals("Draft"));
			if (c.getString(LayoutFileModel.COL_NAME).equals("mine")) {
				rows++;
				assertEquals("second", c.getString(LayoutFileModel.COL_DESC));
			}
		}
		assertEquals(1, rows);
		assertTrue(new File(home.getFilesDir(), "mine.sly").exists());

		// SAVETO_SD writes name.sly under SDPATH, so the name "exported" gives SD_THEME.
		saveAs("exported", "", SaveAsDialog.SAVETO_SD);
		assertTrue(SD_THEME.exists());
	}

	/** Saves an empty desktop under the name, then adds a block and leaves edit mode. */
	private void saveEmptyThemeThenChangeTheDesktop(String name, int saveto) {
		// The theme is saved with no blocks, so a later load is expected to give zero children.
		// The Text block added afterwards shows that loading replaced the desktop.
		center.removeAllViews();
		saveAs(name, "", saveto);
		Screens.newBlock(home, "Text");
		Screens.menu(home, HomeActivity.MENU_SETUP);
	}

	private OpenLayoutActivity openThemes() {
		Screens.menu(home, HomeActivity.MENU_OPEN);
		return Screens.started(home, OpenLayoutActivity.class);
	}

	/** Long-presses a row and returns the context menu that comes up. */
	private static AlertDialog longPress(ListView list, String row) {
		// Builds the row views first, matches a row by the text of R.id.name, and returns the
		// context menu, which comes up as an AlertDialog.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (name.getText().toString().equals(row)) {
				list.showContextMenuForChild(list.getChildAt(i));
				Screens.idle();
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		throw new AssertionError("no row " + row);
	}

	@Test
	public void openListsBuiltinAndSavedThemesLoadsThemAndDeletesASavedOne() {
		saveEmptyThemeThenChangeTheDesktop("empty", SaveAsDialog.SAVETO_DEVICE);

		OpenLayoutActivity open = openThemes();
		// A builtin theme's menu has one entry, while a saved theme's menu has two (see below),
		// where entry 1 deletes.
		assertEquals(1, longPress(open.getListView(), "Builtin:help").getListView().getAdapter().getCount());
		// Entry 0 loads the theme, and returnTo delivers that choice to the home activity.
		shadowOf(longPress(open.getListView(), "empty")).clickOnItem(0);
		Screens.returnTo(home, open);
		assertEquals("empty", home.getBundleName());
		assertEquals(0, center.getChildCount());

		open = openThemes();
		shadowOf(longPress(open.getListView(), "Builtin:help")).clickOnItem(0);
		Screens.returnTo(home, open);
		assertEquals("help", home.getBundleName());
		// The help theme's first block is a TextBlock.
		assertTrue(center.getBlocks().get(0) instanceof TextBlock);

		open = openThemes();
		AlertDialog menu = longPress(open.getListView(), "empty");
		assertEquals(2, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		// After the delete only the builtin help theme remains, and the saved file is gone.
		assertEquals(1, open.getListView().getAdapter().getCount());
		assertFalse(new File(home.getFilesDir(), "empty.sly").exists());
	}

	@Test
	public void openFromSdImportsAnExportedTheme() {
		saveEmptyThemeThenChangeTheDesktop("exported", SaveAsDialog.SAVETO_SD);

		OpenLayoutActivity open = openThemes();
		// MENU_SD switches the list to theme files found on the SD path, listed by file name.
		shadowOf(open).clickMenuItem(OpenLayoutActivity.MENU_SD);
		ListView list = open.getListView();
		assertEquals("exported.sly", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		Screens.returnTo(home, open);
		assertEquals(0, center.getChildCount());
		assertEquals("exported", home.getBundleName());
	}
}
