/*
 * Computes a length in pixels from a configured number and a unit type. The number is either raw
 * pixels or a percentage of a block's width, height, larger side or smaller side. It defaults to
 * 10 pixels, and set() always switches the type back to pixels.
 */
package com.belsalin.home.conf;

import com.belsalin.home.Block;

public class DimensionConf extends CompositeConfigurable {

	public final RangedIntegerConf dimension = new RangedIntegerConf(this, "dimension", 0, 9999);
	public final DimensionTypeConf dimensionType = new DimensionTypeConf(this, "dimensionType");
	
	public DimensionConf (ConfigurableContainer block, String key) {
		super(block, key);
		setEmbedMode(EmbedMode.LABELED);
		dimensionType.set(DimensionTypeConf.DimensionType.PIXELS);
		dimension.set(10);
	}
	
	public Integer get() {
		return get(getBlock());
	}
	
	public int get(Block block) {
		// With no block, percentages are taken of a 100 by 100 area, so every percent type returns
		// the stored number unchanged.
		return (block == null) ? get(100, 100) : get(block.getWidth(), block.getHeight());
	}
	
	public void set(Integer pixels) {
		dimension.set(pixels);
		dimensionType.set(DimensionTypeConf.DimensionType.PIXELS);
	}
	
	public int get(int blockx, int blocky) {
		int value = dimension.get();
		switch (dimensionType.get()) {
			case PIXELS: break;
			// Integer arithmetic multiplies before it divides and truncates: 10 percent of a 250
			// by 120 block gives 10*250/100 = 25.
			case PERCENT_BLOCK_BIGGER: value = value * Math.max(blockx, blocky)/100; break;
			case PERCENT_BLOCK_SMALLER: value = value * Math.min(blockx, blocky)/100; break;
			case PERCENT_BLOCK_X: value = value * blockx /100; break;
			case PERCENT_BLOCK_Y: value = value * blocky/100; break;
		}
		return value;
	}
}
