/*
 * Enum setting that stores an IconMode; until something is set it starts at ICONTEXT.
 */
package com.belsalin.home.conf;

public class IconModeConf extends EnumConf<IconMode> {

	public IconModeConf(ConfigurableContainer block, String key) {
		super(block, key, IconMode.class);
	}
	
}
