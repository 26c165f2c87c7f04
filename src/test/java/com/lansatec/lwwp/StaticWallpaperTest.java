package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** The static wallpaper mode: photos set on the WallpaperManager on an alarm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaticWallpaperTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final WallpaperManager wm = WallpaperManager.getInstance(app);
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
	ServiceController<StaticWPService> controller;

	Intent intent() {
		return new Intent(app, StaticWPService.class);
	}

	@After
	public void settle() throws InterruptedException {
		WallpaperUtils wu = controller.get().wallpaperUtils;
		if (wu != null)
			CachedPhotos.waitFor(() -> !(wu.getNextRunner.running || wu.fillCacheRunner.running));
	}

	@Test
	public void setsPhotosOnAlarm() throws Exception {
		StandIn.use(app);
		prefs.edit().putString("selectby", "2").putString("tags", "day").putBoolean("static", true).commit();
		long now = System.currentTimeMillis();
		controller = Robolectric.buildService(StaticWPService.class, intent().putExtra("force", true)).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(now + 5 * 60000, alarm.triggerAtTime, 60000);
		assertEquals(StaticWPService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		CachedPhotos.waitFor(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		assertSame(controller.get().wallpaperUtils.currentPics.get(0).b, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM));

		// "set": a given photo
		File file = new File(app.getFilesDir(), "mine.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.GREEN);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.withIntent(intent().putExtra("set", true).putExtra("image_path", file.getPath()).putExtra("image_id", "mine"))
				.startCommand(0, 2);
		Bitmap set = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(Color.GREEN, set.getPixel(set.getWidth() / 2, set.getHeight() / 2));
		assertEquals("mine", prefs.getString("current_photo_id", null));

		controller.withIntent(intent().putExtra("stop", true)).startCommand(0, 3);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void stopsWhenLiveWallpaperIsSet() throws Exception {
		prefs.edit().putBoolean("static", true).commit();
		OpenActivityTest.setOurWallpaper(app);
		controller = Robolectric.buildService(StaticWPService.class, intent()).create().startCommand(0, 1);
		assertFalse(prefs.getBoolean("static", true));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertNull(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}
}
