/*
 * Robolectric tests, with native graphics, of the picture side of PhotoUtils and the wallpaper
 * service. They check the collage layout, the three-finger tap that maps a touch point back to a
 * photo index, and each numbered filter of filterBitmap through pixel statistics. A last test
 * checks that the filter dialog stores its seek bar values in preferences. Settings are written to
 * the default preferences before each call, because the tested outcomes depend on them.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPicturesTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** A three-finger tap lifted at (x, y). */
	static MotionEvent threeFingerTap(float x, float y) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[3];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[3];
		for (int k = 0; k < 3; k++) {
			pp[k] = new MotionEvent.PointerProperties();
			pp[k].id = k;
			pc[k] = new MotionEvent.PointerCoords();
			pc[k].x = x + k;
			pc[k].y = y;
		}
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				3, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void collageRectsAreHitByTheTapArithmetic() throws Exception {
		StandIn.use(app);
		prefs.edit().putString("type", "2").putString("selectby", "4").putString("color", "blue")
				.putString("collage_num_photos", "4").putString("collage_layout", "2").putString("gap", "16")
				.putBoolean("has_border", false).putInt("gap_color", Color.GREEN).putString("threefingertap_action", "2")
				.commit();
		// picsMap is a static field and is not reset between tests, so it is cleared to keep
		// earlier photos out of this collage.
		PhotoUtils.picsMap.clear();
		Service service = Robolectric.buildService(Service.class).create().get();
		// Runs the fetch step directly on the test thread instead of waiting for it to be
		// scheduled.
		service.wallpaperUtils.getNextRunner.run();
		PicInfo info = service.wallpaperUtils.currentPics.get(0);
		Service.WallpaperEngine engine = (Service.WallpaperEngine) service.onCreateEngine();
		int w = info.b.getWidth(), h = info.b.getHeight();
		// The collage is exactly as wide as the service's desired minimum width.
		assertEquals(service.wallpaperUtils.desiredMinimumWidth, w);
		assertEquals(4, info.photos.size());
		Rct[] r = new Rct[4];
		// The minimums start at the far edges and the maximums at 0, so the first rect sets both.
		float minX = w, minY = h, maxX = 0, maxY = 0;
		for (int i = 0; i < 4; i++) {
			// Called with 16 and 0, the gap and border settings written above, to get each photo's
			// rect in the w by h picture.
			r[i] = PhotoUtils.getActualRct(info.rcts.get(i), 16, 0, w, h);
			minX = Math.min(minX, r[i].x);
			minY = Math.min(minY, r[i].y);
			maxX = Math.max(maxX, r[i].x + r[i].w);
			maxY = Math.max(maxY, r[i].y + r[i].h);
		}
		// no border: the rects reach the sides; no overlap, each one gap from its nearest neighbour
		assertEquals(0, minX, 0.5f);
		assertEquals(0, minY, 0.5f);
		assertEquals(w, maxX, 0.5f);
		assertEquals(h, maxY, 0.5f);
		for (int i = 0; i < 4; i++) {
			// Starts at w so any real gap is smaller.
			float nearest = w;
			for (int j = 0; j < 4; j++)
				if (j != i)
					nearest = Math.min(nearest, Math.max(Math.max(r[j].x - r[i].x - r[i].w, r[i].x - r[j].x - r[j].w),
							Math.max(r[j].y - r[i].y - r[i].h, r[i].y - r[j].y - r[j].h)));
			assertEquals(16, nearest, 0.1f);
			// the tap at a photo's centre picks that photo
			float cx = r[i].x + r[i].w / 2, cy = r[i].y + r[i].h / 2;
			// A colour other than the gap colour at the centre shows that a photo was drawn there.
			assertNotEquals(Color.GREEN, info.b.getPixel((int) cx, (int) cy));
			engine.onTouchEvent(threeFingerTap(cx, cy));
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			Intent tap = sent.get(sent.size() - 1);
			assertEquals("CWW_ACTION_CHANGE_SINGLE_PHOTO", tap.getAction());
			// The broadcast index must equal the loop index, so the rect order matches the photo
			// order.
			assertEquals(i, tap.getIntExtra("photoIndex", -1));
		}
		// Eight pixels past the first rect's right edge is the middle of a 16-pixel gap, which
		// must show the gap colour.
		assertEquals(Color.GREEN, info.b.getPixel(Math.round(r[0].x + r[0].w + 8), h / 2));
		// Column 1 lies inside a photo because there is no border.
		assertNotEquals(Color.GREEN, info.b.getPixel(1, h / 2));
	}

	static int[] rgb(int c) {
		return new int[]{Color.red(c), Color.green(c), Color.blue(c)};
	}

	static float meanLum(Bitmap b) {
		float sum = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				sum += PhotoUtils.lum(b.getPixel(x, y));
		// Averages PhotoUtils.lum over every pixel. A bitmap with no pixels would give 0f / 0,
		// which is NaN.
		return sum / (b.getWidth() * b.getHeight());
	}

	@Test
	public void filtersChangeThePixels() {
		// The source is a gradient: red rises with x and green with y in steps of 8, from 0 to
		// 248, and blue is fixed at 100. The grey image is flat 120 with one white pixel at index
		// n*n/2 + n/2, which is row 16, column 16.
		int n = 32;
		int[] px = new int[n * n], flat = new int[n * n];
		for (int i = 0; i < px.length; i++) {
			px[i] = Color.rgb(i % n * 8, i / n * 8, 100);
			flat[i] = i == n * n / 2 + n / 2 ? Color.WHITE : Color.rgb(120, 120, 120);
		}
		Bitmap src = Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888);
		Bitmap grey = Bitmap.createBitmap(flat, n, n, Bitmap.Config.ARGB_8888);
		prefs.edit().putInt("brightness", 140).putInt("contrast", 100).putInt("gamma", 200).putInt("saturation", 0)
				.putInt("hue", 0).putInt("posterize", 2).putInt("threshold", 100).putInt("colortone", 100)
				.putInt("vignette", 100).putInt("focus", 10).putInt("blur", 8).putInt("oilpaint", 2).commit();
		float mean = meanLum(src);
		// The empty third argument matches the unsuffixed keys written above. Filters 1 and 2 must
		// raise mean luminance by more than 50 and 20.
		assertTrue(meanLum(PhotoUtils.filterBitmap(src, 1, "", prefs)) > mean + 50);
		assertTrue(meanLum(PhotoUtils.filterBitmap(src, 2, "", prefs)) > mean + 20);
		Set<Integer> levels = new HashSet<>();
		Bitmap sat = PhotoUtils.filterBitmap(src, 3, "", prefs), hue = PhotoUtils.filterBitmap(src, 4, "", prefs);
		Bitmap post = PhotoUtils.filterBitmap(src, 5, "", prefs), thr = PhotoUtils.filterBitmap(src, 6, "", prefs);
		Bitmap tone = PhotoUtils.filterBitmap(src, 7, "", prefs);
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) {
				int[] s = rgb(sat.getPixel(x, y));
				// Every channel is within 2 of the others, so the pixel is grey.
				assertTrue(Math.abs(s[0] - s[1]) <= 2 && Math.abs(s[1] - s[2]) <= 2);
				for (int v : rgb(post.getPixel(x, y)))
					levels.add(v);
				int t = thr.getPixel(x, y);
				assertTrue(t == Color.BLACK || t == Color.WHITE);
				int[] c = rgb(tone.getPixel(x, y)); // every pixel one tone: its grey times fixed factors
				int[] m = rgb(tone.getPixel(n / 2, n / 2));
				// Pixels with little blue, or with red or green near 255, are skipped because
				// clipping and rounding distort the ratio.
				if (c[2] > 40 && c[0] < 250 && c[1] < 250)
					assertEquals((float) m[0] / m[2], (float) c[0] / c[2], 0.1f);
			}
		// Values are pooled over all channels and pixels, so at most two levels appear in the
		// whole image.
		assertTrue(levels.toString(), levels.size() <= 2);
		int[] red = rgb(hue.getPixel(n - 1, 0)); // (248, 0, 100) turned half round the colour wheel
		// After the hue turn, the source's strongest-red pixel has more green than red.
		assertTrue(red[0] < red[1]);
		Bitmap vig = PhotoUtils.filterBitmap(grey, 8, "", prefs);
		// The corner must be more than 20 luminance darker than the quarter point of the flat grey
		// image.
		assertTrue(PhotoUtils.lum(vig.getPixel(0, 0)) < PhotoUtils.lum(vig.getPixel(n / 4, n / 4)) - 20);
		Bitmap focus = PhotoUtils.filterBitmap(grey, 9, "", prefs);
		// Filter 9 keeps the centre pixel exactly, yet changes the corner of the gradient.
		assertEquals(Color.WHITE, focus.getPixel(n / 2, n / 2));
		Bitmap sharp = PhotoUtils.filterBitmap(src, 9, "", prefs); // corners blurred
		assertNotEquals(src.getPixel(0, 0), sharp.getPixel(0, 0));
		// Filter 10 replaces the lone white centre pixel of the grey image with the surrounding
		// 120 grey.
		assertEquals(Color.rgb(120, 120, 120), PhotoUtils.filterBitmap(grey, 10, "", prefs).getPixel(n / 2, n / 2));
	}

	@Test
	public void filterDialogStoresItsParameters() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Filter 0 opens no dialog at all.
		PhotoUtils.showFilterDialog("filter", 0, "", a);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With filter 9 and suffix "42" the dialog shows two bars, and the third is gone.
		PhotoUtils.showFilterDialog("filter_w", 9, "42", a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, d.findViewById(R.id.seekBar3).getVisibility());
		((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(20);
		((SeekBar) d.findViewById(R.id.seekBar2)).setProgress(4);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work so anything the click posted has finished before
		// preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		// A progress of 20 is stored as 30 and a progress of 4 as 6, under keys carrying the "42"
		// suffix.
		assertEquals(30, prefs.getInt("focus42", 0));
		assertEquals(6, prefs.getInt("blur42", 0));
	}
}
