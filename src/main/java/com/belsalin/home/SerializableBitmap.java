/*
 * Wraps a Bitmap for Java serialization; the custom writeObject and readObject hooks pass the
 * bitmap to Util's cached-bitmap writer and reader, so those helpers set its stream format.
 */
package com.belsalin.home;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableBitmap implements Serializable {
	private static final long serialVersionUID = 2L;
	private Bitmap bitmap=null;
	public SerializableBitmap() {
		super();
	}
	public SerializableBitmap(Bitmap bitmap) {
		super();
		this.bitmap = bitmap;
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		Util.writeCachedBitmap(this.bitmap, out);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.bitmap=Util.decodeCachedBitmap(in);
	}
	public Bitmap getBitmap() {
        return bitmap;
    }
}
