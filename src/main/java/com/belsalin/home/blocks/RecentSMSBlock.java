/*
 * Shows recent SMS messages as rows in a list block, filled from a cursor on the SMS content
 * provider. createCursor queries messages newer than a cutoff and narrows them with the configured
 * message filter. It wraps the raw cursor so that the sender column shows a contact name with a
 * direction marker, and the body column is passed through. getPersonName resolves a sender's
 * address to a display name and caches the result in two maps. The raw cursor is kept in
 * targetCursor so that closeCursor can release it and a click can read the tapped row's address.
 */
package com.belsalin.home.blocks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.Slog;
import com.belsalin.home.conf.Configurable;
import com.belsalin.home.conf.FontStyleConf;
import com.belsalin.home.conf.MessageFilterConf;
import com.belsalin.home.conf.MessageViewConf;
import com.belsalin.home.conf.TextConf;
import com.belsalin.preview1.R;

import java.util.HashMap;
import java.util.Map;

public class RecentSMSBlock extends CursorViewBlock
{
	public static final String LK = "RSB";

	/**
	 * These values mirror the codes in the SMS provider's type column, which createCursor reads at
	 * column 4 to choose a sender prefix.
	 */
	public static final int MESSAGE_TYPE_ALL = 0;

	public static final int MESSAGE_TYPE_INBOX = 1;

	public static final int MESSAGE_TYPE_SENT = 2;

	public static final int MESSAGE_TYPE_DRAFT = 3;

	public static final int MESSAGE_TYPE_OUTBOX = 4;

	public static final int MESSAGE_TYPE_FAILED = 5; 

	public static final int MESSAGE_TYPE_QUEUED = 6;

	public static final class Type extends BlockType
	{

		public Type()
		{
			super("RecentSMSBlock");
		}

		@Override
		public Block create(Context ctx)
		{
			return init(new RecentSMSBlock(ctx));
		}

		@Override
		public Drawable getIcon(Context ctx)
		{
			return ctx.getResources().getDrawable(R.drawable.messages);
		}
	}
	/**
	 * The three columns bound to the when, sender and preview views, in that order. They line up
	 * with the first three entries of cols2, so indexes 0 to 2 mean the same in both.
	 */
	private static String[] cols = new String[] { "date", "address",
			"body" };

	/**
	 * The columns actually queried. Index 3 (person id) and index 4 (message type) are read only
	 * by the wrapping cursor in createCursor.
	 */
	private static String[] cols2 = new String[] { "date", "address",
			"body", "person", "type", "_id" };
	
	private static String[] personCols = new String[] {"display_name"};
	
	private MessageViewConf messageView = new MessageViewConf(this, "messageView");

	public RecentSMSBlock(Context ctx)
	{
		// Java runs the field initializers after this super call and before the rest of the body.
		// That is why the style fields, though declared below, are already non-null when setStyles
		// uses them.
		super(ctx, R.layout.row_message, cols, new int[] { R.id.when,
				R.id.sender, R.id.preview });
		
		intentUri.set("content://sms");
		intentUri.setEmbedMode(Configurable.EmbedMode.HIDDEN);
		
		super.setStyles(new FontStyleConf[]{whenStyle,senderStyle,previewStyle});
		messageFilter.set(MessageFilterConf.MessageFilter.INCOMING_UNSENT);
		messageView.set(MessageViewConf.MessageView.HORIZONTAL);
	}
	private FontStyleConf whenStyle = new FontStyleConf(this, "whenStyle");

	private FontStyleConf senderStyle = new FontStyleConf(this, "senderStyle");
	
		
	private FontStyleConf previewStyle = new FontStyleConf(this, "previewStyle");
    private MessageFilterConf messageFilter = new MessageFilterConf(this, "messageFilter");
    
    private TextConf intentUri = new TextConf(this, "IntentURI");

	/**
	 * Name caches used by getPersonName. They live as long as the block and are never cleared
	 * here.
	 */
	private final Map<Long, String> personByID = new HashMap<Long, String>();
	
	private final Map<String, String> personByAddress = new HashMap<String, String>();
	
	/**
	 * Keeps only digits and then drops one leading 1. For example, "+1 (222) 333-4444" becomes
	 * "15552223334444"-free form "12223334444" and then "2223334444". A number with no leading 1
	 * keeps all its digits.
	 */
	public static String cleanAddress(String addr)
	{
		String ret = addr.replaceAll("[^0-9]", "");
		if (ret.startsWith("1"))
			ret = ret.substring(1);
		return ret;
	}
	
