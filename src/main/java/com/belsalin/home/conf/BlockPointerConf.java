/*
 * Holds a reference to another block, persisting only its integer id and resolving the Block
 * object again on reconfigure. set records both the block and its id, using -1 for null. read
 * restores just the id, so get keeps returning the previous block until reconfigured looks the id
 * up in the active HomeActivity.
 */
package com.belsalin.home.conf;

import android.content.Context;
import android.view.ViewGroup;

import com.belsalin.home.ActivityLauncher;
import com.belsalin.home.Block;
import com.belsalin.preview1.HomeActivity;
import com.belsalin.preview1.HomeApplication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BlockPointerConf extends ValuedConfigurable<Block> {
	private int id = -1;
	private Block block = null;

	public BlockPointerConf(ConfigurableContainer container, String key) {
		super(container, key);
		setEmbedMode(EmbedMode.HIDDEN);
	}

	@Override
	public void reconfigured() {
		HomeApplication ha = HomeApplication.get(getContext());
		Context c = ha.getActiveContext();
		// When the active context is not a HomeActivity, the reference is cleared but the id is
		// kept for a later lookup.
		if (c instanceof HomeActivity) {
			HomeActivity h = (HomeActivity) c;
			block = h.getBlock(id);
		} else
			block = null;
	}

	public void addVisual(ViewGroup target, ActivityLauncher launcher) {
	}

	public void read(ObjectInputStream is) throws IOException, ClassNotFoundException {
		id = is.readInt();
	}

	public void write(ObjectOutputStream os) throws IOException {
		os.writeInt(id);
	}

	@Override
	public Block get() {
		return block;
	}

	@Override
	public void set(Block value) {
		this.block = value;
		if (block == null)
			this.id = -1;
		else
			this.id = block.getId();
	}
}
