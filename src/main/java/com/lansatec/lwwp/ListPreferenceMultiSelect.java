/*
 * Opens a multi-choice dialog over the entry values and pre-checks those found in the stored
 * comma-joined value. While the dialog is open, the checks are tracked in an array shared with the
 * click listener. On OK the checked values are written back, in entry order, as one joined string.
 */
package com.lansatec.lwwp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ListPreferenceMultiSelect
 * A ListPreference with several entries checked at once. The value is the chosen entry values
 * joined by "," (e.g. "nature,city"), stored as one string.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	static final String SEPARATOR = ",";
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] values = getEntryValues();
		String value = getValue();
		// Splits the stored value, so "nature,city" checks both of those entries; a null value
		// checks none.
		List<String> chosen = value == null ? new ArrayList<String>() : Arrays.asList(value.split(SEPARATOR));
		// Rebuilt on every opening, so checks left in a cancelled dialog do not carry over to the
		// next one.
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			checked[i] = chosen.contains(values[i].toString());
		builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel or back leaves the stored value untouched.
		if (!positiveResult || checked == null)
			return;
		CharSequence[] values = getEntryValues();
		List<String> chosen = new ArrayList<String>();
		for (int i = 0; i < values.length; i++)
			if (checked[i])
				chosen.add(values[i].toString());
		// The join follows entry order, not click order; with nothing checked the value is the
		// empty string. callChangeListener can veto the new value before it is stored.
		String value = TextUtils.join(SEPARATOR, chosen);
		if (callChangeListener(value))
			setValue(value);
	}
}
