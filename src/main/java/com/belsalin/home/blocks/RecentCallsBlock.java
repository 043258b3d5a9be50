/*
 * Lists recent calls with their time and caller. createCursor queries the call log for calls newer
 * than about six days, optionally narrowed by the callFilter clause, newest first. It keeps the
 * raw cursor in targetCursor and wraps it so the time is formatted and the name gets a call-type
 * marker. Clicking a row opens the dialer with that call's number.
 */
package com.belsalin.home.blocks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.Slog;
import com.belsalin.home.conf.CallFilterConf;
import com.belsalin.home.conf.Configurable;
import com.belsalin.home.conf.EventViewConf;
import com.belsalin.home.conf.FontStyleConf;
import com.belsalin.home.conf.TextConf;
import com.belsalin.preview1.R;

public class RecentCallsBlock extends CursorViewBlock {
	/**
	 * Displayed columns: the date fills R.id.when and the cached name fills R.id.what.
	 */
	private static String[] cols = {
		CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME
	};
	/**
	 * Query projection, read by index: 0 date, 1 cached name, 2 type and 3 number.
	 */
	private static String[] cols2 = {
		CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.NEW, CallLog.Calls._ID
	};
	public static final String LK = "RCB";

	private TextConf intentUri = new TextConf(this, "IntentURI");
	private EventViewConf eventView = new EventViewConf(this, "eventView");
	private FontStyleConf whenStyle = new FontStyleConf(this, "whenStyle");
	private FontStyleConf whatStyle = new FontStyleConf(this, "whatStyle");
	private CallFilterConf callFilter = new CallFilterConf(this, "callFilter");
	Cursor targetCursor = null;

	public RecentCallsBlock(Context context) {
		super(context, R.layout.row_event, cols, new int[] {
				R.id.when, R.id.what
		});
		super.setStyles(new FontStyleConf[]{whenStyle, whatStyle});
		intentUri.set("content://"+CallLog.AUTHORITY+"/calls");
		intentUri.setEmbedMode(Configurable.EmbedMode.HIDDEN);
		eventView.set(EventViewConf.EventView.HORIZONTAL);
		callFilter.set(CallFilterConf.CallFilterEnum.INCOMING);
	}
	
	@Override
	protected void itemClick(int position, long id){
		super.itemClick(position,id);
		targetCursor.moveToPosition(position);
		// Column 3 holds the number, which becomes a "tel:" URI for the dialer.
		String number = targetCursor.getString(3);
		String uriString = "tel:"+number;
		Intent callIt = new Intent(Intent.ACTION_DIAL, Uri.parse(uriString));
		launch(callIt);
	}

	@Override
	public Cursor createCursor() {
		try {
			Uri uri = Uri.parse(intentUri.get());
			ContentResolver cr = getContext().getContentResolver();
			// The lower bound passed below is hourAgo - D6: one hour plus six days before now, 145
			// hours in all.
			long hourAgo = System.currentTimeMillis() - 60*60*1000;
			String q = callFilter.get().getQuery();
			String query = "date>?";
			// A filter clause, when present, is joined with "and". With INCOMING, for example, the
			// query becomes "date>? and " followed by that clause.
			if (q!=null){
				query = query + " and " + q;
			}
			Slog.d("RecentCallsBlock.reconfigured", "query:" + query);
			Cursor tempTarget = cr.query(uri, cols2, query, new String[] {(hourAgo-D6)+""}, "date desc");
			targetCursor = tempTarget;
			if (tempTarget == null) {
				Slog.e(LK, "got null cursor");
				return null;
			}

			TimeFormatterCursor mappedCursor = new TimeFormatterCursor(tempTarget, 0){
				@Override
				public String getString(int columnIndex) {
					String v;
					// Column 1, the name, is rebuilt from the raw cursor. Other columns go through
					// the time formatting.
					if (columnIndex == 1){
						String name = targetCursor.getString(1);
						int type = targetCursor.getInt(2);
						String number = targetCursor.getString(3);
						int newInt = targetCursor.getInt(4);
						// An unnamed call shows its number, and the number "-1" shows as
						// "unknown".
						if (name == null){
							name = number;
							if (number.equals("-1")){
								name = "unknown";
							}
						}
						
						// The name gets a prefix for the call type. For example, a missed call
						// from an unnamed number 555 shows "X 555", while other types keep no
						// prefix.
						switch(type){
						case(Calls.MISSED_TYPE):
							name = "X " + name;
							break;
						case(Calls.OUTGOING_TYPE):
							name = "> " + name;
							break;
						case(Calls.INCOMING_TYPE):
							name = "< " + name;
							break;
						}
						v = name;
					} else {
						v = super.getString(columnIndex);
					}
					return v;
				}
			};
			
			return mappedCursor;
		} catch (Throwable t) {
			Slog.e(LK, "createCursor", t);
			return null;
		}
	}
    
    protected void closeCursor(){
    	super.closeCursor();
		// The static helper skips a cursor that is already closed and clears the field either way.
		targetCursor = closeCursor(targetCursor);
    }
    
	public static final class Type extends BlockType {
		public Type() {
			super("RecentCallsBlock");
		}

		@Override
		public Block create(Context context) {
			return init(new RecentCallsBlock(context));
		}
		
		@Override public Drawable getIcon(Context c){
			return c.getResources().getDrawable(R.drawable.recent);
    	}
	}
	
	@Override
	public void reconfigured(){
		// As in NextEventsBlock, the layout is chosen before the base class rebuilds the list.
		setLayout(eventView.get().viewId);
		super.reconfigured();
	}
}
