package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void configuresTheNewWidget() throws Exception {
		StandIn.use(app);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TVWidgetProvider.class, R.layout.widget_main);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, WidgetPreferences.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetPreferences a = Robolectric.buildActivity(WidgetPreferences.class, configure).setup().get();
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
		// the widget's first photo is fetched in the background: let it end within the test
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Utils.executor;
		CachedPhotos.waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());

		a = Robolectric.buildActivity(WidgetPreferences.class, new Intent(app, WidgetPreferences.class)).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
