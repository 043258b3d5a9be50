/*
 * Tests the home screen's calendar, call-log, message and contact blocks, the remote resource
 * cacher and the debug content explorer, all against rows put in through the content resolver.
 * setUp gives each test an empty desktop in edit mode. A test inserts rows with insert, adds a
 * block by name through Screens.newBlock, and reads the block's rows back with list and text. tap
 * clicks a row and returns the intent the home activity started. The asserted counts and row order
 * follow from which rows each block leaves out and that newer rows come first.
 */
package com.belsalin.preview1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belsalin.home.Block;
import com.belsalin.home.KeyDetector;
import com.belsalin.home.blocks.CursorViewBlock;
import com.belsalin.home.conf.CallFilterConf;
import com.belsalin.home.res.RemoteResourceCacher;
import com.belsalin.home.test.TestRemoteCacher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PhoneDataTest {
	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), used to place rows before or after
	 * the current time.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		home = Screens.startEditing();
	}

	private long insert(String uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Long)
				values.put((String) pairs[i], (Long) pairs[i + 1]);
			else if (pairs[i + 1] instanceof Integer)
				values.put((String) pairs[i], (Integer) pairs[i + 1]);
			else
				values.put((String) pairs[i], (String) pairs[i + 1]);
		}
		return Long.parseLong(home.getContentResolver().insert(Uri.parse(uri), values).getLastPathSegment());
	}

	/** The block's list, filled in as the screen shows it. */
	private static ListView list(Block block) {
		// Runs queued main-looper work first, so the block has loaded its rows before its list is
		// searched.
		Screens.idle();
		ListView list = Screens.find(block, ListView.class);
		// Has the shadow build the adapter's row views, so getChildAt returns rows for text and
		// tap to read.
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * row is a child position among the built row views, and id is the view inside that row whose
	 * text is read.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/**
	 * Returns the next intent the home activity started after the click, or null if the click
	 * started nothing.
	 */
	private Intent tap(ListView list, int row) {
		shadowOf(list).performItemClick(row);
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void nextEventsListsComingEventsAndOpensThemOrTheCalendar() {
		long now = System.currentTimeMillis();
		// Past ended two hours ago, so the block must leave it out. Lunch starts in one hour and
		// ends in two.
		insert("content://calendar/events", "title", "Past", "dtstart", now - 3 * HOUR, "dtend", now - 2 * HOUR, "allDay", 0);
		long id = insert("content://calendar/events", "title", "Lunch", "dtstart", now + HOUR, "dtend", now + 2 * HOUR, "allDay", 0);
		// an all-day event whose day ends in three hours
		insert("content://calendar/events", "title", "Holiday", "dtstart", now + 3 * HOUR - CursorViewBlock.D24, "dtend", now + 3 * HOUR, "allDay", 1);
		ListView list = list(Screens.newBlock(home, "Next Events"));
		// Only Lunch and Holiday are counted. Lunch comes first, showing its start time, and the
		// all-day Holiday shows Today in place of a time.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Lunch", text(list, 0, R.id.what));
		assertEquals(CursorViewBlock.formatTimepoint(now + HOUR), text(list, 0, R.id.when));
		assertEquals("Today", text(list, 1, R.id.when));

		Intent view = tap(list, 0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://calendar/events/" + id, view.getDataString());
		// The view intent carries the event's begin and end times as long extras taken from
		// dtstart and dtend.
		assertEquals(now + HOUR, view.getLongExtra("beginTime", 0));
		assertEquals(now + 2 * HOUR, view.getLongExtra("endTime", 0));

		// Fires the long-click listener directly with the event id. A long press is expected to
		// start the calendar package rather than the single event.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, id);
		assertEquals("com.android.calendar", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void recentCallsListTheChosenCallsWithTheirMarksAndDialTheNumber() throws Exception {
		long now = System.currentTimeMillis();
		// Three calls of types 1, 2 and 3, newest last. Only the type 3 call from -1 has the new
		// flag set.
		insert("content://call_log/calls", "number", "555", "name", "Ann", "type", 1, "new", 0, "date", now - 3 * HOUR);
		insert("content://call_log/calls", "number", "666", "type", 2, "new", 0, "date", now - 2 * HOUR);
		insert("content://call_log/calls", "number", "-1", "type", 3, "new", 1, "date", now - HOUR);
		Block block = Screens.newBlock(home, "Recent Calls");
		ListView list = list(block);
		// Under the default filter the call to 666 (type 2) is hidden. The newest call shows as X
		// unknown in row 0, and Ann's call shows as < Ann in row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("X unknown", text(list, 0, R.id.what));
		assertEquals("< Ann", text(list, 1, R.id.what));

		// callFilter is a private field of the block, reached through reflection to switch it to
		// SHOW_ALL.
		Field filter = block.getClass().getDeclaredField("callFilter");
		filter.setAccessible(true);
		((CallFilterConf) filter.get(block)).set(CallFilterConf.CallFilterEnum.SHOW_ALL);
		// reconfigured makes the block query again with the new filter, so the list must be
		// fetched afresh.
		block.reconfigured();
		list = list(block);
		assertEquals("> 666", text(list, 1, R.id.what));
		assertEquals("tel:666", tap(list, 1).getDataString());
		// Row 2, Ann's call, also gives a dial intent.
		assertEquals(Intent.ACTION_DIAL, tap(list, 2).getAction());
	}

	@Test
	public void recentMessagesShowTheSendersNameAndReplyToTheTappedRowsSender() {
		long now = System.currentTimeMillis();
		// Ann's contact id goes into the first message's person column. The second message has
		// person 0, so it has no contact and shows its address.
		long ann = insert("content://contacts/people", "display_name", "Ann", "type", 2);
		insert("content://sms", "address", "+1 555 0100", "body", "hello", "person", ann, "type", 1, "date", now - 2 * HOUR);
		insert("content://sms", "address", "555 0200", "body", "hi there", "person", 0, "type", 1, "date", now - HOUR);
		ListView list = list(Screens.newBlock(home, "Recent Messages"));
		assertEquals(2, list.getAdapter().getCount());
		// The newer message is row 0. The sender column gets the contact name when there is one
		// and the raw address otherwise.
		assertEquals("< 555 0200", text(list, 0, R.id.sender));
		assertEquals("< Ann", text(list, 1, R.id.sender));
		assertEquals("hello", text(list, 1, R.id.preview));

		Intent reply = tap(list, 0);
		assertEquals(Intent.ACTION_SENDTO, reply.getAction());
		// The reply goes to the row's address, not the contact name, so Ann's row replies to +1
		// 555 0100.
		assertEquals("sms:555 0200", reply.getDataString());
		assertEquals("sms:+1 555 0100", tap(list, 1).getDataString());
	}

	@Test
	public void contactsListThePhoneContactsAndOpenTheTappedOne() {
		Block block = Screens.newBlock(home, "Contacts");
		// With no contacts yet the list is empty, and the block must be reconfigured to see the
		// rows inserted after it.
		assertEquals(0, list(block).getAdapter().getCount());
		insert("content://contacts/people", "display_name", "Zed", "type", 1);
		long bob = insert("content://contacts/people", "display_name", "Bob", "type", 3);
		insert("content://contacts/people", "display_name", "Fax", "type", 5);
		block.reconfigured();
		ListView list = list(block);
		// Of types 1, 3 and 5 only two are listed, so Fax (type 5) is left out. Bob sorts before
		// Zed and is row 0.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bob", text(list, 0, R.id.who));
		Intent open = tap(list, 0);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://contacts/people/" + bob, open.getDataString());
	}

	@Test
	public void cacherCheckAcceptsAResourceReadBackFromTheCacheFile() {
		RemoteResourceCacher cacher = HomeApplication.get(home).getCacher();
		TestRemoteCacher check = new TestRemoteCacher(cacher);
		// getResource on the application's cacher writes the resource to its cache file.
		cacher.getResource("test://resource/1", check.new TestLoader());
		// a cacher that has not loaded it yet reads it back from the file
		new RemoteResourceCacher(home).requestResource("test://resource/1", check.new TestLoader(), check.new ValidateLoaded());
	}

	@Test
	public void debugKeysOpenTheExplorerWhichListsColumnsFiresIntentsAndClearsCaches() throws Exception {
		// The body is 22 characters long. The explorer is expected to cut it to its first seven
		// characters plus "...", which gives "a body ...".
		insert("content://sms", "address", "555", "body", "a body longer than ten", "date", 5L);
		// Typing the debug key sequence in edit mode turns debug on, which adds the explorer to
		// the menu. Typing it again after opening the explorer turns debug off.
		Screens.menu(home, HomeActivity.MENU_SETUP);
		for (int key : KeyDetector.DEBUG_SEQUENCE)
			home.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		assertTrue(HomeApplication.isDebug());
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		assertEquals("调试控制台", menu.findItem(HomeActivity.MENU_EXPLORER).getTitle().toString());
		Screens.menu(home, HomeActivity.MENU_EXPLORER);
		for (int key : KeyDetector.DEBUG_SEQUENCE)
			home.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		assertFalse(HomeApplication.isDebug());

		ContentExplorerActivity explorer = Screens.started(home, ContentExplorerActivity.class);
		((EditText) explorer.findViewById(R.id.providerUri)).setText("content://sms");
		explorer.findViewById(R.id.listButton).performClick();
		TableLayout table = (TableLayout) explorer.findViewById(R.id.table);
		// The explorer shows one table row per column of the sms table: _id, address, body,
		// person, type and date. That makes six rows, with body at index 2.
		assertEquals(6, table.getChildCount());
		TableRow body = (TableRow) table.getChildAt(2);
		assertEquals("body", ((TextView) body.getChildAt(0)).getText().toString());
		assertEquals("a body ...", ((TextView) body.getChildAt(1)).getText().toString());

		((EditText) explorer.findViewById(R.id.actionText)).setText(Intent.ACTION_DIAL);
		((EditText) explorer.findViewById(R.id.providerUri)).setText("tel:555");
		// The activate button fires an intent built from the action field and the URI field.
		explorer.findViewById(R.id.activateButton).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(explorer).getNextStartedActivity().getAction());

		shadowOf(explorer).clickMenuItem(ContentExplorerActivity.MENU_TEST_CACHER);
		// The cacher test is expected to leave no file starting with "test" in the files
		// directory.
		assertEquals(0, explorer.getFilesDir().list((dir, name) -> name.startsWith("test")).length);
		File cache = new File(explorer.getFilesDir(), "stale.cache");
		cache.createNewFile();
		// A cache file made by the test must be removed by the clear-cache menu item.
		shadowOf(explorer).clickMenuItem(ContentExplorerActivity.MENU_CLEAR_CACHE);
		assertFalse(cache.exists());
	}
}
