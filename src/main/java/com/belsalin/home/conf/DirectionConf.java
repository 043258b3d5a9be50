/*
 * Enum setting that holds a Direction, using the spinner editing and name-based storage of
 * EnumConf.
 */
package com.belsalin.home.conf;

public class DirectionConf extends EnumConf<Direction> {

	public DirectionConf(ConfigurableContainer block, String key) {
		super(block, key, Direction.class);
	}
}
