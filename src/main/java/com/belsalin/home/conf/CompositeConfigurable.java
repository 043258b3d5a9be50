/*
 * A setting made of named child settings kept in a map by key; children register themselves
 * through put when constructed with this as container. Reading, writing, drawing and reconfigure
 * notifications are forwarded to every child, and the context comes from the enclosing container.
 */
package com.belsalin.home.conf;

import android.content.Context;
import android.view.ViewGroup;

import com.belsalin.home.ActivityLauncher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class CompositeConfigurable extends Configurable implements ConfigurableContainer {
	private Map<String, Configurable> conf = new HashMap<>();

	public CompositeConfigurable(ConfigurableContainer block, String key) {
		super(block, key);
		// POPUP is the default, so a group appears as a row with configure, copy and paste
		// buttons; subclasses may change it after super.
		super.setEmbedMode(EmbedMode.POPUP);
	}

	@Override
	public void put(Configurable c) {
		conf.put(c.getKey(), c);
	}

	@Override
	public void addVisual(ViewGroup target, ActivityLauncher launcher) {
		addConfigureView(conf, target, target.getContext(), launcher);
	}

	@Override
	public void read(ObjectInputStream is) throws IOException, ClassNotFoundException {
		readConfigurables(conf, is);
	}
	@Override
	public void write(ObjectOutputStream os) throws IOException {
		writeConfigurables(conf, os);
	}

	@Override
	public Context getContext() {
		return getContainer().getContext();
	}
	
	@Override
	public void reconfigured() {
		super.reconfigured();
		dispatchReconfigured(conf);
	}
}
