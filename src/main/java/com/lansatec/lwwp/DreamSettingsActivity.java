/*
 * Shows a preference screen built from the daydream_preferences XML resource; onCreate loads it
 * after the superclass setup, and onDestroy only calls the superclass.
 */
package com.lansatec.lwwp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** DreamSettingsActivity
 * This activity shows dream preference setting activity.
 */
public class DreamSettingsActivity extends PreferenceActivity {
	final static String TAG = "CWW Dream Preferences";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.daydream_preferences);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
