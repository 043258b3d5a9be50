/*
 * Lets the user pick a saved layout and returns it to the caller as a result. Local layouts come
 * from a LayoutFileModel cursor and SD-card files from a list of names, and the sd flag decides
 * which adapter backs the list. Choosing an entry, by tap or context menu, finishes with an intent
 * holding either the row id or the SD file name. The cursor and model opened in onCreate stay open
 * until onDestroy, and deleting a layout closes the cursor and rebuilds both adapters.
 */
package com.belsalin.preview1;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.belsalin.home.LayoutFileModel;
import com.belsalin.home.Slog;

import java.io.IOException;

/*
 * Displays the list of layouts and allows the user to choose one. 			
*/
public class OpenLayoutActivity extends ListActivity {
	public static final String LAYOUT_ID="layout_id";
	public static final String LAYOUT_SDNAME="layout_id";
	public static final int MENU_SD=0;
	public static final int MENU_LOCAL=1;
	private SimpleCursorAdapter localListAdapter;
	private ArrayAdapter<String> sdListAdapter;
	private LayoutFileModel lama;
	private Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is shown through the application's exception dialog instead of
		// crashing the activity.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.openlayoutlist);
			setTitle("打开布局");
			lama = new LayoutFileModel(this);
			lama.open();
			// sd must be false before setupCursors, which picks the adapter from it.
			sd=false;
			setupCursors();
			this.registerForContextMenu(getListView());
		} catch (Throwable t) {
			HomeApplication.get(this).alertException(this,"打开布局时出错",t);
		}
	}
	public void setupCursors() {
		cursor = lama.getAllLayouts();
		// The wrapper shares the underlying cursor's position, so the type read here belongs to
		// the same row as the name. A built-in row named "x" shows as "Builtin:x".
		CursorWrapper cw=new CursorWrapper(cursor) {
			@Override
			public String getString(int columnIndex) {
				String result;
				if (columnIndex==LayoutFileModel.COL_NAME) {
					String filename = super.getString(columnIndex);
					int type = cursor.getInt(LayoutFileModel.COL_TYPE);
					if (type==LayoutFileModel.TYPE_BUILTIN) {
						result="Builtin:"+filename;
					} else {
						result=filename;
					}
				} else {
					result=super.getString(columnIndex);
				}
				return result;
			}
		}; 
		
		// The adapter reads through the wrapper, so the name column gets the Builtin prefix while
		// the description passes through unchanged.
		localListAdapter = new SimpleCursorAdapter(this, R.layout.row_layout, cw, new String[] {LayoutFileModel.KEY_FILENAME, LayoutFileModel.KEY_DESCRIPTION}, new int[] { R.id.name, R.id.description});	
		try {
			sdListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lama.listSDFiles(this));
		} catch (IOException e) {
			// no SD card available: fall back to local storage
			e.printStackTrace();
			sdListAdapter=null;
			sd=false;
		}
		if (sd) {
			this.setListAdapter(sdListAdapter);	
		} else {
			this.setListAdapter(localListAdapter);
		}
	}
	private static final int MENU_OPEN_ID=1;
	private static final int MENU_DELETE_ID=2;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aci;
		try {
			aci=(AdapterView.AdapterContextMenuInfo)menuInfo;
		} catch (ClassCastException e) {
			Slog.e("OpenLayoutActivity.onCreateContextMenu","bad menuInfo",e);
			return;
		}
		menu.add(0,MENU_OPEN_ID,0,"打开");
		if (!sd) {
			// The cursor is moved to the pressed row so its type column can be read. This is done
			// only for the local list, whose positions match cursor rows.
			cursor.moveToPosition(aci.position);
			int type=cursor.getInt(LayoutFileModel.COL_TYPE);
			// only layouts saved on the device can be deleted
			if (type==LayoutFileModel.TYPE_LOCALFILE) {
				menu.add(0,MENU_DELETE_ID,0,"删除");
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo aci;
		try {
			aci=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		} catch (ClassCastException e) {
			Slog.e("OpenLayoutActivity.onCreateContextMenu","bad menuInfo",e);
			return false;
		}
		
		// For the local list this is the database row id used to open or delete; deletion is
		// offered only while the SD list is not shown.
		long id=this.getListAdapter().getItemId(aci.position);
		boolean result;
		switch (item.getItemId()) {
		case MENU_OPEN_ID:
			open(aci.position,id);
			result=true;
			break;
		case MENU_DELETE_ID:
			lama.deleteLayout(id);
			// The old cursor is closed before setupCursors queries a fresh one and installs new
			// adapters.
			cursor.close();
			setupCursors();
			invalidate();
			result=true;
			break;
		default:
			result=false;
		}
		return result;
	}
	public void invalidate() {
		getListView().invalidate();
		getListView().requestLayout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
		lama.close();
	}
	@Override
	public void onListItemClick(ListView arg0, View arg1, final int position,final long id) {
		open(position,id);
	}
	/**
	 * On SD the extra holds the file name at that position; otherwise it holds the row id.
	 * RESULT_OK is set before finish() so the caller receives it.
	 */
	public void open(int position, long id) {
		Intent i=new Intent();
		if (sd) {
			i.putExtra(LAYOUT_SDNAME, sdListAdapter.getItem(position));	
		} else {
			i.putExtra(LAYOUT_ID, id);
		}
		setResult(RESULT_OK,i);
		finish();
	}
	boolean sd=false;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.clear();
		// The SD item appears only when listing SD files succeeded and the local list is shown,
		// and the local item appears only while on SD, so at most one switch item is offered.
		if (sdListAdapter != null && !sd) {
			menu.add(0, MENU_SD, 0, "SD卡");
		}
		if (sd) {
			menu.add(0, MENU_LOCAL, 0, "手机存储");
		}
		return result;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case MENU_SD:
			setSD();
			break;
		case MENU_LOCAL:
			setLocal();
			break;
		default:
			result = false;
		}
		return result;
	}
	
	/**
	 * Both adapters are kept, so switching back and forth only swaps them and does not query
	 * again.
	 */
	public void setSD() {
		sd=true;
		setListAdapter(sdListAdapter);
		invalidate();
	}
	public void setLocal() {
		sd=false;
		setListAdapter(localListAdapter);
		invalidate();
	}
}
