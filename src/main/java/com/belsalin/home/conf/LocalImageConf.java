/*
 * Holds a device image picked by the user as a content Uri and decodes it on demand. addVisual
 * adds a button that opens the system content chooser for images and stores the returned Uri. get
 * and set share this object's lock with that callback. The entry is hidden from embedding and
 * serialises its Uri object directly.
 */
package com.belsalin.home.conf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belsalin.home.ActivityLauncher;
import com.belsalin.home.IntentFinishedHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@Deprecated
public class LocalImageConf extends ValuedConfigurable<Uri>
{
    private Uri imageUri = null;
    
    public LocalImageConf(ConfigurableContainer block, String key)
    {
        super(block, key);
        setEmbedMode(EmbedMode.HIDDEN);
    }
    
    public void addVisual(ViewGroup target, final ActivityLauncher launcher)
    {
        Button choose = new Button(target.getContext());
        choose.setText("选择图片");
        choose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // The result handler stores data.getData() whenever an Intent comes back, without
              // checking resultCode, and does not call reconfigured.
              Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
              intent.setType("image/*");
              launcher.launch(intent, new IntentFinishedHandler()
              {
                public void onActivityResult(int requestCode, int resultCode, Intent data)
                {
                    if(data != null)
                    {
                        synchronized(LocalImageConf.this)
                        {
                            imageUri = data.getData();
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
        set((Uri)is.readObject());
    }

    @Override
    public synchronized void set(Uri value)
    {
        imageUri = value;
    }

    @Override
    public void write(ObjectOutputStream os) throws IOException
    {
        os.writeObject(get());
    }
    
    /**
     * Decodes the full image through MediaStore on every call, with no caching, and may throw
     * IOException.
     */
    public Bitmap getBitmap() throws IOException
    {
        ContentResolver cr = getContext().getContentResolver();
        Bitmap bp = MediaStore.Images.Media.getBitmap(cr, imageUri);
        return bp;
    }

}
