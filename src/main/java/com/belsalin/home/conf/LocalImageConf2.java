/*
 * Holds a picked device image as a content Uri and serves a downscaled bitmap of it through the
 * application's RemoteResourceCacher. addVisual opens the system image chooser and passes the
 * result to set, which also drops the cached bitmap. getBitmap then requests the image, and the
 * ImageLoaded listener stores it under this object's lock and asks the block to redraw, which
 * calls getBitmap again. The Uri is saved in its string form.
 */
package com.belsalin.home.conf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belsalin.home.ActivityLauncher;
import com.belsalin.home.Block;
import com.belsalin.home.IntentFinishedHandler;
import com.belsalin.home.Slog;
import com.belsalin.home.Util;
import com.belsalin.home.res.LocalBitmapResource;
import com.belsalin.home.res.RemoteResourceCacher;
import com.belsalin.home.res.ResourceLoadedListener;
import com.belsalin.home.res.ResourceTypes;
import com.belsalin.preview1.HomeApplication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalImageConf2 extends ValuedConfigurable<Uri>
{
    /**
     * Starts non-null so that write and getDownsizedUri can call toString before any image is
     * picked.
     */
    private Uri imageUri = Uri.parse("");
    
    private Bitmap bitmap = null;
    
    public LocalImageConf2(ConfigurableContainer block, String key)
    {
        super(block, key);
    }
    
    public void addVisual(ViewGroup target, final ActivityLauncher launcher)
    {
        Button choose = new Button(target.getContext());
        choose.setText("选择图片");
        choose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
              intent.setType("image/*");
              launcher.launch(intent, new IntentFinishedHandler()
              {
                public void onActivityResult(int requestCode, int resultCode, Intent data)
                {
                    // Both the Intent and its data Uri must be present; otherwise the current
                    // image is kept.
                    if(data != null && data.getData() != null)
                    {
                        synchronized(LocalImageConf2.this)
                        {
                            LocalImageConf2.this.set(data.getData());
                        }
                    }
                }
              });
            }
          });
        target.addView(choose);
    }

    @Override
    public synchronized Uri get()
    {
        return imageUri;
    }

    @Override
    public void read(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        // The stored object is turned back into a string and parsed into a Uri, mirroring write.
        String o = is.readObject().toString();
        if(o != null)
        {
            String uri = o.toString();
            set(Uri.parse(uri));
        }
    }

    @Override
    public synchronized void set(Uri value)
    {
        imageUri = value;
        // Clearing the bitmap makes the next getBitmap request the newly chosen image.
        bitmap = null;
    }

    @Override
    public void write(ObjectOutputStream os) throws IOException
    {
        os.writeObject(get().toString());
    }
    
    /**
     * Appended to the request string built by getDownsizedUri.
     */
    private static final int MAX_EDGE = 480;
    
    /**
     * There is no stale flag. A failed load leaves bitmap null, so every later call requests
     * again. The out-of-memory placeholder stays until set replaces the Uri.
     */
    public synchronized Bitmap getBitmap() throws IOException
    {
        if(this.bitmap == null)
        {
            fetchBitmap();
            if(bitmap != null)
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
    
    private String getDownsizedUri()
    {
        String base = imageUri.toString();
        // For example, a Uri string U becomes U followed by LocalBitmapResource.QMAX and then 480.
        // This whole string is what the cacher is asked for.
        return base + LocalBitmapResource.QMAX + MAX_EDGE;
    }
    
    private synchronized void fetchBitmap()
    {
        Slog.d("LocalImageConf", "fetchBitmap");
        RemoteResourceCacher rrc = HomeApplication.get(getContext()).getCacher();
        String duri = getDownsizedUri();
        // ImageLoaded is created here under the lock, so it records the Uri that is current at
        // request time.
        rrc.requestResource(duri, ResourceTypes.LOCAL_BITMAP, new ImageLoaded());
    }
    
    private class ImageLoaded implements ResourceLoadedListener<Bitmap>
    {
        // The Uri this load was requested for; a load for an earlier pick is not kept.
        private final Uri requested = imageUri;

        @Override
        public boolean loaded(Bitmap resource)
        {   
            synchronized(LocalImageConf2.this)
            {
                Slog.d("ImageLoaded", "Loaded");
                if (requested.equals(imageUri))
                    bitmap = resource;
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
            synchronized(LocalImageConf2.this)
            {
                // Unlike loaded, a failure is stored without checking which Uri was requested.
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
