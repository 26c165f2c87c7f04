/*
 * Robolectric tests of OptionsDialog, whose buttons depend on three things: whether this app's
 * live wallpaper is set, whether static mode is on, and whether the starting intent carries
 * double-tap extras. Each tested button sends an app broadcast naming an action, starts a service
 * or starts an activity, and the broadcast and service buttons also finish the dialog. Preferences
 * and the wallpaper are set before a dialog is built, because the assertions depend on what it
 * reads during setup.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsDialogTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Forces the component onto whatever intent is passed, so callers can hand in a bare intent or
	 * one with extras. setup() runs the whole create-to-resume sequence.
	 */
	private OptionsDialog open(Intent intent) {
		return Robolectric.buildActivity(OptionsDialog.class, intent.setClass(app, OptionsDialog.class)).setup().get();
	}

	/**
	 * Checks visibility before clicking, because performClick fires even on a gone view. Returns
	 * the newest recorded broadcast: broadcasts accumulate over the whole test, so the last one is
	 * the one this click sent.
	 */
	private Intent clickAndGetBroadcast(OptionsDialog d, int button) {
		assertEquals(View.VISIBLE, d.findViewById(button).getVisibility());
		d.findViewById(button).performClick();
		assertTrue(d.isFinishing());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void wallpaperSetCollageTogglesAndChangesTheTappedPhoto() throws Exception {
		OpenActivityTest.setOurWallpaper(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("type", "2").commit();

		OptionsDialog d = open(new Intent());
		assertTrue(((TextView) d.findViewById(R.id.tips_text)).getText().toString().startsWith("TIP: "));
		assertEquals(View.GONE, d.findViewById(R.id.view).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.lwpchooser).getVisibility());
		// Each button gets a fresh dialog, because every click finishes the dialog it was made on.
		assertEquals("CWW_ACTION_TOGGLE_FIT", clickAndGetBroadcast(d, R.id.fit).getAction());
		assertEquals("CWW_ACTION_TOGGLE_GAPS", clickAndGetBroadcast(open(new Intent()), R.id.gaps).getAction());
		assertEquals("CWW_ACTION_CHANGE_PHOTOS", clickAndGetBroadcast(open(new Intent()), R.id.change).getAction());
		// photos cached for the current selection ("All" when none is set): dayframe opens
		CachedPhotos.put("All", "Sea by Bo_p1_1.jpg", 40, 30, Color.BLUE);
		// Reopened after caching, so the new cache entry exists when this dialog sets up.
		d = open(new Intent());
		d.findViewById(R.id.dayframe).performClick();
		assertEquals(DayframeActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		// a double tap on the collage's third photo
		Intent tap = new Intent().putExtra("double_tap", true).putExtra("image_path", "/sdcard/p.jpg")
				.putExtra("image_title", "Harbour").putExtra("image_id", "p12").putExtra("photoIndex", 2);
		// With the double-tap extras the photo buttons appear, and the photoIndex of 2 passes
		// through unchanged into the single-photo broadcast.
		d = open(tap);
		assertEquals(View.VISIBLE, d.findViewById(R.id.view).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.share).getVisibility());
		Intent single = clickAndGetBroadcast(d, R.id.change_single);
		assertEquals("CWW_ACTION_CHANGE_SINGLE_PHOTO", single.getAction());
		assertEquals(2, single.getIntExtra("photoIndex", -1));
	}

	@Test
	public void staticModeChangeSetsTheNextStillWallpaper() throws Exception {
		// Robolectric gives each test a fresh application, so only the static flag is set here and
		// no live wallpaper is.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("static", true).commit();
		OptionsDialog d = open(new Intent());
		assertEquals(View.VISIBLE, d.findViewById(R.id.change).getVisibility());
		d.findViewById(R.id.change).performClick();
		// In static mode Change starts StaticWPService with a change flag instead of sending a
		// broadcast.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(StaticWPService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("change", false));
		assertTrue(d.isFinishing());
	}

	@Test
	public void wallpaperNotSetOffersItsPreviewAndSettings() throws Exception {
		// With neither the wallpaper nor any preference set, the wallpaper-only buttons are gone.
		OptionsDialog d = open(new Intent());
		assertEquals(View.GONE, d.findViewById(R.id.fit).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.change).getVisibility());
		d.findViewById(R.id.lwpchooser).performClick();
		Intent preview = shadowOf(d).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
		ComponentName service = preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(new ComponentName(app, Service.class), service);
		// getServiceInfo throws if the manifest declares no such service, so this proves the
		// preview names a real component.
		assertNotNull(app.getPackageManager().getServiceInfo(service, 0));

		d = open(new Intent());
		d.findViewById(R.id.settings).performClick();
		Intent settings = shadowOf(d).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		// The default is false, so a missing extra fails the assertion.
		assertTrue(settings.getBooleanExtra("fromOptions", false));
	}
}
