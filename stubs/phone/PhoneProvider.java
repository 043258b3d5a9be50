/*
 * Every insert and query opens the writable database and creates the URI's table if it is missing,
 * so no table exists before its first use.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's calendar, call log, messages and contacts providers. Rows inserted
 * through the content resolver are kept in SQLite, one table for each authority and first path
 * segment, made with the columns the home screen's blocks read; a trailing /id asks for that row
 * alone.
 */
public class PhoneProvider extends ContentProvider {
	public static final String[] AUTHORITIES = { "calendar", "call_log", "sms", "contacts" };

	private static final Map<String, String> COLUMNS = new HashMap<String, String>();
	static {
		COLUMNS.put("calendar_events", ", title text, dtstart integer, dtend integer, allDay integer");
		COLUMNS.put("call_log_calls", ", number text, name text, type integer, new integer, date integer");
		COLUMNS.put("sms", ", address text, body text, person integer, type integer, date integer");
		COLUMNS.put("contacts_people", ", display_name text, type integer");
	}

	private SQLiteOpenHelper helper;

	/** Registers a provider for each of the phone's authorities. */
	public static void register() {
		for (String authority : AUTHORITIES) {
			ProviderInfo info = new ProviderInfo();
			info.authority = authority;
			Robolectric.buildContentProvider(PhoneProvider.class).create(info);
		}
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "phone.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		String table = path.isEmpty() ? uri.getAuthority() : uri.getAuthority() + "_" + path.get(0);
		return table.replaceAll("\\W", "_");
	}

	private SQLiteDatabase open(String table) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String columns = COLUMNS.containsKey(table) ? COLUMNS.get(table) : "";
		db.execSQL("create table if not exists " + table + " (_id integer primary key autoincrement" + columns + ")");
		return db;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		return Uri.withAppendedPath(uri, String.valueOf(open(table).insert(table, null, values)));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		List<String> path = uri.getPathSegments();
		if (path.size() > 1 && TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
			selection = selection == null ? "_id=?" : "(" + selection + ") and _id=?";
			List<String> args = new ArrayList<String>();
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
			args.add(uri.getLastPathSegment());
			selectionArgs = args.toArray(new String[args.size()]);
		}
		return open(table).query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Returns no MIME type for any URI, whereas the phone's own providers return a type for
		// their URIs.
		return null;
	}

	/**
	 * Deleting and updating change no rows and return 0, whereas the phone's own providers act on
	 * the matching rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
