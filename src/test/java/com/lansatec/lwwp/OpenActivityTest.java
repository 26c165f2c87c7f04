/*
 * Robolectric tests of the launcher entry activity, started with the package's launch intent. If
 * this app's wallpaper service is not the set live wallpaper, it shows an intro whose button opens
 * the live-wallpaper chooser. If it is, the activity forwards straight to OptionsDialog. In both
 * cases it finishes. The other test classes in this package reuse the two static helpers.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {
	/**
	 * The intent is resolved through the package manager, so the tests fail if the manifest
	 * declares no launcher entry for this package.
	 */
	static Intent launchIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lansatec.lwwp");
	}

	/** Makes this app's live wallpaper the one that is set. */
	static void setOurWallpaper(Context ctx) throws Exception {
		// Granted first because setting a wallpaper component requires this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(ctx).setWallpaperComponent(new ComponentName(ctx, Service.class));
	}

	@Test
	public void launcherShowsIntroAndGotItOpensChooser() {
		// setup() runs create, start and resume, so the activity has already chosen between the
		// intro and forwarding.
		OpenActivity a = Robolectric.buildActivity(OpenActivity.class, launchIntent()).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.lwp_not_set).getVisibility());
		assertFalse(a.isFinishing());

		a.findViewById(R.id.gotit_button).performClick();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(a.isFinishing());
	}

	@Test
	public void launcherOpensOptionsWhenOurWallpaperIsSet() throws Exception {
		setOurWallpaper(RuntimeEnvironment.getApplication());
		OpenActivity a = Robolectric.buildActivity(OpenActivity.class, launchIntent()).setup().get();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(OptionsDialog.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
