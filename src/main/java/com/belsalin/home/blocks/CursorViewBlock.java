/*
 * Base for blocks that show rows from a database cursor as a styled list. Subclasses supply the
 * cursor through createCursor. reconfigured closes the previous cursor, asks for a new one and
 * passes it to configureCursor, which builds a ListView backed by StylingCursorAdapter, or shows a
 * "Can't read data" message when the cursor is null. The adapter maps the from columns onto the to
 * view ids of the row layout and applies the matching FontStyleConf to each text view.
 * TimeFormatterCursor and the static formatters turn millisecond time columns into short relative
 * text, and the cursor is closed on pause and on detach.
 */
package com.belsalin.home.blocks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belsalin.home.Slog;
import com.belsalin.home.conf.DimensionConf;
import com.belsalin.home.conf.DividerConf;
import com.belsalin.home.conf.FontStyleConf;
import com.belsalin.preview1.HomeApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CursorViewBlock extends ColorBlock implements View.OnLongClickListener {
	public static final String LK = "CVB";
	/**
	 * Spans in milliseconds: D12 is 43,200,000, D24 is 86,400,000 and D6 is six days, 518,400,000.
	 */
	public static final long D12 = 1000 * 60 * 60 * 12;
	public static final long D24 = 1000 * 60 * 60 * 24;
	public static final long D6 = 1000 * 60 * 60 * 24 * 6;

	/**
	 * These formatters are static and shared by every call in the process, and they use the
	 * default locale and time zone.
	 */
	private static final SimpleDateFormat within7_allday = new SimpleDateFormat("EEE");
	private static final SimpleDateFormat within24 = new SimpleDateFormat("h:mma");
	private static final SimpleDateFormat within7 = new SimpleDateFormat("h:mma EEE");
	private static final SimpleDateFormat sameYear = new SimpleDateFormat("d-MMM");
	private static final SimpleDateFormat notSameYear = new SimpleDateFormat("d-MMM-yy");

	/**
	 * A value of 0 means no time and gives "(never)". Otherwise the value falls into one of four
	 * bands: within 12 hours gives a day word ("Today" while the value is ahead, "Yesterday" once
	 * it has passed), within six days the weekday, the same year gives day-month, and an older or
	 * later year adds the year.
	 */
	public static String formatTimepointAllDay(long value) {
		String desc;
		if (value == 0) {
			desc = "(never)";
		} else {
			long now = System.currentTimeMillis();
			// The span is absolute, so a future time falls into the same bands as a past one the
			// same distance away.
			long span = Math.abs(now - value);
			Date date = new Date(value);
			Date nowDate = new Date(now);
			if (span < D12) {
				if (now - value < 0) {
					desc = "Today";
				} else {
					desc = "Yesterday";
				}
			} else if (span < D6) {
				desc = within7_allday.format(date);
			} else if (date.getYear() == nowDate.getYear()) {
				desc = sameYear.format(date);
			} else {
				desc = notSameYear.format(date);
			}
		}
		return desc;
	}

	/**
	 * Uses the same bands as formatTimepointAllDay but shows clock times: a value 3 hours ago
	 * gives a form like "2:15PM", 3 days ago gives "2:15PM Fri", a value 8 days ago in the current
	 * year gives "7-Mar", and 0 gives "(never)".
	 */
	public static String formatTimepoint(long value) {
		String desc;
		if (value == 0) {
			desc = "(never)";
		} else {
			long now = System.currentTimeMillis();
			long span = Math.abs(now - value);
			Date date = new Date(value);
			Date nowDate = new Date(now);
			if (span < D12) {
				desc = within24.format(date);
			} else if (span < D6) {
				desc = within7.format(date);
			} else if (date.getYear() == nowDate.getYear()) {
				desc = sameYear.format(date);
			} else {
				desc = notSameYear.format(date);
			}
		}
		return desc;
	}

	/**
	 * Wraps a cursor so that getString on the time column returns formatted text instead of the
	 * raw number. An allDayColumn of -1 means no all-day flag is read.
	 */
	public class TimeFormatterCursor extends CursorWrapper {
		protected final Cursor targetCursor;
		private final int timeColumn;
		private final int allDayColumn;

		public TimeFormatterCursor(Cursor cursor, int timeColumn,
				int allDayColumn) {
			super(cursor);
			this.targetCursor = cursor;
			this.timeColumn = timeColumn;
			this.allDayColumn = allDayColumn;
		}

		public TimeFormatterCursor(Cursor cursor, int timeColumn) {
			super(cursor);
			this.targetCursor = cursor;
			this.timeColumn = timeColumn;
			this.allDayColumn = -1;
		}

		@Override
		public String getString(int columnIndex) {
			String result;
			if (columnIndex == timeColumn) {
				long when = targetCursor.getLong(timeColumn);
				if ((allDayColumn != -1)
						&& (0 != targetCursor.getInt(allDayColumn))) {
					// An all-day value is moved 24 hours ahead before it is formatted. For
					// example, a value 6 hours in the past becomes 18 hours ahead, which is
					// outside the 12-hour band, so it formats as a weekday.
					result = formatTimepointAllDay(D24 + when);
				} else {
					result = formatTimepoint(when);
				}
			} else {
				// All other columns pass straight through to the wrapped cursor.
				result = super.getString(columnIndex);
			}
			return result;
		}
	}

	private class StylingCursorAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public StylingCursorAdapter() {
			// Reads the outer layout, cursor, from and to fields at construction time, so
			// configureCursor must store the new cursor before it builds the adapter.
			super(getContext(), layout, cursor, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			try{
			rowView = super.getView(position, convertView, parent);
			if (styles != null) {
				// styles is indexed by position in to, so styles[i] styles the view whose id is
				// to[i].
				for (int i = 0; i < to.length; i += 1) {
					View view = rowView.findViewById(to[i]);
					if (view instanceof TextView) {
						FontStyleConf fs = styles[i];
						if (fs != null) {
							fs.apply((TextView) view);
						}
					}
				}
			}
			// Assumes the row layout's root is a LinearLayout. The first child is stretched to
			// full width, and itemPadding is applied as its top and bottom margin.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((LinearLayout)rowView).getChildAt(0).getLayoutParams();
			lp.width = LinearLayout.LayoutParams.FILL_PARENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			int m = itemPadding.get();
			lp.setMargins(0, m, 0, m);
			}catch (Throwable t){
				// Any failure, such as a row root that is not a LinearLayout, is reported, and an
				// empty LinearLayout is returned so the list keeps drawing.
				HomeApplication.get(getContext()).alertException(getContext(), "Error during getView", t);
				rowView = new LinearLayout(getContext());
			}
			return rowView;
		}
	}

	public final DividerConf divider = new DividerConf(this, "divider");
	public final DimensionConf itemPadding = new DimensionConf(this, "itemPadding");

	private int layout;
	private String[] from;
	private int[] to;
	private Cursor cursor = null;
	protected boolean useTable = false;
	private FontStyleConf[] styles = null;

	public CursorViewBlock(Context c, int layout, String[] from, int[] to) {
		super(c);
		this.to = to;
		this.from = from;
		this.layout = layout;
		setup();
	}

	public CursorViewBlock(Context c, int layout, String[] from, int[] to,
			FontStyleConf[] styles) {
		this(c, layout, from, to);
		this.styles = styles;
		setup();
	}

	private void setup() {
		setLongClickable(true);
		setOnLongClickListener(this);
	}

	protected abstract Cursor createCursor();

	protected void closeCursor() {
		cursor = closeCursor(cursor);
	}

	/**
	 * Closes the cursor if it is still open. It returns null whenever it gets a cursor, so callers
	 * assign the result back to clear their field.
	 */
	protected static Cursor closeCursor(Cursor cursor) {
		if (null != cursor) {
			if (!cursor.isClosed()) {
				Slog.d(LK, "Closing cursor:" + cursor.toString());
				cursor.close();
			}
			cursor = null;
		}
		return cursor;
	}

	@Override
	public void reconfigured() {
		// The old cursor is closed before a new one is created, so a failed createCursor never
		// leaves the previous cursor open.
		closeCursor();
		super.reconfigured();

		Cursor c = createCursor();
		if (c != null) {
			Slog.d(LK, "Created cursor:" + c.toString());
		} else {
			Slog.d(LK, "Create cursor returned null");
		}
		configureCursor(c);
	}

	@Override
	public void onPause() {
		super.onPause();
		closeCursor();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume re-queries, which pairs with onPause closing the cursor.
		reconfigured();
	}

	protected void configureCursor(Cursor cursor) {
		this.cursor = cursor;
		removeAllViews();

		// A null cursor replaces the content with an error message instead of a list.
		if (cursor == null) {
			removeAllViews();
			TextView tv = new TextView(getContext());
			tv.setText("Can't read data");
			shape.frame.inline(CursorViewBlock.this, tv);
			invalidate();
		} else {
			if (useTable) {
				TableLayout table = new TableLayout(getContext());
				ScrollView sv = new ScrollView(getContext());
				LayoutInflater li = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} else {
				// List
				ListView list = new ListView(getContext());
				list.setAdapter(new StylingCursorAdapter());
				// A cache colour hint of 0 lets the block's own background show through while the
				// list scrolls.
				list.setCacheColorHint(0);
				list.setChoiceMode(ListView.CHOICE_MODE_NONE);
				list.setAlwaysDrawnWithCacheEnabled(false);
				list.setDrawingCacheEnabled(false);

				list.setHorizontalFadingEdgeEnabled(false);
				list.setVerticalFadingEdgeEnabled(false);
				list.setDivider(divider.getDrawable());
				list.setVerticalScrollBarEnabled(false);
				list.setHorizontalScrollBarEnabled(false);

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						CursorViewBlock.this.itemClick(position, id);
					}
				});

				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id){
						return CursorViewBlock.this.itemLongClick(position, id);
					}
				});

				list.setLongClickable(true);
				// Long presses on the list itself reach this block's onLongClick, so subclasses
				// can handle both the whole block and single rows.
				list.setOnLongClickListener(this);

				shape.frame.inline(CursorViewBlock.this, list);

			}
			invalidate();
		}
	}

	/**
	 * Hook for subclasses. Here it only logs the row position and the adapter id.
	 */
	protected void itemClick(int position, long id) {
		Slog.d("CursorViewBlock.itemClick", "Clicked:" + id + "(" + position
				+ ")");
	}
	
	/**
	 * Returning false leaves the long press unconsumed, so the list's own long-click handling
	 * still runs.
	 */
	protected boolean itemLongClick(int position, long id) {
		Slog.d("CursorViewBlock.itemClick", "LongClicked:" + id + "(" + position
				+ ")");
		return false;
	}

	/**
	 * Parses the string into a URI and starts an ACTION_VIEW intent for it through launch.
	 */
	protected void viewAction(String dataUri) {
		Uri data = Uri.parse(dataUri);
		Intent it = new Intent(Intent.ACTION_VIEW, data);
		launch(it);
	}

	public int getLayout() {
		return layout;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public FontStyleConf[] getStyles() {
		return styles;
	}

	public void setStyles(FontStyleConf[] styles) {
		this.styles = styles;
	}

	@Override
	public boolean onLongClick(View arg0) {
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window releases the cursor, as pausing does.
		closeCursor();
	}
}