	/**
	 * Checks the id cache first, then the cache keyed by the cleaned address. On a miss with a
	 * non-zero id, it asks the contacts provider for the display name and stores the answer under
	 * both keys. If there is no match, it returns the raw address without caching it. A null
	 * address yields "Unknown" unless the id was already cached.
	 */
	public String getPersonName(long id, String address)
	{
		String ret = personByID.get(id);
		if (ret == null)
		{
			if (address != null)
			{
				String addrClean = cleanAddress(address);
				ret = personByAddress.get(addrClean);
				if (ret == null)
				{
					if (id != 0) {
					Uri personUri = Uri.parse("content://contacts/people/"+id);
					ContentResolver resolver = this.getContext()
							.getContentResolver();
					Cursor cur = resolver.query(personUri, personCols, null, null, null);
					
					// Both cached entries are written only when a row is found. A failed lookup is
					// repeated on every call for that sender.
					if (cur != null && cur.getCount() > 0)
					{
						cur.moveToFirst();
						ret = cur.getString(0);
						cur.close();
						personByID.put(id, ret);
						personByAddress.put(addrClean, ret);
						return ret;
					}
					if (cur != null)
						cur.close();
					} // id !=
					ret = address;
				}
			} else ret="Unknown";
		}
		return ret;
	}
	
	/**
	 * Holds the unwrapped provider cursor. The wrapper in createCursor reads from it, and
	 * closeCursor and itemClick use it as well.
	 */
	protected Cursor targetCursor;
	@Override
	public Cursor createCursor() {
		try {
			Uri personUri = Uri.parse(intentUri.get());

			ContentResolver resolver = this.getContext().getContentResolver();
			
			// Only messages from the last six days are queried.
			long sixDaysAgo = System.currentTimeMillis()-D6;
			String where = "date>?";
			// A null filter query leaves only the date condition. Otherwise the filter's clause is
			// joined to it with "and". Rows come back newest first.
			String filter = messageFilter.get().getQuery();
			if (filter != null) {
				where += " and "+filter;
			}
			String whereArgs[] = new String[] {""+sixDaysAgo};
			Cursor intcur = resolver.query(personUri, cols2, where, whereArgs,
					"date desc");
			targetCursor = intcur;
			if (intcur != null) {
			// Overrides only getString. Column 1 becomes a prefixed contact name, column 2 is read
			// straight from the raw cursor, and every other column falls through to the wrapper's
			// own getString.
			TimeFormatterCursor cur = new TimeFormatterCursor(intcur,0) {
				@Override
				public String getString(int columnIndex)
				{
					String sender;
					if (columnIndex == 1) {
							String address = targetCursor.getString(1);
							long personId = targetCursor.getLong(3);
							 sender = getPersonName(personId, address);
							String prefix;
							// An inbox message from "Alice" shows as "< Alice", and a sent one as
							// "> Alice". A type code outside 0 to 6 skips the lookup result and
							// returns the wrapper's plain value for column 1.
							switch (intcur.getInt(4)) {
								case MESSAGE_TYPE_ALL:
								case MESSAGE_TYPE_INBOX:
									prefix = "< "; break;
								case MESSAGE_TYPE_SENT: prefix = "> "; break;
								case MESSAGE_TYPE_DRAFT: prefix = "D "; break;
								case MESSAGE_TYPE_OUTBOX: prefix = "O "; break;
								case MESSAGE_TYPE_FAILED: prefix = "X "; break;
								case MESSAGE_TYPE_QUEUED: prefix = "Q "; break;
								default: return super.getString(columnIndex);
							}
							sender = prefix+sender;
							return sender;
					}
					if (columnIndex == 2) {
						sender = targetCursor.getString(columnIndex);
					} else {
						sender = super.getString(columnIndex);
					}
					return sender;
				}
			};
			
			for (int i=0;i<cur.getCount();i++) {
				intcur.moveToPosition(i); 
				intcur.getString(1);
			}
			return cur;
			} else {
				Slog.e(LK, "got null cursor");
				return null;
			}
		} catch (Throwable e) {
			Slog.e(LK, "createCursor", e);
			return null;
		}

	}

	@Override
	protected void closeCursor()
	{
		super.closeCursor();
		
		// The base class releases the wrapper. The raw cursor is closed here as well, and the
		// helper's return value replaces the field.
		targetCursor = closeCursor(targetCursor);
	}

	@Override
	public void reconfigured()
	{	
		// The layout for the chosen message view is set first, and only then does the base class
		// rebuild the block.
		setLayout(messageView.get().viewId);
		
		super.reconfigured();
	}
	
	@Override
	protected void itemClick(int position, long id) {
		super.itemClick(position, id);
		// Reads the address column of whatever row targetCursor is on at that moment. The address
		// is then opened as an "sms:" send-to intent.
		String phoneNumber = targetCursor.getString(1);
		String intentURI = "sms:"+phoneNumber;
		
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(intentURI));
		
		launch(intent);
	}

}
