package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private Preferences open() {
		return Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
	}

	/** A choice made in the list dialog: the change listener, then the stored value. */
	static void choose(ListPreference p, String value) {
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			p.setValue(value);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static void click(Preference p) {
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void categoriesFollowTypeAndSource() {
		Preferences a = open();
		PreferenceCategory type = (PreferenceCategory) a.findPreference("type_cat");
		PreferenceCategory source = (PreferenceCategory) a.findPreference("selectby_cat");
		assertNotNull(a.findPreference("type_global"));
		assertNotNull(type.findPreference("fit_classic"));
		assertNull(type.findPreference("collage_width"));
		assertNotNull(source.findPreference("category"));

		choose((ListPreference) a.findPreference("type"), "2");
		assertEquals("2", prefs.getString("type", null));
		assertNotNull(type.findPreference("collage_width"));
		assertNull(type.findPreference("fit_classic"));

		choose((ListPreference) a.findPreference("selectby"), "2");
		assertNotNull(source.findPreference("tags"));
		assertNull(source.findPreference("category"));
	}

	@Test
	public void filterAndCollageLayoutDialogs() {
		Preferences a = open();
		ListPreference filter = (ListPreference) a.findPreference("filter");
		click(filter);
		filter.setValue("1");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar1));
		assertTrue(prefs.contains("filter_params"));

		ListPreference num = (ListPreference) a.findPreference("collage_num_photos");
		click(num);
		num.setValue("4");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("1", prefs.getString("collage_layout", null));
	}

	@Test
	public void profileSavedAndLoadedWithItsTypes() {
		prefs.edit().putLong("lastWeb", 5L).putString("tags", "sea").putBoolean("wifi_only", true).commit();
		Preferences a = open();
		click(a.findPreference("save"));
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.edit_text)).setText("t1profile");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(Utils.getUserDir(), "t1profile.mcp").isFile());

		prefs.edit().putLong("lastWeb", 9L).putString("tags", "sky").putBoolean("wifi_only", false).commit();
		click(a.findPreference("load"));
		int item = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf("t1profile.mcp");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		assertEquals(5L, prefs.getLong("lastWeb", 0));
		assertEquals("sea", prefs.getString("tags", null));
		assertTrue(prefs.getBoolean("wifi_only", false));
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void counterDaydreamAndIntroEntries() {
		prefs.edit().putString("nextPhotoIndex", "7").commit();
		Preferences a = open();
		Preference size = a.findPreference("picsSize");
		assertTrue(size.getSummary().toString().endsWith(a.getString(R.string.next_photo_idx) + "7"
				+ a.getString(R.string.list_conditions)));
		click(size);
		assertEquals("0", prefs.getString("nextPhotoIndex", null));

		Intent dream = a.findPreference("daydream").getIntent();
		assertEquals(DreamSettingsActivity.class.getName(), dream.getComponent().getClassName());
		DreamSettingsActivity d = Robolectric.buildActivity(DreamSettingsActivity.class, dream).setup().get();
		assertNotNull(d.findPreference("daydream_animations"));
		assertNotNull(d.findPreference("daydream_interval"));

		click(a.findPreference("intro"));
		Intent intro = shadowOf(a).getNextStartedActivity();
		assertEquals(OpenActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue(intro.hasExtra("fromSettings"));
		assertTrue(a.isFinishing());
	}
}
