package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A small stand-in for the third-party colour-picker preference library (package
 * net.margaritov.preference.colorpicker), which no package registry here serves. A click shows a
 * list of named colours; the chosen one is stored as an int (read with prefs.getInt). The default
 * value may be a "#aarrggbb" / "#rrggbb" string or an int.
 */
public class ColorPickerPreference extends Preference {
	static final String[] NAMES = { "White", "Light gray", "Gray", "Dark gray", "Black", "Red", "Orange",
			"Yellow", "Green", "Cyan", "Blue", "Magenta", "Transparent" };
	static final int[] COLORS = { Color.WHITE, Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLACK, Color.RED,
			0xFFFF8800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.TRANSPARENT };

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String s = a.getString(index);
		if (s != null && s.startsWith("#"))
			return Color.parseColor(s);
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (!restorePersistedValue)
			setValue((Integer) defaultValue);
	}

	@Override
	protected void onClick() {
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setItems(NAMES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callChangeListener(COLORS[which]))
							setValue(COLORS[which]);
					}
				})
				.show();
	}

	private void setValue(int color) {
		persistInt(color);
		notifyChanged();
	}
}
