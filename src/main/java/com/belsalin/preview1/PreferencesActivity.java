/*
 * Builds its screen only from R.xml.preferences; the PreferenceActivity base stores each change,
 * and this class applies none of them itself.
 */
package com.belsalin.preview1;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the home screen's preferences; HomeActivity applies them when this activity returns.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
