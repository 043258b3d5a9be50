/*
 * Drives Robolectric screens the way a user would. View lookups walk the view tree, and activities
 * that the code under test asks for are started by hand. Results go back through returnTo, and
 * most actions end with idle so that work posted to the main looper has run before a test looks.
 * newBlock chains these steps: the menu opens the chooser, started builds it, a list click picks a
 * type, and returnTo hands the pick back to the home activity.
 */
package com.belsalin.preview1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.SectorLayout;
import com.belsalin.home.SmartGridView;
import com.belsalin.home.blocks.TrayBlock;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import phone.Phone;

/** What a user's eyes and fingers do on the screens under test. */
final class Screens {

	/**
	 * Searches depth first, testing a view before its children. The root itself is included when
	 * it matches.
	 */
	static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/**
	 * Returns the first match in that order, and throws IndexOutOfBoundsException when nothing
	 * matches.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		return findAll(root, type).get(0);
	}

	/**
	 * The text must match exactly. When no TextView shows it, an AssertionError is thrown instead
	 * of returning null.
	 */
	static TextView withText(View root, String text) {
		for (TextView v : findAll(root, TextView.class))
			if (text.equals(v.getText().toString()))
				return v;
		throw new AssertionError("no view shows " + text);
	}

	/** Presses the named button (配置, 复制 or 粘贴) beside a popup setting. */
	static void pressBeside(View root, String name, String button) {
		// Looks for the button only under the label's parent, so a button that shares that parent
		// with the label is found, not one beside another setting.
		withText((View) withText(root, name).getParent(), button).performClick();
	}

	/** Presses the configure button beside a popup setting and returns the dialog it opens. */
	static Dialog openPopup(View root, String name) {
		pressBeside(root, name, "配置");
		idle();
		// After idle the latest dialog is the one the button opened.
		return ShadowDialog.getLatestDialog();
	}

	/** Starts the home screen as the phone does, with an empty centre desktop in edit mode. */
	static HomeActivity startEditing() throws InterruptedException {
		// Applications and providers are installed before the activity starts, so the first load
		// of the application list finds them.
		Phone.setUp();
		HomeActivity home = Phone.startHome();
		// All blocks are removed before MENU_SETUP puts the desktop into edit mode. Sending
		// MENU_SETUP again takes it back out.
		home.getLayout().removeAllViews();
		menu(home, HomeActivity.MENU_SETUP);
		return home;
	}

	/** Adds a tray along the bottom two rows of the current desktop. */
	static TrayBlock newTrayAtTheBottom(HomeActivity home) {
		TrayBlock tray = (TrayBlock) newBlock(home, "Tray");
		SectorLayout.LayoutParams lp = (SectorLayout.LayoutParams) tray.getLayoutParams();
		// Rows 6 to 8 are the bottom two rows, as the method's comment says.
		lp.rowStart = 6;
		lp.rowEnd = 8;
		return tray;
	}

	/** Adds a block of the named type to the current desktop through the new-block screen. */
	static Block newBlock(HomeActivity home, String name) {
		menu(home, HomeActivity.MENU_NEW);
		NewBlockActivity chooser = started(home, NewBlockActivity.class);
		ListView list = chooser.getListView();
		// Every entry whose name equals name is clicked. The new block is taken to be the layout's
		// active child once the result is handed back.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((BlockType) list.getAdapter().getItem(i)).getName().equals(name)) {
				shadowOf(list).performItemClick(i);
			}
		}
		returnTo(home, chooser);
		return ((SectorLayout) home.getLayout()).getActiveChild();
	}

	/** Starts the activity that the given one asked for, as the phone would. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		// Takes the next started intent off the queue, so it can be checked only once. If no
		// activity was started, intent is null and the getComponent call fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + intent);
		// Builds the activity from the very intent that was sent, so extras the starter put in
		// reach it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished child's result back to the activity that started it. */
	static void returnTo(Activity from, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		// Hands back the child's own launch intent so the parent can match the request, together
		// with the result code and data the child set.
		shadowOf(from).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	/** Touches the view at (x, y), holds for the given time and lets go there. */
	static void touch(View view, float x, float y, long holdMillis) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves the main looper clock on by holdMillis between down and up. A hold longer than the
		// long-press timeout therefore lets a long press fire, and a short one counts as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Draws the grid block until its grid shows the given number of items. */
	static SmartGridView grid(View block, int items) throws InterruptedException {
		SmartGridView grid = find(block, SmartGridView.class);
		// Tries up to 100 times, 50 ms apart (about 5 seconds). Each round idles, draws and finds
		// the grid again, because the grid's children appear as it is drawn. The grid is returned
		// even if the count is never reached.
		for (int i = 0; i < 100 && grid.getChildCount() != items; i++) {
			Thread.sleep(50);
			idle();
			draw(block);
			grid = find(block, SmartGridView.class);
		}
		return grid;
	}

	static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int wallpaperColour(Context context) {
		// Reads the wallpaper's top-left pixel and casts the drawable, so the wallpaper must be a
		// BitmapDrawable.
		return ((BitmapDrawable) WallpaperManager.getInstance(context).getDrawable()).getBitmap().getPixel(0, 0);
	}

	static Bitmap draw(View view) {
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
