/*
 * Drives a long-press drag through MultiDesktopLayout with synthetic MotionEvents that share one
 * down time. An application picked from a grid is dropped into a tray at the bottom, then a second
 * pick held at the right edge must switch to the right desktop. The desktops' parent gets top
 * padding first, so that touch points pass through a layout offset from the window.
 */
package com.belsalin.preview1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belsalin.home.Block;
import com.belsalin.home.DesktopEnum;
import com.belsalin.home.MultiDesktopLayout;
import com.belsalin.home.SmartGridView;
import com.belsalin.home.Util;
import com.belsalin.home.blocks.TrayBlock;
import com.belsalin.home.drag.ApplicationAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DragTest {
	private MultiDesktopLayout desktops;
	private long down;

	private void send(int action, float x, float y) {
		// Every event carries the down time that pickUp set, as the events of a single gesture do.
		desktops.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Long-presses the first application of the grid, so that it is picked up. */
	private void pickUp(SmartGridView grid) {
		View item = grid.getChildAt(0);
		// Maps the item's centre through Util.toGlobal and Util.toLocal into the desktops' frame,
		// since the events are dispatched to desktops and not to the item.
		Point screen = Util.toGlobal(item, item.getWidth() / 2, item.getHeight() / 2, null);
		Point at = Util.toLocal(desktops, screen.x, screen.y, null);
		down = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, at.x, at.y);
		// Advancing the main looper by twice the long-press timeout lets the long press fire
		// before the move starts dragging.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		send(MotionEvent.ACTION_MOVE, at.x + 20, at.y);
	}

	@Test
	public void anApplicationDraggedFromTheGridDropsIntoTheTrayAndDwellingAtTheEdgeMovesOn() throws Exception {
		HomeActivity home = Screens.startEditing();
		desktops = (MultiDesktopLayout) home.findViewById(R.id.desktops);
		// a status bar above the home screen
		((View) desktops.getParent()).setPadding(0, 40, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Block apps = Screens.newBlock(home, "Applications");
		TrayBlock tray = Screens.newTrayAtTheBottom(home);
		Screens.menu(home, HomeActivity.MENU_SETUP);
		SmartGridView grid = Screens.grid(apps, HomeApplication.get(home).getAlm().getAppList().size());
		String first = ((ApplicationAction) grid.getAdapter().getItem(0)).getTitle();

		pickUp(grid);
		// Drops 40 px in from the tray's left and 20 px above its bottom, inside the tray.
		send(MotionEvent.ACTION_MOVE, tray.getLeft() + 40, tray.getBottom() - 20);
		send(MotionEvent.ACTION_UP, tray.getLeft() + 40, tray.getBottom() - 20);
		Screens.idle();
		assertEquals(1, tray.getDraggables().size());
		assertEquals(first, ((ApplicationAction) tray.getDraggables().get(0)).getTitle());

		pickUp(grid);
		send(MotionEvent.ACTION_MOVE, desktops.getWidth() - 5, 100);
		// A real sleep of EDGE_LINGER_MS plus 500 ms of margin gives the edge timer time to fire
		// before Screens.idle and the check.
		Thread.sleep(MultiDesktopLayout.EDGE_LINGER_MS + 500);
		Screens.idle();
		assertEquals(DesktopEnum.RIGHT, home.getDesktop());
		// Ends the drag so that no gesture is left open.
		send(MotionEvent.ACTION_UP, desktops.getWidth() - 5, 100);
	}
}
