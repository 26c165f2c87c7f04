/*
 * Checks the photo slideshow activity against photos written into the cache of the selector named
 * in preferences. The first test shows the first cached photo, waits out the interval before the
 * next one appears, and expects the activity to finish when nothing is cached. The other two tests
 * call the switcher's setBitmap directly. They check which in-animation is chosen, and that a
 * photo still shows when no animation is selected.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayframeActivityTest {
	/**
	 * Reads the bitmap of the switcher's current image view and returns its centre pixel; it also
	 * requires that bitmap to be as wide as the screen rather than the file's 200 or 300 pixels.
	 */
	static int shownColor(MyImageSwitcher s) {
		Bitmap b = ((BitmapDrawable) ((ImageView) s.getCurrentView()).getDrawable()).getBitmap();
		assertEquals(s.getResources().getDisplayMetrics().widthPixels, b.getWidth()); // decoded to the screen
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void slideshowAdvancesToNextPhoto() throws Exception {
		CachedPhotos.put("tags: sea", "A by X_p1_1.jpg", 200, 300, Color.RED);
		CachedPhotos.put("tags: sea", "B by Y_p2_1.jpg", 300, 200, Color.BLUE);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("currentPicsSelector", "tags: sea").putString("daydream_interval", "2").commit();
		DayframeActivity a = Robolectric.buildActivity(DayframeActivity.class).setup().get();
		MyImageSwitcher s = a.findViewById(R.id.daydream_img);
		// Loading runs in the background, so the looper is pumped until the first photo's view is
		// added.
		CachedPhotos.waitFor(() -> s.getChildCount() == 1);
		assertTrue(Color.red(shownColor(s)) > 200);
		// the next photo is decoded and shown only after the interval
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, s.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		CachedPhotos.waitFor(() -> s.getChildCount() == 2);
		assertTrue(Color.blue(shownColor(s)) > 200);

		// nothing cached for the selection: the slideshow closes
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("currentPicsSelector", "tags: none").commit();
		// A fresh activity reads the changed selector, finds no cached photos and is already
		// finishing after setup.
		assertTrue(Robolectric.buildActivity(DayframeActivity.class).setup().get().isFinishing());
	}

	@Test
	public void oneKindOfAnimationCombinedAnimatesEachPhoto() throws Exception {
		CachedPhotos.put("tags: sea", "A by X_p1_1.jpg", 200, 300, Color.RED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("currentPicsSelector", "tags: sea").putString("daydream_animations", "slide").commit();
		DayframeActivity a = Robolectric.buildActivity(DayframeActivity.class).setup().get();
		MyImageSwitcher s = a.findViewById(R.id.daydream_img);
		CachedPhotos.waitFor(() -> s.getChildCount() == 1);
		// two kinds are combined on about every other photo; with slides alone one is used (it hung before)
		for (int i = 0; i < 20; i++) {
			// Each call picks a new in-animation; twenty calls cover the photos on which two kinds
			// would be combined, and every set must hold one TranslateAnimation because slide is
			// the only kind enabled.
			s.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			AnimationSet in = (AnimationSet) s.getInAnimation();
			assertEquals(1, in.getAnimations().size());
			assertTrue(in.getAnimations().get(0) instanceof TranslateAnimation);
		}
	}

	@Test
	public void noAnimationChosenStillShowsEachPhoto() throws Exception {
		CachedPhotos.put("tags: sea", "A by X_p1_1.jpg", 200, 300, Color.RED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("currentPicsSelector", "tags: sea").putString("daydream_animations", "")
				.putBoolean("out_animations", true).commit();
		DayframeActivity a = Robolectric.buildActivity(DayframeActivity.class).setup().get();
		MyImageSwitcher s = a.findViewById(R.id.daydream_img);
		CachedPhotos.waitFor(() -> s.getChildCount() == 1);
		Bitmap next = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// With an empty animation list and out-animations on, this same bitmap instance must
		// become the current view's image.
		s.setBitmap(next);
		assertSame(next, ((BitmapDrawable) ((ImageView) s.getCurrentView()).getDrawable()).getBitmap());
	}
}
