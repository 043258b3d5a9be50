/*
 * Shows an image downloaded from a configurable URL. fetchBitmap starts at most one background
 * thread at a time. That thread opens the URL, decodes the stream into a bitmap and hands it back
 * under the block's lock, then requests a redraw. The stale flag, set by reconfigured or by a
 * failed fetch, makes the next draw drop the current bitmap.
 */
package com.belsalin.home.blocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.conf.TextConf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class NetImageBlock extends AbstractImageBlock{
	private static final String KEY_URL = "url";
	
	private TextConf url = new TextConf(this, KEY_URL);

	public NetImageBlock(Context c){
		super(c);
		// Every new block starts with this default URL until the user configures another.
		url.set("http://images.example/storage/images/puppy.jpg");
	}
	
	protected boolean stale = false;
	@Override
	public void dispatchDraw(Canvas canvas){
		// Dropping the bitmap here makes the draw run without the previous image after a
		// reconfigure or a failed download.
		if (stale){
			bitmap = null;
		}
		super.dispatchDraw(canvas);
	}
	private Thread fetcherThread = null;
	private Runnable fetcher = new Runnable(){
		public void run(){
			InputStream in = null;
			Bitmap fetchedBitmap = null;
			try {
				try {
					in = OpenHttpConnection(url.get());
					fetchedBitmap = BitmapFactory.decodeStream(in);			
					in.close();
				} finally {
					if (null != in)
						in.close();
				}
			} catch (Throwable e){
				e.printStackTrace();
			}
			// Publishing the result under the same lock as fetchBitmap, and clearing fetcherThread
			// last, lets the next fetchBitmap call start a new thread. postInvalidate is used
			// because this runs off the UI thread.
			synchronized(NetImageBlock.this){
				bitmap = fetchedBitmap;
				// A null result, from a failed or non-200 fetch, marks the block stale.
				stale = bitmap==null;
				postInvalidate();
				fetcherThread = null;
			}
		}
	};
	
	@Override
	public synchronized void fetchBitmap() {
		if (fetcherThread == null){
			fetcherThread = new Thread(fetcher);
			fetcherThread.start();
		}
	}
	

	/**
	 * Issues a GET that follows redirects. It returns the body stream only on HTTP 200 and null
	 * for any other status. A non-HTTP URL, or any failure while connecting, ends in an
	 * IOException.
	 */
	private InputStream OpenHttpConnection(String spec) throws IOException{
		    InputStream in = null; 
		    int response = -1; 
		 URL url = new URL(spec); 
		 URLConnection conn = url.openConnection(); 

		    if (!(conn instanceof HttpURLConnection)) 
		            throw new IOException("Not an HTTP connection");

		    try{
		            HttpURLConnection httpConn = (HttpURLConnection) conn; 
		            httpConn.setAllowUserInteraction(false); 
		            httpConn.setInstanceFollowRedirects(true); 
		            httpConn.setRequestMethod("GET"); 
		            httpConn.connect(); 
		 
		            response = httpConn.getResponseCode(); 
		            if (response == HttpURLConnection.HTTP_OK) { 
		                in = httpConn.getInputStream(); 
		            } 
		    } 
		    catch (Exception e){ 
		            throw new IOException("Error connecting"); 
		    } 
		    return in; 
	}

	@Override
	public void reconfigured(){
		super.reconfigured();
		stale = true;
	}

	public static final class Type extends BlockType{
		public Type(){
			super("NetImageBlock");
		}
	
		public Block create(Context context){
			return init(new NetImageBlock(context));
		}
	}
}
