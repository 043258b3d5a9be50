/*
 * Supplies a bitmap downloaded from a configured URL, fetched through the application's
 * RemoteResourceCacher. getBitmap starts a request when nothing is cached or the entry was
 * reconfigured. The BitmapLoaded listener stores the result under this object's lock and asks the
 * owning block to redraw, and that redraw is what calls getBitmap again to pick up the image. The
 * stale flag, set by reconfigured, is what makes a URL edit trigger a new download.
 */
package com.belsalin.home.conf;

import android.graphics.Bitmap;

import com.belsalin.home.Block;
import com.belsalin.home.Util;
import com.belsalin.home.res.RemoteResourceCacher;
import com.belsalin.home.res.ResourceLoadedListener;
import com.belsalin.home.res.ResourceTypes;
import com.belsalin.preview1.HomeApplication;

public class InternetImageConf extends CompositeConfigurable
{
    /**
     * The URL is read again on every fetch, so an edit takes effect at the next request.
     */
    public final TextConf internetURL = new TextConf(this, "internetURL");
    
    /**
     * True after reconfiguration or after a load that produced null; either way the next getBitmap
     * fetches again.
     */
    protected boolean stale = false;
    
    private Bitmap bitmap = null;
    
    public InternetImageConf(ConfigurableContainer block, String key)
    {
        super(block, key);
    }
    
    /**
     * If nothing is cached or the settings changed, requests the bitmap and returns it only if the
     * request stored a current one before returning; otherwise null until the listener stores it.
     */
    public synchronized Bitmap getBitmap()
    {
        if(this.bitmap == null || stale)
        {
            fetchBitmap();
            if(!stale)
            {
                return bitmap;
            }
        }
        else
        {
            return bitmap;
        }
        return null;
    }
    
    public synchronized void fetchBitmap()
    {
        RemoteResourceCacher rrc = HomeApplication.get(getContext()).getCacher();
        rrc.requestResource(internetURL.get(), ResourceTypes.INTERNET_BITMAP, new BitmapLoaded());
    }
    
    @Override
    public void reconfigured()
    {
        super.reconfigured();
        stale = true;
    }
    
    private class BitmapLoaded implements ResourceLoadedListener<Bitmap>
    {
        @Override
        public boolean loaded(Bitmap resource)
        {   
            synchronized(InternetImageConf.this)
            {
                bitmap = resource;
                // A null result keeps the entry stale, so the next draw requests the image again.
                stale = (bitmap == null);
                Block b = getBlock();
                if(b !=  null)
                {
                    b.postInvalidate();
                }
                return true;
            }
        }

        @Override
        public boolean loadFailed(RemoteResourceCacher.UnretryableLoadException e)
        {
            synchronized(InternetImageConf.this)
            {
                // On out of memory a shared placeholder is stored so drawing has something to
                // show; stale is left unchanged here.
                if (e.getCause() instanceof OutOfMemoryError) {
                    bitmap = Util.oomBitmap;
                } else {
                    bitmap = null;
                }
                Block b = getBlock();
                if(b !=  null)
                {
                    b.postInvalidate();
                }
                return true;
            }
        }
    }
}
