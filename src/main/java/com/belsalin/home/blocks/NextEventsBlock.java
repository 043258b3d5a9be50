/*
 * Lists upcoming calendar events with their start time and title. createCursor queries the
 * configured calendar URI for events ending after an hour ago, keeps the raw cursor in
 * targetCursor and returns a TimeFormatterCursor that formats the start time. Row clicks read
 * start and end from the raw cursor to open the event, and long presses open the app titled
 * "Calendar". reconfigured picks the row layout from eventView before the base class rebuilds the
 * list.
 */
package com.belsalin.home.blocks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.Slog;
import com.belsalin.home.conf.Configurable;
import com.belsalin.home.conf.EventViewConf;
import com.belsalin.home.conf.FontStyleConf;
import com.belsalin.home.conf.TextConf;
import com.belsalin.home.drag.ApplicationAction;
import com.belsalin.preview1.HomeApplication;
import com.belsalin.preview1.R;

public class NextEventsBlock extends CursorViewBlock {
	public static final String LK = "NEB";
	public static final String EVENT_BEGIN_TIME="beginTime";
	public static final String EVENT_END_TIME="endTime";
	/**
	 * Displayed columns: dtstart fills R.id.when and title fills R.id.what.
	 */
	private static String[] cols = new String[]{
		"dtstart", "title"
	};

	/**
	 * Query projection. Its positions are fixed: 0 is the start, 3 is the end and 4 is the all-day
	 * flag, and itemClick and TimeFormatterCursor read these by index.
	 */
	private static String[] cols2 = new String[]{
		"dtstart",
		"title",
		"_id",
		"dtend",
		"allDay"
	};

	private TextConf intentUri = new TextConf(this, "IntentURI");
	private EventViewConf eventView = new EventViewConf(this, "eventView");
	private FontStyleConf whenStyle = new FontStyleConf(this, "whenStyle");
	private FontStyleConf whatStyle = new FontStyleConf(this, "whatStyle");
	
	/**
	 * Raw query cursor. The displayed cursor wraps it, and clicks read extra columns from it.
	 */
	protected Cursor targetCursor = null; //result of last call to createCursor
    protected ContentResolver resolver = null;
	
	public NextEventsBlock(Context context) {
		super(context, R.layout.row_event, cols, new int[] { R.id.when,
				R.id.what });
		super.setStyles(new FontStyleConf[]{whenStyle, whatStyle});
		eventView.set(EventViewConf.EventView.HORIZONTAL);
		intentUri.set("content://calendar/events");
		intentUri.setEmbedMode(Configurable.EmbedMode.HIDDEN);
	}

    protected void itemClick(int position, long id) {
    	super.itemClick(position,id);
    	Uri uri = Uri.parse("content://calendar/events/" + id);
    	Intent intent = new Intent (Intent.ACTION_VIEW, uri);
		// The adapter position matches the raw cursor's row, since the wrapper keeps the row
		// order.
		targetCursor.moveToPosition(position);
    	long dtStart = targetCursor.getLong(0);
    	long dtEnd = targetCursor.getLong(3);
    	// An event with no end time gets its start as its end, so the end extra is never 0.
    	if (dtEnd == 0)
    		dtEnd = dtStart;

    	intent.putExtra(EVENT_BEGIN_TIME, dtStart);
    	intent.putExtra(EVENT_END_TIME, dtEnd);
    	launch(intent);    
    }
    
    protected void closeCursor(){
    	super.closeCursor();
		targetCursor = closeCursor(targetCursor);
    }
    
	public Cursor createCursor() {
		Cursor tempTarget = null;
		try {
			Uri uri = Uri.parse(intentUri.get());
            resolver = getContext().getContentResolver();
            long hourAgo = System.currentTimeMillis() - 60 * 60 * 1000;
            // Selects events whose end is after an hour ago, earliest end first. For example, an
            // event that ended 30 minutes ago still appears.
            tempTarget = resolver.query(uri, cols2, "dtend>?", new String[] {""
                    + hourAgo }, "dtend asc");              
			targetCursor = tempTarget;
			if (tempTarget == null) {
				Slog.e(LK, "got null cursor");
				return null;
			}

			// Column 0 is formatted as the time, and column 4 switches it to all-day formatting.
			return new TimeFormatterCursor(tempTarget, 0, 4);
		} catch (Throwable t) {
			Slog.e(LK, "createCursor", t);
			return null;
		}
	}
	
	public static final class Type extends BlockType {
		public Type() {
			super("NextEventsBlock");
		}

		@Override
		public Block create(Context context) {
			return init(new NextEventsBlock(context));
		}
		
		@Override public Drawable getIcon(Context c){
			return c.getResources().getDrawable(R.drawable.schedule);
    	}
	}
	
	@Override
	public void reconfigured(){
		// The layout must be set before super.reconfigured, because that call builds the adapter
		// from the current layout.
		setLayout(eventView.get().viewId);
		super.reconfigured();
	}

	@Override
	public boolean onLongClick(View v) {
		// Returns true only when an app titled "Calendar" is found and activated. Otherwise the
		// long press is left unconsumed.
		ApplicationAction aa = HomeApplication.get(getContext()).getAlm().getByTitle("Calendar");
		if (aa != null){
			aa.activate(getContext(),aa.getDefaultVerb(), null);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean itemLongClick(int position, long id){
		ApplicationAction aa = HomeApplication.get(getContext()).getAlm().getByTitle("Calendar");
		if (aa != null){
			aa.activate(getContext(),aa.getDefaultVerb(), null);
			return true;
		}
		return false;
	}
}
