/*
 * Shows a picture picked from the device's media store. fetchBitmap loads the image at the
 * configured URI through MediaStore and stores it under the block's lock, and the block defaults
 * to FILL image mode.
 */
package com.belsalin.home.blocks;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.conf.ImageMode;
import com.belsalin.home.conf.LocalImageConf;

public class PictureBlock extends AbstractImageBlock {
	public final LocalImageConf image = new LocalImageConf(this, "image");

	public PictureBlock(Context context) {
		super(context);
		imageMode.set(ImageMode.FILL);
	}

	@Override
	public void fetchBitmap(){
		ContentResolver cr = getContext().getContentResolver();
		try {
		Bitmap bp = MediaStore.Images.Media.getBitmap(cr, image.get());
		// Assigns under the block's lock, which NetImageBlock also uses for its bitmap handoff.
		synchronized (this){
			bitmap = bp;
		}
		}catch (Throwable e){     
		}
	}

	public static final class Type extends BlockType {
		public Type() {
			super("PictureBlock");
		}

		@Override
		public Block create(Context context) {
			return init(new PictureBlock(context));
		}
	}
}
