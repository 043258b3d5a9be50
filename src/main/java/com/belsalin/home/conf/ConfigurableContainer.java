/*
 * Owner of settings: collects them through put and supplies the block, the context and reconfigure
 * notification.
 */
package com.belsalin.home.conf;

import android.content.Context;

import com.belsalin.home.Block;

public interface ConfigurableContainer {
	void put(Configurable c);
	Block getBlock();
	Context getContext();
	void reconfigured();
}
