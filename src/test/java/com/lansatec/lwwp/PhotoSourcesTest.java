/*
 * Robolectric tests, with native graphics, of where photos come from. They cover
 * PhotoUtils.fetchPhotoIds for each selectby source, the weather lookup, CacheService filling the
 * cache, MediaStore-backed local albums, and WidgetWorker updating a widget and then drawing a
 * collage. Settings keys carry a suffix, "" for the wallpaper or "_w" plus a widget id for a
 * widget, and fetch writes its keys with that suffix before listing ids. Expected ids are compared
 * in order as comma-joined strings.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSourcesTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Joins the ids in iteration order, so order matters; an empty collection gives "".
	 */
	static String ids(Collection<Photo> photos) {
		List<String> ids = new ArrayList<>();
		for (Photo p : photos)
			ids.add(p.id);
		return String.join(",", ids);
	}

	/** Sets the settings (key + what, value pairs) and fetches the list. */
	String fetch(String what, String... settings) {
		SharedPreferences.Editor e = prefs.edit();
		for (int i = 0; i < settings.length; i += 2)
			e.putString(settings[i] + what, settings[i + 1]);
		e.commit();
		return ids(PhotoUtils.fetchPhotoIds(what, app));
	}

	@Test
	public void cacheServiceCachesTheSourcesPhotos() throws Exception {
		StandIn.use(app);
		prefs.edit().putString("selectby", "2").putString("tags", "fog").commit();
		// Stores the selector for the current settings in currentPicsSelector, which is read back
		// below to find the cached files.
		PhotoUtils.setCurrentPicsSelector("", app);
		// handleIntent runs the service's work synchronously on the test thread, and "what" of ""
		// picks the unsuffixed settings.
		Robolectric.buildIntentService(CacheService.class, new Intent(app, CacheService.class).putExtra("what", ""))
				.create().handleIntent();
		Set<String> names = new HashSet<>();
		for (String path : PhotoUtils.getAllPhotosFromCache(prefs.getString("currentPicsSelector", ""))) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Only the header is decoded; a positive width shows the file is a readable image.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			assertTrue(path, o.outWidth > 0);
			// Drops the last underscore and everything after it, so a name like "x_p3_1.jpg"
			// becomes "x_p3".
			names.add(new File(path).getName().replaceAll("_[^_]*$", ""));
		}
		assertEquals(new HashSet<>(Arrays.asList("Pine forest path by Bram_p3", "Lighthouse in fog by Farah_p11",
				"Foggy canal by Emil_p21")), names);
	}

	@Test
	public void everySourceListsItsPhotos() throws Exception {
		StandIn.use(app);
		String[][] cases = { // selectby, setting, value, photos ("..." = only the first ones)
				{"1", "category", "abstract", "p12,p25,a3,a7"}, {"2", "tags", "snow,lake", "p4,p13,p16,p24,a8"},
				{"4", "color", "pink", "p19,p28"}, {"6", "map_lat", "38.71", "p11,p12,p27"},
				{"7", "instagram_type", "recent", "p28,a4,p27..."}, {"8", "author", "Farah", "p11,p12,p22"},
				{"10", "user", "Hana", "p15,p16,p24,a1,a2"}, {"11", "user_following", "Dario", "p13,p14,p23,a3,a4"},
				{"12", "user_favorites", "Goran", "p5,p11,p18,p22,p27,a6"}, {"13", "deviant_search", "geometry", "a3,a7"},
				{"14", "wikiart_type", "alltime", "a5,a2,a1,a8,a3,a6,a4,a7"},
				{"15", "wikiart_search", "Mira Voss", "a1,a2"}};
		String w = "_w3"; // widget settings
		// Longitude and radius are set once for the map case, whose latitude comes from the table.
		prefs.edit().putString("map_lon" + w, "-9.14").putString("panoramio_radius" + w, "5").commit();
		Set<String> selectors = new HashSet<>();
		for (String[] c : cases) {
			String got = fetch(w, "selectby", c[0], c[1], c[2]);
			String sel = PhotoUtils.getCurrentPicsSelector(w, app);
			// A trailing "..." means a prefix match: "p28,a4,p27..." becomes "p28,a4,p27,", so
			// more ids must follow the third one.
			assertTrue(c[0] + ": " + got, c[3].endsWith("...") ? got.startsWith(c[3].replace("...", ",")) : got.equals(c[3]));
			// Computing the selector twice must give the same key.
			assertEquals(sel, PhotoUtils.getCurrentPicsSelector(w, app));
			// A successful fetch records a lastWeb time under its selector.
			assertTrue(sel, prefs.getLong("lastWeb" + sel, 0) > 0);
			selectors.add(sel);
		}
		// Every source yields its own selector, so their caches do not collide.
		assertEquals(cases.length, selectors.size());
		assertTrue(PhotoUtils.httpGet(PhotoUtils.getRealPhotoUrl("p12")).contains("Tiled wall"));
		// minimum rating
		assertEquals("p11,p22", fetch(w, "selectby", "8", "rating", "80"));
		// wifi_only: nothing without wifi
		prefs.edit().putBoolean("wifi_only", true).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		// With no settings given, fetch reuses the author and rating already stored.
		assertEquals("", fetch(w));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// With Wi-Fi connected, the same stored settings give the earlier result again.
		assertEquals("p11,p22", fetch(w));
		// local albums (widget settings) from MediaStore: a readable file keeps its path, else a content uri
		File local = new File(app.getFilesDir(), "a.jpg");
		// An empty file is enough, because only readability decides which path is kept.
		new FileOutputStream(local).close();
		final List<String> args = new ArrayList<>();
		// The provider answers every "media" query with two rows, one readable and one not, and
		// records the selection arguments.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				args.addAll(Arrays.asList(a));
				MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "_display_name"});
				c.addRow(new Object[]{7, local.getPath(), "a.jpg"});
				c.addRow(new Object[]{8, "/gone/b.jpg", "b.jpg"});
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		prefs.edit().putString("selectby_w9", "5").putString("album_list_w9", "11 12").commit();
		List<Photo> albums = new ArrayList<>(PhotoUtils.fetchPhotoIds("_w9", app));
		// The space-separated album list became one selection argument per album.
		assertEquals(Arrays.asList("11", "12"), args);
		assertEquals(local.getPath(), albums.get(0).path);
		// The unreadable row falls back to a content uri built from its _id of 8.
		assertEquals("content://media/external/images/media/8", albums.get(1).path);
		assertEquals("local_albums", PhotoUtils.getCurrentPicsSelector("_w9", app));
		// the photo service unreachable: no photos, no crash
		prefs.edit().putString("photo_server", "http://127.0.0.1:1").commit();
		assertEquals("", fetch(w));
	}

	@Test
	public void weatherSourceShowsPhotosOfTheWeather() throws Exception {
		StandIn.use(app);
		prefs.edit().putString("selectby", "3").putString("lat", "38.72").putString("lon", "-9.16").commit();
		PhotoUtils.getWeather(app);
		assertEquals("fog", prefs.getString("weather_tags", null));
		assertEquals("Fog, 15°C", prefs.getString("weatherText", null));
		assertEquals("Maren Cove", prefs.getString("address", null));
		// lastWeather was stamped within the last minute.
		assertTrue(System.currentTimeMillis() - prefs.getLong("lastWeather", 0) < 60000);
		assertEquals("p3,p11,p21", fetch(""));
		// stale weather is asked again by the fetch; time_of_day puts day or night first
		prefs.edit().putLong("lastWeather", 0).putBoolean("time_of_day", true).commit();
		String got = fetch("", "lat", "60.12", "lon", "5.25");
		String tags = prefs.getString("weather_tags", "");
		assertTrue(tags, tags.equals("day,rain") || tags.equals("night,rain"));
		// Each of the two tag sets has its own expected list, and the clock decides which one
		// applies.
		assertEquals(tags.startsWith("day") ? "p2,p16,p26" : "p6,p23", got);
	}

	@Test
	public void widgetShowsNextPhotoThenCollage() throws Exception {
		StandIn.use(app);
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int wid = shadowOf(awm).createWidget(TVWidgetProvider.class, R.layout.widget_main);
		prefs.edit().putString("selectby_w" + wid, "4").putString("color_w" + wid, "pink").commit();
		// Cleared so getNextStartedService below returns what the worker started.
		shadowOf(app).clearStartedServices();
		String[] shown = {"_p19_", "_p28_"};
		for (int i = 0; i < 2; i++) {
			WidgetWorker.run(awm, wid, new RemoteViews(app.getPackageName(), R.layout.widget_main), true, app);
			// With two photos the index goes to 1 and then wraps to 0.
			assertEquals(String.valueOf((i + 1) % 2), prefs.getString("nextPhotoIndex" + wid, null));
			assertTrue(System.currentTimeMillis() - prefs.getLong("lastTime" + wid, 0) < 60000);
			// The pink photos appear in the table's order, p19 then p28.
			assertTrue(prefs.getString("current_widget_photo" + wid, ""), prefs.getString("current_widget_photo" + wid, "").contains(shown[i]));
			ImageView img = shadowOf(awm).getViewFor(wid).findViewById(R.id.img1);
			assertNotNull(((BitmapDrawable) img.getDrawable()).getBitmap());
			// the worker started CacheService for the widget: it fills the cache
			Intent cache = shadowOf(app).getNextStartedService();
			// Runs CacheService only if it was the next started service; the result is null when
			// the worker started none.
			if (cache != null && CacheService.class.getName().equals(cache.getComponent().getClassName()))
				Robolectric.buildIntentService(CacheService.class, cache).create().handleIntent();
		}
		prefs.edit().putString("type_w" + wid, "2").putString("collage_num_photos_w" + wid, "2")
				.putString("gap_w" + wid, "8").putInt("gap_color_w" + wid, Color.GREEN).commit();
		WidgetWorker.run(awm, wid, new RemoteViews(app.getPackageName(), R.layout.widget_main), true, app);
		ImageView fit = shadowOf(awm).getViewFor(wid).findViewById(R.id.img_fit);
		Bitmap b = ((BitmapDrawable) fit.getDrawable()).getBitmap();
		// Corner and centre show the gap colour while the middle of each half shows a photo, so
		// two photos sit side by side with gaps between and around them.
		assertEquals(Color.GREEN, b.getPixel(2, 2));
		assertEquals(Color.GREEN, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
		assertNotEquals(Color.GREEN, b.getPixel(b.getWidth() / 4, b.getHeight() / 2));
		assertNotEquals(Color.GREEN, b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2));
	}
}
