/*
 * Enum setting that chooses how DimensionConf reads its number: as pixels, or as a percentage of
 * one side of a block.
 */
package com.belsalin.home.conf;

public class DimensionTypeConf extends EnumConf<DimensionTypeConf.DimensionType> {

	public DimensionTypeConf(ConfigurableContainer block, String key) {
		super(block, key, DimensionType.class);
	}

	public enum DimensionType {
		PIXELS, PERCENT_BLOCK_BIGGER, PERCENT_BLOCK_SMALLER, PERCENT_BLOCK_X, PERCENT_BLOCK_Y;
	}
}
