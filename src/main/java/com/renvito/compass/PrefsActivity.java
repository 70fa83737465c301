/*
 * Shows the settings from the prefs XML resource as checkboxes; the framework preference screen
 * stores each change.
 */
package com.renvito.compass;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
