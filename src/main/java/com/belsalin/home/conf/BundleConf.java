/*
 * Groups a name and a description text setting, starting as "unnamed" with an empty description.
 */
package com.belsalin.home.conf;

public class BundleConf extends CompositeConfigurable {
	public final TextConf name=new TextConf(this, "name");
	public final TextConf desc=new TextConf(this, "description");
	
	public BundleConf(ConfigurableContainer block,String key) {
		super(block, key);
		name.set("unnamed");
		desc.set("");
	}
}
