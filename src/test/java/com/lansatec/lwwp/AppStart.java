/*
 * Runs the app under Robolectric as a demonstration and saves three PNG pictures into
 * target/start: the launcher activity, one frame of the live wallpaper, and the options activity
 * that a double tap opens. It writes preferences first, then builds the launcher activity. Next it
 * creates the wallpaper service and engine, hands the engine a bitmap-backed surface through
 * attach, and drives onCreate, onSurfaceChanged and onVisibilityChanged in that order. The main
 * looper is advanced in virtual time while real time passes for background photo work, for up to
 * 60 s.
 */
package com.lansatec.lwwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (not a test: run with -Dtest=AppStart): the launcher activity and the live wallpaper with
 * Robolectric as the host and the photo-service stand-in in-process; pictures go to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	/**
	 * Relative to the working directory; start creates it with mkdirs before the first save.
	 */
	static final File OUT = new File("target/start");

	/** A wallpaper surface whose canvas draws into a bitmap. */
	static class BitmapHolder extends BaseSurfaceHolder {
		/**
		 * Receives every frame: each lockCanvas wraps this same bitmap and unlockCanvasAndPost
		 * does nothing, so after a draw it holds the latest frame.
		 */
		final Bitmap bitmap;

		BitmapHolder(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Lets the engine read a frame size equal to the bitmap's width and height.
			setSurfaceFrameSize(width, height);
		}

		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		/**
		 * The dirty rectangle is ignored; the whole bitmap is handed out.
		 */
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setKeepScreenOn(boolean on) { }
		@Override public void onUpdateSurface() { }
		@Override public void onRelayoutContainer() { }
		@Override public boolean onAllowLockCanvas() { return true; }
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIn.use(app);
		// commit() writes synchronously, so the values are in place before the activity and
		// service read them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selectby", "2")
				.putString("tags", "sea").putString("doubletap_action", "1").commit();
		OUT.mkdirs();

		// the launcher activity, as the launcher starts it
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through resume and lays out its window, so the decor view has
		// a size when save draws it.
		save(Robolectric.buildActivity(OpenActivity.class, launch).setup().get(), "launcher.png");

		// the live wallpaper: the host's part of what the system does
		OpenActivityTest.setOurWallpaper(app);
		Service service = Robolectric.buildService(Service.class).create().get();
		Service.WallpaperEngine engine = (Service.WallpaperEngine) service.onCreateEngine();
		// With the class's qualifiers (360 by 640 dp at xhdpi, density 2) this is 720 by 1280
		// pixels.
		int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
		BitmapHolder holder = new BitmapHolder(w, h);
		// Must come before onCreate, since the engine draws on the holder set here.
		attach(engine, holder);
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
		engine.onVisibilityChanged(true);
		// The deadline is in real time because looper time is virtual; each pass advances the
		// looper 100 ms and sleeps 50 ms so background threads can post their results.
		long end = System.currentTimeMillis() + 60000;
		while (service.wallpaperUtils.currentPics.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		if (service.wallpaperUtils.currentPics.isEmpty())
			throw new AssertionError("no photo drawn within 60 s");
		// Gives the first picture's drawing 600 ms of looper time to finish before the frame is
		// saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		save(holder.bitmap, "wallpaper.png");

		// a double tap opens the quick options
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at the screen centre, each a DOWN and then an UP 50 ms later:
		// events at t, t+50, t+100 and t+150.
		for (long dt : new long[]{0, 100})
			for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
				engine.onTouchEvent(MotionEvent.obtain(t + dt, t + dt + (action == MotionEvent.ACTION_UP ? 50 : 0), action, w / 2f, h / 2f, 0));
		// The double tap starts the options activity; its intent is reused to build that activity
		// and take its picture.
		Intent options = shadowOf(app).getNextStartedActivity();
		save(Robolectric.buildActivity(OptionsDialog.class, options).setup().get(), "options.png");
		System.out.println("Pictures: " + OUT.getAbsolutePath() + "/{launcher,wallpaper,options}.png");
	}

	/** What the system's attach() sets up: the engine draws on getSurfaceHolder() and asks isPreview() (false here). */
	static void attach(Service.WallpaperEngine engine, BitmapHolder holder) throws Exception {
		// The engine's holder field, which getSurfaceHolder returns.
		ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
		// Unsafe.allocateInstance creates the wrapper without running its constructor, so all its
		// fields stay zero or null and mIsPreview reads false.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", unsafe.getClass().getMethod("allocateInstance", Class.class)
				.invoke(unsafe, Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
	}

	/**
	 * The decor view must already be laid out, since createBitmap rejects a zero width or height.
	 */
	static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		save(b, name);
	}

	/**
	 * PNG at quality 100; an existing file of that name is overwritten.
	 */
	static void save(Bitmap b, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
