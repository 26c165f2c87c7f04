/*
 * Runs the wallpaper service and engine the way the system would. start writes settings and
 * creates the service with an accelerometer registered. It then attaches a bitmap surface through
 * AppStart.attach, sets preview mode and makes the engine visible, waiting until pictures are
 * loaded. Tests read the service's WallpaperUtils state and the surface bitmap, and send touch,
 * sensor and broadcast input. They settle after each step so that no background runner is still
 * working. start may be called several times in one test; each call builds a new service and
 * engine over the same preferences.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The live wallpaper as the system runs it: pictures, drawing, touch and shake, broadcast control. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The application's default preferences, which start writes, the service reads and the tests
	 * check.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	Service service;
	Service.WallpaperEngine engine;
	/**
	 * Replaced on every start; it stays null until the first start, which settle checks.
	 */
	WallpaperUtils wu;
	Bitmap surface, loading;
	boolean preview; // the engine is the chooser's preview

	/** Starts the wallpaper (source: tags "day") with these settings, keeps the first (loading) frame, waits for pictures. */
	void start(String... settings) throws Exception {
		StandIn.use(app);
		SharedPreferences.Editor e = prefs.edit().putString("selectby", "2").putString("tags", "day");
		// Settings are key/value pairs stored as strings; an odd count throws
		// ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < settings.length; i += 2)
			e.putString(settings[i], settings[i + 1]);
		e.commit();
		// Added before the service is created, so that a listener on the default accelerometer can
		// receive the events sent in touchAndShake.
		shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		service = Robolectric.buildService(Service.class).create().get();
		wu = service.wallpaperUtils;
		engine = (Service.WallpaperEngine) service.onCreateEngine();
		// wu.width and wu.height are floats; the surface takes their integer part.
		int w = (int) wu.width, h = (int) wu.height;
		AppStart.BitmapHolder holder = new AppStart.BitmapHolder(w, h);
		surface = holder.bitmap;
		AppStart.attach(engine, holder);
		// Sets preview on the wrapper that attach allocated; otherwise the field is false.
		ReflectionHelpers.setField(ReflectionHelpers.getField(engine, "mIWallpaperEngine"), "mIsPreview", preview);
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
		// Drains the work posted by onCreate and onSurfaceChanged, so the surface holds the first
		// frame before visibility starts loading pictures.
		shadowOf(Looper.getMainLooper()).idle();
		// Copied because later frames draw into the same bitmap.
		loading = surface.copy(Bitmap.Config.ARGB_8888, false);
		engine.onVisibilityChanged(true);
		CachedPhotos.waitFor(() -> !wu.currentPics.isEmpty());
		settle();
	}

	/** Waits until no runner works. */
	@After
	public void settle() throws InterruptedException {
		// Also runs after each test; the wait fails after 30 s if a runner stays busy.
		if (wu != null)
			CachedPhotos.waitFor(() -> !(wu.getNextRunner.running || wu.getNextRunnerSingle.running || wu.fetchPhotoIdsRunner.running
					|| wu.rebuildRunner.running || wu.fillCacheRunner.running));
	}

	void send(Intent intent) throws InterruptedException {
		app.sendBroadcast(intent);
		// Idling delivers the broadcast to the receivers on the main looper before settle waits
		// for the work it started.
		shadowOf(Looper.getMainLooper()).idle();
		settle();
	}

	/**
	 * Ids of the first picture's photos in order, one per cell for a collage.
	 */
	List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (Photo p : wu.currentPics.get(0).photos)
			ids.add(p.id);
		return ids;
	}

	/** The surface's centre shows the first picture (drawn centred, or from 0,0 when wider or higher). */
	void assertDrawn() {
		Bitmap b = wu.currentPics.get(0).b;
		int x = surface.getWidth() / 2, y = surface.getHeight() / 2;
		// For a surface 480 wide and a picture 1000 wide, x is min(240, 500) = 240, the same
		// column because the picture is drawn from 0; for a picture 200 wide it is 100, the centre
		// of a centred picture.
		assertEquals(b.getPixel(Math.min(x, b.getWidth() / 2), Math.min(y, b.getHeight() / 2)), surface.getPixel(x, y));
	}

	@Test
	public void drawsPicturesOfEachType() throws Exception {
		start("type", "1");
		// the first frame: black with the "Loading wallpaper" text in the middle
		assertEquals(Color.BLACK, loading.getPixel(2, 2));
		boolean text = false;
		// Scans the ten rows just above the centre across the whole width; any pixel that is not
		// black counts as text.
		for (int y = surface.getHeight() / 2 - 10; y < surface.getHeight() / 2; y++)
			for (int x = 0; x < surface.getWidth(); x++)
				text |= loading.getPixel(x, y) != Color.BLACK;
		assertTrue(text);
		assertDrawn();
		assertNotEquals(Color.BLACK, surface.getPixel(2, 2));
		// The shown photo's id is stored in preferences.
		assertEquals(wu.currentPics.get(0).photo.id, prefs.getString("current_photo_id", null));

		// A collage of four: one bitmap with one rectangle per photo, as wide as the desired
		// minimum width.
		start("type", "2", "collage_num_photos", "4");
		PicInfo collage = wu.currentPics.get(0);
		assertEquals(4, collage.photos.size());
		assertEquals(4, collage.rcts.size());
		assertEquals(wu.desiredMinimumWidth, collage.b.getWidth());
		assertDrawn();

		String fewest = app.getResources().getStringArray(R.array.force_screens_value)[1]; // the fewest screens offered
		// Type 3 with the fewest screens gives one picture per screen, so currentPics has that
		// many entries, and fit 3 makes the second one as wide as the surface.
		start("type", "3", "force", fewest, "fit", "3");
		assertEquals(Integer.parseInt(fewest), wu.currentPics.size());
		assertEquals(surface.getWidth(), wu.currentPics.get(1).b.getWidth());
		assertDrawn();
		// its preview, before the wallpaper is set, shows the first photo
		preview = true;
		// A preview engine, marked before this start, must also draw the first photo.
		start("type", "3", "force", fewest, "fit", "3");
		assertDrawn();
	}

	@Test
	public void touchAndShake() throws Exception {
		start("type", "2", "collage_width", "1", "gap", "8", "doubletap_action", "1", "twofingertap_action", "3");
		PicInfo info = wu.currentPics.get(0);
		int i = info.rcts.size() - 1;
		// getActualRct, given the surface size, yields the last cell's rectangle in surface
		// pixels; the taps land on its centre.
		Rct r = PhotoUtils.getActualRct(info.rcts.get(i), 8, 8, wu.width, wu.height);
		long t = SystemClock.uptimeMillis();
		// DOWN, UP, DOWN and UP at 0, 50, 100 and 150 ms after t, all with down time t: a double
		// tap.
		for (int k = 0; k < 4; k++)
			engine.onTouchEvent(MotionEvent.obtain(t, t + 50 * k, k % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
					r.x + r.w / 2, r.y + r.h / 2, 0));
		Intent options = shadowOf(app).getNextStartedActivity();
		assertEquals(OptionsDialog.class.getName(), options.getComponent().getClassName());
		Photo photo = info.photos.get(i);
		assertEquals(photo.id, options.getStringExtra("image_id"));
		assertEquals(photo.path, options.getStringExtra("image_path"));
		assertEquals(photo.title, options.getStringExtra("image_title"));
		// photoIndex tells the options which collage cell was tapped.
		assertEquals(i, options.getIntExtra("photoIndex", -1));
		assertTrue(options.getBooleanExtra("double_tap", false));

		// a shake: three strong accelerations 200 ms apart; three within a few ms (one jolt) are no shake
		SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		int before = sent.size();
		for (int k = 0; k < 6; k++) {
			// Timestamps are in nanoseconds: the first three at 0, 5 and 10 ms, the last three at
			// 2600, 2800 and 3000 ms, each with an x acceleration of 40.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setTimestamp((k < 3 ? k * 5 : 2000 + k * 200) * 1000000L)
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{40, 0, 0}).build());
			if (k == 2)
				assertEquals(before, shadowOf(app).getBroadcastIntents().size());
		}
		sent = shadowOf(app).getBroadcastIntents();
		// The shake ends in a broadcast that changes a single photo.
		assertEquals("CWW_ACTION_CHANGE_SINGLE_PHOTO", sent.get(sent.size() - 1).getAction());

		// a two-finger tap
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pp[1].id = 1;
		// Pointer 0 stays at 0,0 and pointer 1 is at 100,100.
		pc[1].x = pc[1].y = 100;
		t += 10000; // event times of a phone up for a while (the tap test takes time deltas <= 100 or > 2000 ms)
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP};
		// DOWN at t, then pointer index 1 down at t+20 and up at t+40; the pointer count is 1 for
		// the first event and 2 for the other two.
		for (int k = 0; k < 3; k++)
			engine.onTouchEvent(MotionEvent.obtain(t, t + 20 * k, actions[k] | (k > 0 ? 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0),
					k > 0 ? 2 : 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		// The two-finger tap ends in a broadcast that changes all the photos.
		assertEquals("CWW_ACTION_CHANGE_PHOTOS", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void broadcastsChangeCollage() throws Exception {
		// Gap 0, so the toggle loop below starts from 0 and comes back to it.
		start("type", "2", "collage_num_photos", "3", "gap", "0");
		List<String> before = ids();
		send(new Intent("CWW_ACTION_CHANGE_PHOTOS"));
		List<String> after = ids();
		// Every photo of the new collage must differ from the old ones.
		for (String id : after)
			assertFalse(before.contains(id));
		// Only cell 1 of three is replaced; cells 0 and 2 keep their ids.
		send(new Intent("CWW_ACTION_CHANGE_SINGLE_PHOTO").putExtra("photoIndex", 1));
		List<String> single = ids();
		assertEquals(after.get(0), single.get(0));
		assertNotEquals(after.get(1), single.get(1));
		assertEquals(after.get(2), single.get(2));

		// TOGGLE_GAPS cycles 0, 1, 4, 8, 16 and back to 0; each step redraws the collage into a
		// new bitmap while keeping the same photos, as the check after the loop shows.
		for (String gap : new String[]{"1", "4", "8", "16", "0"}) {
			Bitmap old = wu.currentPics.get(0).b;
			send(new Intent("CWW_ACTION_TOGGLE_GAPS"));
			assertEquals(gap, prefs.getString("gap", null));
			assertNotSame(old, wu.currentPics.get(0).b);
		}
		assertEquals(single, ids());
		assertDrawn();
	}

	@Test
	public void broadcastsControlClassic() throws Exception {
		start("type", "1", "fit_classic", "2", "filter", "3", "particle", "0");
		// Saves the current settings (particle "0", fit_classic "2") as profile p.mcp, which
		// LOAD_PREFS restores later.
		Utils.saveAllPrefs("p", ".mcp", prefs);
		File file = new File(app.getFilesDir(), "mine.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.rgb(0, 200, 0));
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Sets a photo from a local 200 by 100 file; its id extra becomes the current photo's id.
		send(new Intent("CWW_ACTION_SET_PHOTO").putExtra("image_path", file.getPath())
				.putExtra("image_title", "Mine").putExtra("image_id", "mine"));
		assertEquals("mine", wu.currentPics.get(0).photo.id);
		assertDrawn();

		// TOGGLE_FIT cycles fit_classic through 2, 3, 4, 5 and back to 2; only at 2 is the bitmap
		// no wider than the surface.
		for (String fit : new String[]{"3", "4", "5", "2"}) {
			send(new Intent("CWW_ACTION_TOGGLE_FIT"));
			assertEquals(fit, prefs.getString("fit_classic", null));
			assertEquals(fit.equals("2"), wu.currentPics.get(0).b.getWidth() <= wu.width);
		}
		// BGCOLOR sets dominant_color_detection to "2"; PARTICLES turns particle from "0" to "1",
		// which fills service.particles.
		send(new Intent("CWW_ACTION_TOGGLE_BGCOLOR"));
		assertEquals("2", prefs.getString("dominant_color_detection", null));
		send(new Intent("CWW_ACTION_TOGGLE_PARTICLES"));
		assertEquals("1", prefs.getString("particle", null));
		assertFalse(service.particles.isEmpty());

		// the original photo for 5 s
		send(new Intent("CWW_ACTION_SHOW_ORIG"));
		// SHOW_ORIG sets filter to 0 with tempfilter on; later tempfilter goes off and filter is
		// back to 3, and waitFor allows up to 30 s for that.
		assertEquals("0", prefs.getString("filter", null));
		assertTrue(prefs.getBoolean("tempfilter", false));
		CachedPhotos.waitFor(() -> !prefs.getBoolean("tempfilter", true));
		assertEquals("3", prefs.getString("filter", null));

		// Loading the profile saved at the start restores particle "0" and fit_classic "2".
		send(new Intent("CWW_ACTION_LOAD_PREFS").putExtra("PROFILE", "p.mcp"));
		assertEquals("0", prefs.getString("particle", null));
		// the Locale/Tasker plug-in's broadcast to the manifest's receiver
		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
		android.os.Bundle bundle = new android.os.Bundle();
		bundle.putString("com.lansatec.lwwp.tasker.ACTION", "CWW_ACTION_TOGGLE_FIT");
		// The bundle's action string names the broadcast to run: TOGGLE_FIT moves fit_classic from
		// the profile's 2 to 3.
		send(new Intent(fire).putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
		assertEquals("3", prefs.getString("fit_classic", null));
		// An action and a profile name joined by '#': loading p.mcp brings fit_classic back to 2.
		bundle.putString("com.lansatec.lwwp.tasker.ACTION", "CWW_ACTION_LOAD_PREFS#p.mcp");
		send(new Intent(fire).putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
		assertEquals("2", prefs.getString("fit_classic", null));
	}
}
