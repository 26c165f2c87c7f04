/*
 * Runs a full-screen slideshow that keeps the screen on. onCreate reads the interval and the
 * screen size, then loads photo paths from the MediaStore albums or from the current selector's
 * cache folder, and finishes when there are none. While the activity is resumed, the next runnable
 * fires on the main thread once per interval: it hands one decode to Utils.executor and
 * reschedules itself. The decoded bitmap is posted back to the main thread for the switcher.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/** DayframeActivity
 * Full-screen slideshow of the photos of the current selection (from the cache) or of the local
 * albums. Every daydream_interval seconds the next photo, decoded to the screen's size in the
 * background, goes to the MyImageSwitcher, which animates it in with the daydream settings.
 */
public class DayframeActivity extends Activity {
	static final String TAG = "CWW DayframeActivity";

	/**
	 * Bound to the main looper, so both the tick and the bitmap hand-off run on the UI thread that
	 * owns the switcher.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MyImageSwitcher switcher;
	private String[] photos;
	private int index = 0;
	private long interval;
	private int width, height;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			final Photo photo = new Photo();
			photo.path = photos[index];
			// The index advances before the decode starts and wraps at the end, so an unreadable
			// photo is simply passed over at the next tick; with 3 photos the order is 0, 1, 2, 0,
			// 1.
			index = (index + 1) % photos.length;
			Utils.executor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap b = decode(photo);
					if (b == null)
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The background decode can finish after the activity has started
							// closing; the bitmap is then dropped instead of being set on a dying
							// view.
							if (!isFinishing())
								switcher.setBitmap(b);
						}
					});
				}
			});
			// Rescheduled whether or not this photo decodes, so one bad file does not stop the
			// slideshow.
			handler.postDelayed(this, interval);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.daydream);
		switcher = (MyImageSwitcher) findViewById(R.id.daydream_img);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The setting is in seconds, kept as text; the default "10" gives 10000 ms between photos.
		interval = Long.parseLong(prefs.getString("daydream_interval", "10")) * 1000;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;

		// Reads the wallpaper's selector key, with no widget suffix; "local_albums" means
		// MediaStore, and any other value names a cache folder.
		String selector = prefs.getString("currentPicsSelector", "All");
		try {
			if (selector.equals("local_albums"))
				photos = PhotoUtils.fetchFromMediaStore(this);
			else
				photos = PhotoUtils.getAllPhotosFromCache(selector);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		// With nothing to show the activity closes; onResume checks the same condition, so the
		// tick never runs on a null or empty array.
		if (photos == null || photos.length == 0)
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (photos != null && photos.length > 0)
			handler.post(next);
	}

	@Override
	protected void onPause() {
		// Stops the ticks while paused; onResume posts next again, and the slideshow continues
		// from the stored index.
		handler.removeCallbacks(next);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(next);
		super.onDestroy();
	}

	/** The photo covering the screen (centre crop), decoded with a sample size; null when it cannot be read. */
	private Bitmap decode(Photo photo) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// This first pass only reads the image size into bounds; fill then decodes again,
			// sampled and cropped to the screen's width and height.
			PhotoUtils.decodeFromPathOrUri(photo, bounds, this);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
				return null;
			return PhotoUtils.fill(bounds.outWidth, bounds.outHeight, width, height, photo, this);
		} catch (Throwable e) {
			Log.e(TAG, e.toString(), e);
			return null;
		}
	}
}
