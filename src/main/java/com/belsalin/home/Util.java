/*
 * Shared drawing and I/O helpers: preset paints and bitmaps built once in static blocks,
 * conversion between view and global coordinates, a bug-report email intent, cache file naming, a
 * cursor CSV dump, a forced collection, and a cached-bitmap format of an int tag, an int length
 * and PNG bytes that writeCachedBitmap writes and decodeCachedBitmap reads back in that order.
 */
package com.belsalin.home;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Util {
	public static final String VERSION = "MARKET_0_24";
	public static final String CACHE_SUFFIX = ".cache";
	public static final int ITYPE_FACTORY=0x198756;
	public static final int ITYPE_PIXELS=0x1911001;
	/**
	 * Smooths bitmaps when they are scaled; bitmapPaint below draws them unfiltered.
	 */
	public static final Paint bitmapFilterPaint = new Paint();
	
	static {
		bitmapFilterPaint.setDither(false);
		bitmapFilterPaint.setFilterBitmap(true);
	}
	public static final Paint bitmapPaint = new Paint();
	
	static {
		bitmapPaint.setDither(false);
		bitmapPaint.setFilterBitmap(false);
	}
	public static final Matrix unity = new Matrix();
	public static final Paint backPaint = new Paint();
	
	static
	{
		// Fully transparent with SRC mode, so drawing with it replaces pixels instead of blending,
		// which clears the area.
		backPaint.setColor(0x00000000);
		backPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
	}
	/**
	 * A 10x10 tile: white with black 5x5 squares at top-left and bottom-right, forming a
	 * two-by-two checkerboard.
	 */
	public static final Bitmap checkers = Bitmap.createBitmap(10,10,Bitmap.Config.RGB_565);
	/**
	 * Red placeholder with the memory message in yellow on fifteen lines, baselines 16 to 240.
	 */
	public static final Bitmap oomBitmap = Bitmap.createBitmap(256,256,Bitmap.Config.RGB_565);
	static {
		Canvas c = new Canvas(checkers);
		c.drawColor(0xffffffff);
		Paint paint = new Paint();
		paint.setColor(0xff000000);
		c.drawRect(0,0,5,5,paint);
		c.drawRect(5,5,10,10,paint);
		{
			c = new Canvas(oomBitmap);
			c.drawColor(0xffff0000);
			paint = new Paint();
			paint.setColor(0xffffff00);
			for(int i=1;i<16;i++) {
				c.drawText("Not enough memory to load image",2,16*i,paint);
			}
		}
	}
	public static final Bitmap.Config BITMAP = Bitmap.Config.ARGB_8888;

	
	/**
	 * getGlobalVisibleRect stores the view's global offset in p, so adding x,y turns a
	 * view-relative point global; null means no part of the view is visible. A passed-in p is
	 * reused instead of allocating.
	 */
	public static Point toGlobal(View view,int x,int y,Point p) {
		if(p==null)
			p = new Point();
		Rect r = new Rect();
		if(view.getGlobalVisibleRect(r,p)) {
			p.offset(x,y);
			return p;
		} else
			return null;
	}
	
	/**
	 * Inverse of toGlobal: subtracts the same global offset from a global x,y.
	 */
	public static Point toLocal(View view,int x,int y,Point p) {
		if(p==null)
			p = new Point();
		Rect r = new Rect();
		if(view.getGlobalVisibleRect(r,p)) {
			p.x=x-p.x;
			p.y=y-p.y;
			return p;
		} else
			return null;
	}
	
	/**
	 * Starts a send intent to a support mailbox whose subject names the throwable's class when one
	 * is given and whose body ends with whatever Slog.copyHistory appends.
	 */
	public static void reportBug(Context context,Throwable t) {
		String email="bugs@support.example";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[] { email });
		emailIntent.setType("message/rfc822");
		if(t!=null)
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Sweeter Home Bug:"+t.getClass().getName());
		else
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Sweeter Home Bug");
        StringBuffer buffer = new StringBuffer();
        buffer.append("Sweeter Home Support:\n\n");
        buffer.append("I experienced a problem using Sweeter Home.\n");
        buffer.append("(please add helpful details here, such what you were doing when you experienced the bug)\n\n\n");
        buffer.append("Automatically generated log entries follow:\n\n");
        Slog.copyHistory(buffer);
        emailIntent.putExtra(Intent.EXTRA_TEXT,buffer.toString());
        context.startActivity(emailIntent);
	}
	
	/**
	 * Escapes only ':', '/', '\\', '.' and '%' as '%' plus uppercase hex; escaping '%' too keeps
	 * escapes apart from literal text. E.g. "a/b.png" becomes "a%2Fb%2Epng.cache".
	 */
	public static String getSaferFilename(String uri) {
		StringBuffer file = new StringBuffer();
		for(int i=0;i<uri.length();i++) {
			char c = uri.charAt(i);
			switch(c) {
			case ':':
			case '/':
			case '\\':
			case '.':
			case '%':
				file.append('%');
				file.append(Integer.toHexString(c).toUpperCase());
				break;
			default:
				file.append(c);
				break;
			}
		}
		file.append(CACHE_SUFFIX);
		return file.toString();
	}

	/**
	 * Escapes every character that is not a letter or digit, so "a-b" becomes "a%2Db.cache";
	 * Character.isLetterOrDigit also lets non-ASCII letters through.
	 */
	public static String getSafeFilename(String uri) {
		StringBuffer file = new StringBuffer();
		for(int i=0;i<uri.length();i++) {
			char c = uri.charAt(i);
			if(Character.isLetterOrDigit(c)) {
				file.append(c);
			} else {
				file.append('%');
				file.append(Integer.toHexString(c).toUpperCase());
			}
		}
		file.append(CACHE_SUFFIX);
		return file.toString();
	}

	/**
	 * Writes a header of column names then every row, each value single-quoted with inner quotes
	 * doubled and null written as 'NULL'; the cursor is left on its last row and any failure is
	 * only printed.
	 */
	public static void saveCursorDump(String name,Cursor cursor) {
		try (java.io.FileOutputStream os = new java.io.FileOutputStream("/sdcard/"+name+".csv")) {
			java.io.OutputStreamWriter ow = new java.io.OutputStreamWriter(os);
			java.io.PrintWriter printer = new java.io.PrintWriter(ow);
			for(int i=0;i<cursor.getColumnCount();i++) {
				String col=cursor.getColumnName(i);
				if(i!=0)
					printer.print(",");
				printer.print("'"+col.replaceAll("'","''")+"'");
			}
			printer.print("\n");
			for(int row=0;row<cursor.getCount();row++) {
				cursor.moveToPosition(row);
				for(int i=0;i<cursor.getColumnCount();i++) {
					String col=cursor.getString(i);
					if(i!=0)
						printer.print(",");
					printer.print(col==null?"'NULL'":"'"+col.replaceAll("'","''")+"'");
				}
				printer.print("\n");
			}
			printer.close();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Logs memory before and after requesting a collection and asking the Dalvik runtime to clear
	 * soft references.
	 */
	public static void freeMemory() {
		Slog.d("freeMemory","About to start collections");
		Slog.logMemory();
		System.gc();
		dalvik.system.VMRuntime.getRuntime().gcSoftReferences();
        Slog.logMemory();
        Slog.d("freeMemory","Exit");
	}
	

	  /**
	   * Fills the whole array or throws: a single read may return fewer bytes than asked, and -1
	   * before the array is full means the stream is short. An empty array returns at once.
	   */
	  public static void read(InputStream is,byte []bytes) throws IOException
      {
        int total=0;
        int actual=0;
        // keep reading until the whole array is filled
        while(total!=bytes.length) {
          actual=is.read(bytes,total,bytes.length-total);
          if(actual==-1)
            throw new IOException("Couldn't read enough bytes");
          total+=actual;
        }
      }
	  
	  /**
	   * Reads what writeCachedBitmap writes: the tag must be ITYPE_FACTORY, then exactly size
	   * bytes go to BitmapFactory, whose null result becomes an IOException.
	   */
	  public static Bitmap decodeCachedBitmap(ObjectInputStream is) throws IOException, ClassCastException, ClassNotFoundException {
		  int itype = is.readInt();
		  if(itype!=ITYPE_FACTORY)
		    throw new IOException("Unknown image type "+itype);
		  {
		    int size=is.readInt();
		    byte bytes[] = new byte[size];
		    Util.read(is,bytes);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, size);
		    if(bitmap==null)
	          throw new IOException("Couldn't parse bitmap");
		    return bitmap;
		  }
	  }
	  
	  public static void writeCachedBitmap(Bitmap bitmap,ObjectOutputStream os) throws IOException {
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  // PNG is lossless, so the quality 100 is ignored; false means the bitmap could not be
		  // encoded.
		  boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		  if(!result) {
			  throw new IOException("Couldn't write bitmap");
		  }
		  os.writeInt(ITYPE_FACTORY);
		  os.writeInt(baos.size());
		  os.write(baos.toByteArray());
	  }
	  
	  public static void drawReadableText(Canvas canvas,String text) {
		  Paint paint = new Paint();
		  paint.setColor(0xffffffff);
		  float w = paint.measureText(text);
		  Paint back = new Paint();
		  back.setColor(0xff000000);
		  // The box starts 5 pixels left of the text at x 10 and ends 5 pixels past its measured
		  // width, spanning 5 to 25 vertically around baseline 20.
		  canvas.drawRect(5,5,w+15,25,back);
		  canvas.drawText(text,10,20,paint);
	  }
	  
	  /**
	   * Draws nothing and ignores alpha and colour filters; opacity 0 is PixelFormat.UNKNOWN.
	   */
	  public static final Drawable NULL_DRAWABLE = new Drawable() {

			@Override
			public void draw(Canvas canvas) {
			}

			@Override
			public int getOpacity() {
				return 0;
			}

			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public void setColorFilter(ColorFilter cf) {
			}
			
		}; 

}
