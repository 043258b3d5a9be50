/*
 * Mirrors a block's grid placement, its start and end row and column from
 * SectorLayout.LayoutParams, into four integer settings bounded 0 to 999. readBlock copies the
 * layout into the settings and writeBlock copies them back. The no-argument forms use the owning
 * container, which must be a Block.
 */
package com.belsalin.home.conf;

import com.belsalin.home.Block;
import com.belsalin.home.SectorLayout;

public class BlockLocationConf extends CompositeConfigurable {
	public final RangedIntegerConf r1 = new RangedIntegerConf(this, "r1", 0, 999);
	public final RangedIntegerConf r2 = new RangedIntegerConf(this, "r2", 0, 999);
	public final RangedIntegerConf c1 = new RangedIntegerConf(this, "c1", 0, 999);
	public final RangedIntegerConf c2 = new RangedIntegerConf(this, "c2", 0, 999);

	public BlockLocationConf(ConfigurableContainer block, String key) {
		super(block, key);
		// Overrides the POPUP mode set by the superclass constructor, so no settings row is drawn
		// for it.
		setEmbedMode(EmbedMode.HIDDEN);
	}

	public void writeBlock() {
		writeBlock((Block) getContainer());
	}

	
	public void readBlock() {
		readBlock((Block) getContainer());
	}
	
	
	public void readBlock(Block block) {
		SectorLayout.LayoutParams lp = (SectorLayout.LayoutParams) block.getLayoutParams();
		r1.set(lp.rowStart);
		c1.set(lp.columnStart);
		r2.set(lp.rowEnd);
		c2.set(lp.columnEnd);
	}
	public void writeBlock(Block block) {
		SectorLayout.LayoutParams lp = (SectorLayout.LayoutParams) block.getLayoutParams();
		lp.rowStart = r1.get();
		lp.columnStart = c1.get();
		lp.rowEnd = r2.get();
		lp.columnEnd = c2.get();
	}

}
