/*
 * Shows a bitmap taken from its ImageConf setting. fetchBitmap copies that bitmap into the
 * inherited bitmap field, and Type creates the block under the name "ImageBlock".
 */
package com.belsalin.home.blocks;

import android.content.Context;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.conf.ImageConf;

public class ImageBlock extends AbstractImageBlock {
	public final ImageConf imageConf = new ImageConf(this, "imageConf");

	public ImageBlock(Context c) {
		super(c);
	}

	@Override
	public void fetchBitmap(){
		bitmap = imageConf.getBitmap();
	}

	public static final class Type extends BlockType {
		public Type() {
			super("ImageBlock");
		}

		public Block create(Context context) {
			return init(new ImageBlock(context));
		}
	}
}
