/*
 * Keeps a catalogue of layout files in a SQLite table. Each row holds a name without extension, a
 * type (private local file or bundled asset) and a description. `open` must run before any table
 * method, and `close` drops the handle. `openRead` and `openWrite` look up a row and open an
 * object stream on the storage its type selects, handing the stream to the caller to close.
 * Separate helpers open a fixed-name active-bundle file and files in an external directory.
 */
package com.belsalin.home;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsalin.preview1.HomeApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class LayoutFileModel {
	public static final int VERSION_MAGIC = 0xca11;

	public static final String ASSET_DIR = "layouts/";
	public static final String ASSET_DIR_NAME = "layouts";
	public static final String LK = "LFM";
	public static final String LOCAL_DIR = "";
	
	public static final String ACTIVE_BUNDLE_NAME = "activebundle.sly";

	/**
	 * Stored in the `filetype` column; `openRead` and `openWrite` dispatch on these two values.
	 */
	public static final int TYPE_LOCALFILE = 1;
	public static final int TYPE_BUILTIN = 2;

	public static final String EXTENSION = ".sly";

	public static final String SDPATH = "/sdcard/belsalin/";
	
	public static final int CONTENT_SINGLE = 0;
	public static final int CONTENT_BUNDLE = 1;

	/**
	 * `helper` is created by the constructor; `db` is null until `open` and again after `close`.
	 */
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	/**
	 * `filename` has no unique constraint, so `loadAssets` checks `exists` before inserting.
	 */
	private static final String DATABASE_CREATE =
			"create table LAYOUTS(_id integer primary key autoincrement, "
					+ "filetype integer, description text, filename text not null);";

	private static final String DATABASE_NAME = "BELSALIN";
	private static final String DATABASE_TABLE = "LAYOUTS";
	private static final int DATABASE_VERSION = 1;

	public static final String KEY_ROWID = "_id";
	public static final String KEY_FILETYPE = "filetype";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_FILENAME = "filename";

	/**
	 * Match the column order requested by `getAllLayouts` and `get(long)`: id, type, name,
	 * description. `get(String,int)` returns only the id column.
	 */
	public static int COL_ID = 0;
	public static int COL_TYPE = 1;
	public static int COL_NAME = 2;
	public static int COL_DESC = 3;

	private Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Slog.w("DatabaseHelper.onUpgrade",
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			// Every row, including local layouts, is lost on a version change.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	public LayoutFileModel(Context ctx) {
		context = ctx;
		helper = new DatabaseHelper(context);
	}

	/**
	 * Reopening first closes the previous handle, so at most one is held.
	 */
	public LayoutFileModel open() throws SQLException {
		if (db != null && db.isOpen()) {
			Slog.d(LK, "Closing already open database");
			db.close();
		}
		Slog.d(LK, "open");
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (db != null) {
			db.close();
			Slog.d(LK, "close");
		}
		db = null;
	}

	public long newLayout(String filename, int type, String description) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FILENAME, filename);
		initialValues.put(KEY_FILETYPE, type);
		initialValues.put(KEY_DESCRIPTION, description);
		// Returns the new row id, or -1 if the insert fails.
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public void updateLayoutDescription(long id, String description) {
		ContentValues args = new ContentValues();
		args.put(KEY_DESCRIPTION, description);
		db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + id, null);
	}

	/**
	 * Drops a layout that is "stored" in our database. This does NOT attempt to
	 * delete a file -- it just forgets about a layout in this case. For
	 * deleting an actual layout, see deleteLayout. For not dropping a layout,
	 * but only deleting the file, see deleteFile
	 * 
	 * @param filename
	 * @param filetype
	 */
	public boolean deleteLayout(String filename, int filetype) {
		// Removes every matching row, so duplicates all go; returns true if any row was removed.
		int delCount = db.delete(DATABASE_TABLE, KEY_FILENAME + "=? and "
				+ KEY_FILETYPE + "=?", new String[] { filename, "" + filetype });
		if (delCount > 0)
			return true;
		return false;
	}

	/**
	 * Drops a layout from our database, and deletes the actual stored file.
	 * DANGEROUS.
	 * 
	 * @param rowId
	 */
	public boolean deleteLayout(long rowId) {
		// The file goes before the row. For a built-in row this only targets a private file of
		// that name, and the asset is untouched.
		Cursor cursor = get(rowId);
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		}
		cursor.moveToPosition(0);
		String filename = cursor.getString(COL_NAME);
		deleteFile(context,filename);
		cursor.close();
		int delCount = db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null);
		if (delCount > 0)
			return true;
		return false;
	}

	public Cursor getAllLayouts() {
		return db.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_FILETYPE,
				KEY_FILENAME, KEY_DESCRIPTION }, null, null, null, null,
				KEY_FILETYPE + "," + KEY_FILENAME);
	}

	public Cursor get(long rowId) {
		// only needs to return one row, but we'll return a cursor anyway, caller
		// should close it
		Cursor mCursor = db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,KEY_FILETYPE,KEY_FILENAME,KEY_DESCRIPTION }, KEY_ROWID + "=?",
				new String[] { ""+rowId}, null, null, null);
		// Left on the first row if there is one; an empty cursor is returned as is, so callers
		// check the count.
		if (mCursor.getCount() > 0)
			mCursor.moveToPosition(0);
		return mCursor;
	}

	public Cursor get(String filename, int type) {
		// only needs to return one row, but we'll return a cursor anyway, caller
		// should close it
		Cursor mCursor = db.query(DATABASE_TABLE, new String[] { KEY_ROWID },
				KEY_FILENAME + "=? and " + KEY_FILETYPE + "=?", new String[] {
						filename, ""+type }, null, null, null);
		if (mCursor.getCount() > 0)
			mCursor.moveToPosition(0);
		return mCursor;
	}

	public boolean exists(String filename, int type) {
		Cursor c = get(filename,type);
		try {
			return (c.getCount() > 0);
		} finally {
			c.close();
		}
	}
	
	/**
	 * If name ends in .sly, chop it and return the rest, else just return name
	 */
	public static String unsly(String name) {
		// Example: "home.sly" gives "home", and "home" is returned unchanged.
		if (name.endsWith(EXTENSION))
			return name.substring(0,name.length() - EXTENSION.length());
		return name;
	}
	
	/**
	 * Gets the filename we use: the given name, ending in .sly.
	 */
	public static String getUseName(String name) {
		// Appends the extension at most once: "home" becomes "home.sly" on the second pass.
		while (true) {
			if (name.endsWith(EXTENSION))
				return name;
			name = name+EXTENSION;
		}
	}

	public void loadAssets(Context context) throws IOException {
		// All built-in rows are dropped first so the catalogue mirrors the current assets. Names
		// are stored without extension, and `exists` keeps "a" and "a.sly" from becoming two rows.
		final String[] layouts = context.getResources().getAssets().list(ASSET_DIR_NAME);
		db.delete(DATABASE_TABLE, KEY_FILETYPE + "=?", new String[] { TYPE_BUILTIN+"" });
		for (String name : layouts) {
			name = unsly(name);
			Slog.d("LayoutManager.loadAssets","Adding:" + name);
			if (!exists(name, TYPE_BUILTIN)) {
				// The description comes from a string resource named "desc_" plus the name; a
				// missing resource gives id 0 and an empty description.
				int nid = context.getResources().getIdentifier("desc_" + name, "string", HomeApplication.PACKAGE);
				String description = "";
				if (nid != 0)
					description = context.getResources().getString(nid);
				newLayout(name, TYPE_BUILTIN, description);
			}
		}
	}

	/**
	 * Deletes the *file*, does NOT drop the database layout.
	 * @param context
	 * @param filename
	 */
	public void deleteFile(Context context, String filename) {
		context.deleteFile(getUseName(filename));
	}
	
	public ObjectInputStream openRead(Context context, long rowId) throws IOException {
		// The row must exist. The cursor is closed in the finally block, while the returned stream
		// belongs to the caller.
		Cursor cursor = get(rowId);
		try {
			cursor.moveToPosition(0);
			final int type = cursor.getInt(COL_TYPE);
			String name = getUseName(cursor.getString(COL_NAME));
			InputStream input = null;
			switch (type) {
			case TYPE_LOCALFILE:
				input = context.openFileInput(LOCAL_DIR+name);
				Slog.d("LayoutFileModel.openRead","open " + name);
				break;
			case TYPE_BUILTIN:
				AssetManager assets = context.getResources().getAssets();
				Slog.d("LayoutFileModel.openRead","open " + ASSET_DIR_NAME+"/"+name);
				input = assets.open(ASSET_DIR + name);
				break;
			}
			// Building the object stream reads its header, so on failure the underlying input is
			// closed before the exception is rethrown.
			try {
				return new ObjectInputStream(input);
			} catch (IOException e) {
				input.close();
				throw e;
			}
		} finally {
			cursor.close();
		}
	}

	public ObjectOutputStream openWrite(Context context, long rowId) throws IOException {
		Cursor cursor = get(rowId);
		try {
			cursor.moveToPosition(0);
			final int type = cursor.getInt(COL_TYPE);
			switch (type) {
			// Assets are read-only, so built-in rows and unknown types give null rather than a
			// stream.
			case TYPE_BUILTIN:
				return null;
			case TYPE_LOCALFILE:
				String name = getUseName(cursor.getString(COL_NAME));
				// Private mode replaces any existing file of that name.
				FileOutputStream fos = context.openFileOutput(name,Context.MODE_PRIVATE);
				Slog.d("LayoutFileModel.openWrite","open " + name);
				return new ObjectOutputStream(fos);
			}
		} finally {
			cursor.close();
		}
		return null;
	}
	
	public ObjectOutputStream openActiveBundleWrite(Context context) throws IOException {
		// One fixed file in private storage, overwritten by every write.
		FileOutputStream fos = context.openFileOutput(ACTIVE_BUNDLE_NAME,Context.MODE_PRIVATE);
		Slog.d("LayoutFileModel.openActiveBundleWrite","open " + ACTIVE_BUNDLE_NAME);
		return new ObjectOutputStream(fos);
	}
	public ObjectInputStream openActiveBundleRead(Context context) throws IOException {
		FileInputStream fis = context.openFileInput(ACTIVE_BUNDLE_NAME);
		Slog.d("LayoutFileModel.openActiveBuildRead","open " + ACTIVE_BUNDLE_NAME);
		try {
			return new ObjectInputStream(fis);
		} catch (IOException e) {
			fis.close();
			throw e;
		}
	}

	/**
	 * Creates the directory when missing and throws when it can neither be found nor made. The
	 * returned path has no trailing separator, so callers add "/".
	 */
	public String getSDBase() throws IOException {
		final String path;
		File dir = new File(SDPATH);
		if (dir.exists()) {
			path = dir.toString();
		} else {
			if (dir.mkdirs()) {
				path = dir.toString();
			} else {
				throw new IOException("SD not available");
			}
		}
		return path;
	}
	
	/**
	 * Any throwable counts as unavailable; as a side effect the directory may be created.
	 */
	public boolean isSDAvailable() {
		boolean available = false;
		try {
			getSDBase();
			available = true;
		} catch (Throwable t) {				
		}
		return available;
	}

	public ObjectOutputStream openSDWrite(Context context, String name) throws IOException {
		final String path = getSDBase() + "/"+getUseName(name);
		final FileOutputStream fos = new FileOutputStream(path);
		return new ObjectOutputStream(fos);
	}

	public ObjectInputStream openSDRead(Context context, String name) throws IOException {
		final String path = getSDBase() + "/"+getUseName(name);
		FileInputStream fis = new FileInputStream(path);
		try {
			// Unlike the other read methods, wraps the file in `FilteredObjectInputStream`.
			return new FilteredObjectInputStream(fis);
		} catch (IOException e) {
			fis.close();
			throw e;
		}
	}

	public List<String> listSDFiles(Context context) throws IOException {
		final String path = getSDBase();
		File dir = new File(path);
		// A null listing is treated as an empty directory; returned names keep their extension.
		final String[] files = dir.list();
		final List<String> matched = new ArrayList<String>();
		if (files != null) {
			for (String file: files) {
				if (file.endsWith(EXTENSION))
					matched.add(file);
			}
		}
		return matched;
	}

	/**
	 * Inner, non-static class, so creating one needs a `LayoutFileModel` instance.
	 */
	public class StoredLayout {
		public long _id;
		public String filename;
	}
}
