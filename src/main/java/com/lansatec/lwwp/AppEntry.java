package com.lansatec.lwwp;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** AppEntry
 * An installed application in the widget's app picker, with its label once loaded.
 */
public class AppEntry {
	private final ApplicationInfo info;
	private String label;

	public AppEntry(ApplicationInfo info) {
		this.info = info;
	}

	public ApplicationInfo getApplicationInfo() {
		return info;
	}

	/** Loads the label from the package manager and keeps it. */
	public void loadLabel(Context context) {
		label = info.loadLabel(context.getPackageManager()).toString();
	}

	public String getLabel() {
		return label;
	}
}
