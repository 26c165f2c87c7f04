package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	final Application app = RuntimeEnvironment.getApplication();
	final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	final ShadowAppWidgetManager widgets = shadowOf(manager);

	/** Runs the next started service intent as the system would; returns it. */
	Intent runService() {
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), i.getComponent().getClassName());
		Robolectric.buildIntentService(UpdateWidgetService.class, i).create().get().onHandleIntent(i);
		return i;
	}

	@Test
	public void updateShowsCachedPhoto() throws Exception {
		CachedPhotos.put("tags: sea", "Harbour by Ana Lind_p12_1.jpg", 300, 200, Color.RED);
		// createWidget binds it and calls onUpdate
		int id = widgets.createWidget(TVWidgetProvider.class, R.layout.widget_main);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("type_w" + id, "1")
				.putString("selectby_w" + id, "2").putString("tags_w" + id, "sea").commit();
		assertArrayEquals(new int[]{id}, runService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		ImageView img = widgets.getViewFor(id).findViewById(R.id.img1);
		Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		assertTrue(Color.red(p) > 200 && Color.blue(p) < 50);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void hotspotTogglesButtonsAndResizeStoresPixels() throws Exception {
		int id = widgets.createWidget(TVWidgetProvider.class, R.layout.widget_main);
		runService(); // onUpdate's: sets the clicks
		for (int visibility : new int[]{View.VISIBLE, View.GONE}) {
			widgets.getViewFor(id).findViewById(R.id.option_hotspot).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("SHOW_BUTTONS", runService().getStringExtra("customExtras"));
			assertEquals(visibility, widgets.getViewFor(id).findViewById(R.id.action_buttons).getVisibility());
			assertEquals(visibility == View.VISIBLE, UpdateWidgetService.loadActionButtonsVisibilityPref(app, id));
		}
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
		widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, options);
		assertEquals(200, PreferenceManager.getDefaultSharedPreferences(app).getInt("min_widget_width" + id, 0));
		assertEquals(300, PreferenceManager.getDefaultSharedPreferences(app).getInt("max_widget_height" + id, 0));
		assertEquals("RESIZE_ONE_WIDGET", shadowOf(app).getNextStartedService().getStringExtra("customExtras"));
	}

	@Test
	public void changePhotosButtonSendsChangePhotos() {
		int id = widgets.createWidget(ChangePhotosWidgetProvider.class, R.layout.change_photos_widget_main);
		widgets.getViewFor(id).findViewById(R.id.change_photos_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "CWW_ACTION_CHANGE_PHOTOS".equals(i.getAction())));
	}
}
