/*
 * How an app entry is shown: icon with text, icon only, or text only. Each constant carries the
 * layout to inflate and whether it shows text and an icon. The setters change the enum constant
 * itself, which affects every place that uses it.
 */
package com.belsalin.home.conf;

import com.belsalin.preview1.R;

public enum IconMode {
	ICONTEXT(R.layout.app_icontext, true, true), ICON(R.layout.app_icon, false, true),TEXT(R.layout.app_text, true, false);

	int resourceId;
	
	boolean text, icon;
	
	IconMode(int resourceId, boolean text, boolean icon) {
		this.resourceId = resourceId;
		this.text = text;
		this.icon = icon;
	}
	
	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public boolean isText() {
		return text;
	}

	public void setText(boolean text) {
		this.text = text;
	}

	public boolean isIcon() {
		return icon;
	}

	public void setIcon(boolean icon) {
		this.icon = icon;
	}
}
