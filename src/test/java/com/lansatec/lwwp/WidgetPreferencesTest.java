package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private Intent configure(int id) {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, WidgetPreferences.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	/** Lets the widget's photo work in the background end. */
	private static void settle() throws InterruptedException {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Utils.executor;
		CachedPhotos.waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
	}

	@Test
	public void configuresTheNewWidget() throws Exception {
		StandIn.use(app);
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TVWidgetProvider.class, R.layout.widget_main);
		WidgetPreferences a = Robolectric.buildActivity(WidgetPreferences.class, configure(id)).setup().get();
		PreferenceCategory type = (PreferenceCategory) a.findPreference("type_cat");
		assertNotNull(type.findPreference("fit_classic_w"));

		PreferencesTest.choose((ListPreference) a.findPreference("type_w"), "2");
		assertNotNull(type.findPreference("collage_num_photos_w"));
		a.onBackPressed();

		assertEquals("2", prefs.getString("type_w" + id, null));
		ShadowActivity shadow = shadowOf(a);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(a.isFinishing());
		settle(); // the widget's first photo is fetched in the background: let it end within the test

		a = Robolectric.buildActivity(WidgetPreferences.class, new Intent(app, WidgetPreferences.class)).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void opensAWidgetsOwnSettingsWithoutDialogs() {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TVWidgetProvider.class, R.layout.widget_main);
		// this widget has a filter; the widget edited last had none
		prefs.edit().putString("filter_w" + id, "3").putString("filter_w", "0").commit();
		WidgetPreferences a = Robolectric.buildActivity(WidgetPreferences.class, configure(id)).setup().get();
		assertEquals("3", ((ListPreference) a.findPreference("filter_w")).getValue());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** The configuration screen of widget id once its album list has loaded. */
	private WidgetPreferences withAlbums(int id) throws InterruptedException {
		WidgetPreferences a = Robolectric.buildActivity(WidgetPreferences.class, configure(id)).setup().get();
		CachedPhotos.waitFor(() -> albums(a).getPreferenceCount() == 2);
		return a;
	}

	private static PreferenceScreen albums(WidgetPreferences a) {
		return (PreferenceScreen) a.findPreference("albums_pref_w");
	}

	private static CheckBoxPreference album(WidgetPreferences a, int i) {
		return (CheckBoxPreference) albums(a).getPreference(i);
	}

	@Test
	public void albumChoiceReachesTheWidget() throws Throwable {
		GalleryActivityTest.Media.path = CachedPhotos.put("album", "IMG_0042.jpg", 8, 8, Color.GREEN);
		Robolectric.setupContentProvider(GalleryActivityTest.Media.class, "media");
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TVWidgetProvider.class, R.layout.widget_main);
		// the widget edited last used album 3 alone; a new one starts with every album checked
		prefs.edit().putString("selectby_w", "5").putString("album_list_w", "3").commit();
		WidgetPreferences a = withAlbums(id);
		assertTrue(album(a, 0).isChecked() && album(a, 1).isChecked());
		a.onBackPressed();
		settle();
		assertEquals(GalleryActivityTest.Media.path, prefs.getString("current_widget_photo" + id, null));
		long shown = prefs.getLong("lastTime" + id, 0);

		// a profile loaded after the albums came lists them again, and the change of albums refreshes the widget
		a = withAlbums(id);
		Utils.saveAllPrefs("albums", ".mcpw", prefs);
		a.restorePreferencesFromFile(Utils.getUserDir() + "albums.mcpw");
		WidgetPreferences loaded = a;
		CachedPhotos.waitFor(() -> albums(loaded).getPreferenceCount() == 2);
		album(a, 0).setChecked(false);
		a.onBackPressed();
		settle();
		assertEquals("7", prefs.getString("album_list_w" + id, null));
		assertTrue(prefs.getLong("lastTime" + id, 0) > shown);
	}
}
