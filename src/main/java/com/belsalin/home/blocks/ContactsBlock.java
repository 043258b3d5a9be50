/*
 * Lists contact display names from a content URI kept in a hidden text setting, which defaults to
 * the contacts people URI. createCursor queries names and ids for entries of type 1 to 3, sorted
 * by name. It also keeps the cursor in targetCursor so closeCursor releases it along with the base
 * cursor. Tapping a row opens a view intent for the contact whose id the row carries. reconfigured
 * switches to the row_contact layout before the base class rebuilds.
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
import com.belsalin.home.conf.TextConf;
import com.belsalin.preview1.R;

public class ContactsBlock extends CursorViewBlock {
	public static final String LK="CoB";
		
	private static String[] cols={"display_name"}; 
	/**
	 * _id is queried so that each row has the id that itemClick uses to build the contact URI.
	 */
	private static String[] cols2={"display_name","_id"}; 
	
	protected Cursor targetCursor;
	
	private TextConf intentUri=new TextConf(this,"IntentURI");
	private FontStyleConf nameStyle=new FontStyleConf(this,"nameStyle");
	
	public ContactsBlock(Context context) {
		super(context,R.layout.row_event,cols,new int[]{R.id.who});
		super.setStyles(new FontStyleConf[]{nameStyle});
		intentUri.set("content://contacts/people");
		intentUri.setEmbedMode(Configurable.EmbedMode.HIDDEN);
	}

	@Override
	protected void itemClick(int position, long id){
		super.itemClick(position, id);
		Uri contactUri = Uri.parse("content://contacts/people/"+id);
		Intent intent = new Intent(Intent.ACTION_VIEW,contactUri);
		launch(intent);
	}
	
	@Override
	protected Cursor createCursor() {
		Cursor cursor=null;
		try {
			Uri uri=Uri.parse(intentUri.get());
			ContentResolver cr=getContext().getContentResolver();
			// home, work or mobile phone types
			cursor=cr.query(uri, cols2, "type=1 or type=2 or type=3",null, "display_name asc");
			targetCursor=cursor;
			// A null result from query is only logged; a parse or query failure is caught below,
			// and null is returned in both cases.
			if(cursor==null){
				Slog.e(LK,"got null cursor");
				cursor=null;
			}
		} catch(Throwable t){
			Slog.e(LK,"createCursor",t);
			cursor=null;
		}
		return cursor;
	}

	@Override
	protected void closeCursor(){
		super.closeCursor();
		// The helper's result replaces the field, so the field no longer holds the cursor that was
		// closed.
		targetCursor=closeCursor(targetCursor);
	}

	@Override
	public void reconfigured(){
		// The layout must be set before super.reconfigured() so the rebuild uses row_contact
		// rather than the row_event layout given to the constructor.
		setLayout(R.layout.row_contact);
		super.reconfigured();
	}
	
	public final static class Type extends BlockType {
		public Type() {
			super("ContactsBlock");
		}

		@Override
		public Block create(Context context) {
			return init(new ContactsBlock(context));
		}

		@Override
		public Drawable getIcon(Context context) {
			return context.getResources().getDrawable(R.drawable.contacts);
		}

	}

}
