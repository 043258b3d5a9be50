/*
 * Debug screen with two actions driven by a URI the user types. list() queries that URI through
 * the ContentResolver and fills the table with one row per column, showing the column name and up
 * to two sample values. activate() builds an intent from the typed action and URI and hands it to
 * launch(). Both send any Throwable to showError, which replaces the table with the message. The
 * options menu adds two cache tools that call into the application's RemoteResourceCacher.
 */
package com.belsalin.preview1;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.home.BaseHomeActivity;
import com.belsalin.home.IntentFinishedHandler;
import com.belsalin.home.Slog;
import com.belsalin.home.test.TestRemoteCacher;

/**
 * Debug screen that lists the columns of a content provider and can fire
 * an intent with a given action and URI.
 */
public class ContentExplorerActivity extends BaseHomeActivity {

	/**
	 * Both fields are read fresh on every button press.
	 */
	EditText providerUriText,actionText;
	ContentResolver cr;
	TableLayout table;
	public ContentExplorerActivity() {
	}
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer);
		table=(TableLayout)findViewById(R.id.table);
		providerUriText=(EditText)findViewById(R.id.providerUri);
		actionText=(EditText)findViewById(R.id.actionText);
		cr=getContentResolver();
		findViewById(R.id.listButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				list();
			}
		});
		findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });
	}
	/**
	 * Any exception from parsing or launching is caught and shown in the table. The completion
	 * handler ignores resultCode, so the toast appears whenever the result callback arrives.
	 */
	public void activate() {
	    try {
            String action=actionText.getText().toString();
            Uri uri=Uri.parse(providerUriText.getText().toString());
            Intent i=new Intent(action, uri);
            launch(i,new IntentFinishedHandler() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    Toast.makeText(ContentExplorerActivity.this, "Action succeeded", Toast.LENGTH_SHORT).show();
                }
            });
	    } catch (Throwable t) {
	        showError(t);
	    }
	}
	public void list() {
	    Cursor cursor=null;
	    try {
	        // Clearing first means neither an error nor an empty result leaves the previous
	        // listing on screen.
	        table.removeAllViews();
	        Uri uri=Uri.parse(providerUriText.getText().toString());
	        cursor=cr.query(uri, null,
	                null, null, null);
	        // one table row per column: the column name followed by up to two values
	        for (int colNum=0; colNum<cursor.getColumnCount();colNum++) {
	            TableRow trow=new TableRow(this);
	            // rowNum -1 produces the header cell, and the bound caps sample values at two. A
	            // cursor with 5 rows gives 3 cells per table row, and an empty cursor gives just
	            // the name.
	            for (int rowNum=-1;rowNum<Math.min(cursor.getCount(),2);rowNum++) {
	                TextView tv=new TextView(this);
	                String text;
	                if (rowNum==-1) {
	                    text=cursor.getColumnName(colNum);
	                    if (text==null) {
	                        text="(null)";
	                    }
	                    Slog.d("ContextExplorerActivity","column="+text);
	                } else {
	                    // The cursor is repositioned for every column, since each table row walks
	                    // the same first rows again.
	                    cursor.moveToPosition(rowNum);
	                    text=cursor.getString(colNum);
	                    Slog.d("ContextExplorerActivity","value="+text);
	                    if (text==null) {
	                        text="(null)";
	                    }
	                    // Values longer than ten characters are cut to seven plus an ellipsis, so
	                    // a 12-character string shows as 10 characters; a 10-character value is
	                    // kept whole.
	                    if (text.length()>10) {
	                        text=text.substring(0, 7)+"...";
	                    }
	                }
	                tv.setText(text);
	                trow.addView(tv);
	            }
	            table.addView(trow);
	        }
	        cursor.close();
	        table.invalidate();
	    } catch (Throwable t) {
	        // The cursor is still null here if the query itself threw, so it is closed only when
	        // it exists.
	        if (cursor!=null) {
	            cursor.close();
	        }
	        showError(t);
	    }
	}
    /**
     * Logs the stack trace and replaces everything in the table with a single line holding the
     * exception's message.
     */
    public void showError(Throwable t) {
        t.printStackTrace();
        TextView tv=new TextView(this);
        tv.setText("Error: "+t.getMessage());
        table.removeAllViews();
        table.addView(tv);
    }
    
	public void testCacher() {
		TestRemoteCacher t=new TestRemoteCacher(HomeApplication.get(this).getCacher());
		t.testAll();
	}
	/**
	 * Item ids matched in onOptionsItemSelected; any other id returns false so the framework can
	 * handle it.
	 */
	public static final int MENU_TEST_CACHER=2;
	public static final int MENU_CLEAR_CACHE=3;
	
	public void clearCache() {
		HomeApplication.get(this).getCacher().clearCaches();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// When startup profiling is on, opening this menu ends the method trace.
		if (HomeApplication.profileStartup) {
			Debug.stopMethodTracing();
		}
		
		boolean result = super.onCreateOptionsMenu(menu);

		// The menu is cleared and rebuilt on every prepare, so the two items never accumulate.
		menu.clear();
		menu.add(0, MENU_TEST_CACHER, 0, "Test Cacher");
		menu.add(0, MENU_CLEAR_CACHE, 0, "Clear Cache");		

		return result;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case MENU_TEST_CACHER:
			testCacher();
			break;
		case MENU_CLEAR_CACHE:
			clearCache();
			break;
		default:
			result = false;
		}
		return result;
	}

}
