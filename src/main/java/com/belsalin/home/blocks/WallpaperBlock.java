/*
 * Shows the current system wallpaper as an image block. fetchBitmap takes the wallpaper bitmap
 * from WallpaperManager, and new blocks of this type are placed on the lowest layer.
 */
package com.belsalin.home.blocks;

import android.content.Context;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.res.WallpaperManager;

public class WallpaperBlock extends AbstractImageBlock
{
	public WallpaperBlock(Context context)
	{
		super(context);
	}

	@Override
	public void fetchBitmap()
	{
		bitmap = WallpaperManager.getWallpaperBitmap(getContext());
	}

	public static final class Type extends BlockType
	{

		public Type()
		{
			super("WallpaperBlock");
		}

		@Override
		public Block create(Context ctx)
		{
			WallpaperBlock block = new WallpaperBlock(ctx);
			Block ret = init(block);
			// New wallpaper blocks go to Block.LAYER_MIN, the minimum layer value. Streamed blocks
			// do not pass through this create method.
			ret.setLayer(Block.LAYER_MIN);
			return ret;
		}
	}

}
