/*
 * Enum setting that stores a GradientMode; its default is SOLID, the first declared constant.
 */
package com.belsalin.home.conf;

public class GradientModeConf extends EnumConf<GradientMode> {

	public GradientModeConf(ConfigurableContainer block, String key) {
		super(block, key, GradientMode.class);
	}
}
