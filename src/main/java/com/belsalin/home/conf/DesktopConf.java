/*
 * A settings group that declares no child settings itself, shown as a popup row.
 */
package com.belsalin.home.conf;

public class DesktopConf extends CompositeConfigurable {
	public DesktopConf(ConfigurableContainer block, String key) {
		super(block, key);
	}

}
