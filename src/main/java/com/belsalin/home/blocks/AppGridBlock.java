/*
 * Fills the action grid with the list from getAppList, building a new list on each call. Apps are
 * picked up as copies, so dragging one never removes it from the grid. The nested Type registers
 * the block as "AppGridBlock" with the programs icon.
 */
package com.belsalin.home.blocks;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.drag.Draggable;
import com.belsalin.preview1.HomeApplication;
import com.belsalin.preview1.R;

import java.util.ArrayList;
import java.util.List;

public class AppGridBlock extends ActionGridBlock{
	private ArrayList<Draggable> apps;
	public AppGridBlock(Context context) {
		super(context);
		setPickupCopy(true);
	}

	@Override
	public List<Draggable> getDraggables() {
		// A fresh list each time matters, because reconfigureIfNeeded calls this on every draw to
		// compare sizes.
		apps=new ArrayList<Draggable>();
		HomeApplication.get(getContext()).getAlm().getAppList(apps);
		return apps;
	}

	public final static class Type extends BlockType {
		public Type() {
			super("AppGridBlock");
		}

		@Override
		public Block create(Context context) {
			return init(new AppGridBlock(context));
		}

		@Override
		public Drawable getIcon(Context context) {
			return context.getResources().getDrawable(R.drawable.programs);
		}

	}

}
