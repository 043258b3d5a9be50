package com.belsalin.home.conf;

import com.belsalin.preview1.R;

public class EventViewConf extends EnumConf<EventViewConf.EventView> {

	public EventViewConf(ConfigurableContainer block, String key) {
		super(block, key, EventView.class);
	}

	public enum EventView {
		HORIZONTAL(R.layout.row_event_hor), 
		VERTICAL(R.layout.row_event);

		public final int viewId;

		EventView(int vid) {
			this.viewId = vid;
		}
	}
}
