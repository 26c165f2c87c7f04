/*
 * Serves the wallpaper and the widgets with photos. fetchPhotoIds turns the settings under one
 * suffix into a photo list, taken either from MediaStore images or from the configured photo
 * service's JSON list. getNextPhoto walks such a list from a stored index, and loadFromWebOrCache
 * gives each photo a local file, downloading it into a cache folder named after
 * getCurrentPicsSelector. The decode helpers read the bounds first, then sample and scale to a
 * target size. getCollage and drawCollage place filled photos into layouts read from a raw
 * resource, and filterBitmap applies filters 1 to 10, whose parameters showFilterDialog edits in
 * the default preferences.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Photo lists of the sources (photo service or local albums), the download cache, decoding and
 * scaling, collages, filters and their dialogs, weather and wallpaper checks.
 * A setting's key is its base name plus `what`: "" for the wallpaper, "_w"+widgetId for a widget.
 * Members taking an `id` ("" wallpaper, widget id as text) use "_w"+id as `what` for a widget.
 */
public class PhotoUtils {
	static final String TAG = "CWW PhotoUtils";
	static final String DEFAULT_SERVER = "http://localhost:8765";
	// last read photo_server setting, so getRealPhotoUrl needs no context
	static volatile String server = DEFAULT_SERVER;

	// photo list of each selector
	public static Map<String, List<Photo>> picsMap = Collections.synchronizedMap(new HashMap<String, List<Photo>>());

	// selector names by selectby; 9 has no source
	static final String[] SOURCES = {"All", "category", "tags", "weather", "color", "local_albums", "map",
			"social", "author", "All", "user", "following", "favorites", "art", "popular art", "artist"};

	// filter -> its parameters: key (+id), label, {min, max, default}
	static final String[][] PARAM_KEYS = {{}, {"brightness", "contrast"}, {"gamma"}, {"saturation"}, {"hue"},
			{"posterize"}, {"threshold"}, {"colortone"}, {"vignette"}, {"focus", "blur"}, {"oilpaint"}};
	/**
	 * Parallel to PARAM_KEYS: the label of each parameter, at the same filter and parameter index.
	 */
	static final int[][] PARAM_LABELS = {{}, {R.string.brightness, R.string.contrast}, {R.string.amount},
			{R.string.saturation}, {R.string.hue}, {R.string.levels_per_color}, {R.string.white_threshold},
			{R.string.tone}, {R.string.amount}, {R.string.focus, R.string.blur}, {R.string.radius}};
	/**
	 * Also parallel to PARAM_KEYS, one {min, max, default} per parameter; for example, filter 9
	 * has focus 10..100 (default 40) and blur 2..16 (default 8).
	 */
	static final int[][][] PARAM_RANGES = {{}, {{0, 200, 110}, {0, 200, 130}}, {{10, 300, 150}}, {{0, 200, 160}},
			{{0, 360, 240}}, {{2, 32, 4}}, {{0, 255, 128}}, {{0, 100, 50}}, {{0, 100, 50}}, {{10, 100, 40}, {2, 16, 8}},
			{{1, 5, 2}}};
	// colour tones (r, g, b factors of the grey value), one chosen by filter_params
	static final float[][] TONES = {{1.07f, 0.95f, 0.75f}, {0.8f, 0.92f, 1.12f}, {0.88f, 1.06f, 0.86f},
			{1.1f, 0.85f, 0.9f}, {1.12f, 1.0f, 0.6f}};

	/**
	 * what("") gives "" and what("12") gives "_w12".
	 */
	static String what(String id) {
		return id.length() == 0 ? "" : "_w" + id;
	}

	/**
	 * Drops trailing slashes so that "/photos" and "/weather" can be appended without a double
	 * slash: "host/api//" becomes "host/api". It also refreshes server as a side effect.
	 */
	static String base(SharedPreferences prefs) {
		String s = prefs.getString("photo_server", DEFAULT_SERVER).trim();
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		server = s;
		return s;
	}

	/** The q parameter of the photo service for a source. */
	static String query(int selectby, String what, SharedPreferences prefs) {
		switch (selectby) {
			case 1: return prefs.getString("category" + what, "");
			case 2: return prefs.getString("tags" + what, "");
			// Has no what suffix: weather tags are shared by the wallpaper and every widget, and
			// getWeather writes them.
			case 3: return prefs.getString("weather_tags", "");
			case 4: return prefs.getString("color" + what, "");
			// For example, lat "1.5", lon "2" and no radius stored give "1.5,2,10".
			case 6: return prefs.getString("map_lat" + what, "0") + "," + prefs.getString("map_lon" + what, "0") + ","
					+ prefs.getString("panoramio_radius" + what, "10");
			case 7: return prefs.getString("instagram_type" + what, "popular");
			case 8: return prefs.getString("author" + what, "");
			case 10: return prefs.getString("user" + what, "");
			case 11: return prefs.getString("user_following" + what, "");
			case 12: return prefs.getString("user_favorites" + what, "");
			case 13: return prefs.getString("deviant_search" + what, "");
			case 14: return prefs.getString("wikiart_type" + what, "alltime");
			case 15: return prefs.getString("wikiart_search" + what, "");
			default: return "";
		}
	}

	static int selectby(String what, SharedPreferences prefs) {
		// A stored value that is not a number throws NumberFormatException to the caller.
		return Integer.parseInt(prefs.getString("selectby" + what, "1"));
	}

	/** e.g. "tags: sea,sky", "weather: night,rain", "tags: sea (rating 50+)"; "local_albums" for local albums. */
	public static String getCurrentPicsSelector(String what, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int selectby = selectby(what, prefs);
		if (selectby == 5)
			return "local_albums";
		// Selectby 0 or any index outside SOURCES falls back to "All"; the query is then ""
		// through query's default case.
		String s = (selectby > 0 && selectby < SOURCES.length ? SOURCES[selectby] : "All") + ": "
				+ query(selectby, what, prefs);
		// Rating "0" or empty adds nothing, so tags "sea,sky" with rating "50" give "tags: sea,sky
		// (rating 50+)". The string also becomes the cache folder name and part of the lastWeb
		// key, so changing its format moves both.
		String rating = prefs.getString("rating" + what, "0");
		if (rating.length() > 0 && !rating.equals("0"))
			s += " (rating " + rating + "+)";
		return s;
	}

	public static void setCurrentPicsSelector(String what, Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("currentPicsSelector" + what, getCurrentPicsSelector(what, ctx)).commit();
	}

	/** The photo list of the source set by the settings with suffix what, in the source's order. */
	public static Set<Photo> fetchPhotoIds(String what, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Keeps the source's order; because Photo equality is by id, a later entry whose id is
		// already present is dropped.
		Set<Photo> photos = new LinkedHashSet<Photo>();
		int selectby = selectby(what, prefs);
		if (selectby == 5) {
			photos.addAll(queryMediaStore(ctx, prefs.getString("album_list" + what, "")));
			return photos;
		}
		if (prefs.getBoolean("wifi_only", false)) {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Without a connected wifi network an empty set comes back, which callers cannot tell
			// apart from a source with no photos.
			if (wifi == null || !wifi.isConnected()) {
				Log.i(TAG, "wifi_only and no wifi: no photo list");
				return photos;
			}
		}
		if (selectby == 3) {
			// intervalWeather is in minutes: "60" gives 3600000 ms. The weather is also refreshed
			// when weather_tags was never stored, and this happens before the query is built, so
			// the request uses the fresh tags.
			long interval = Long.parseLong(prefs.getString("intervalWeather", "60")) * 60000L;
			if (!prefs.contains("weather_tags") || System.currentTimeMillis() - prefs.getLong("lastWeather", 0) > interval)
				getWeather(ctx);
		}
		String selector = getCurrentPicsSelector(what, ctx);
		try {
			// Every parameter value is URL-encoded, so tags "sea sky" are sent as "q=sea+sky".
			String url = base(prefs) + "/photos?source=" + selectby
					+ "&q=" + URLEncoder.encode(query(selectby, what, prefs), "UTF-8")
					+ "&rating=" + URLEncoder.encode(prefs.getString("rating" + what, "0"), "UTF-8");
			JSONArray list = new JSONArray(httpGet(url));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Photo p = new Photo();
				// id is required; a missing id throws JSONException and loses the whole list.
				// title, author and image fall back to "".
				p.id = o.getString("id");
				p.title = o.optString("title") + " by " + o.optString("author");
				p.url = o.optString("image");
				photos.add(p);
			}
			// The lastWeb time for this selector is stored only after a complete, parsed list.
			prefs.edit().putLong("lastWeb" + selector, System.currentTimeMillis()).commit();
			Log.i(TAG, "Fetched " + photos.size() + " for " + selector);
		} catch (Exception e) {
			Log.e(TAG, "Photo list failed for " + selector + ": " + e, e);
			// Cleared, so a failure partway through parsing never returns a partial list.
			photos.clear();
		}
		return photos;
	}

	static String httpGet(String url) throws IOException {
		HttpURLConnection c = open(url);
		try {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			// The whole body is held in memory and decoded as UTF-8.
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		// getResponseCode performs the request. Any status other than 200 disconnects and throws,
		// so callers only ever receive connections with an OK body. Timeouts are 15 s to connect
		// and 30 s per read.
		int code = c.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			c.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return c;
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[16384];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
	}

	/** Images of the MediaStore buckets in albumList (space separated bucket ids). */
	static List<Photo> queryMediaStore(Context ctx, String albumList) {
		List<Photo> photos = new ArrayList<Photo>();
		if (albumList == null || albumList.trim().length() == 0)
			return photos;
		// "12 34" gives two bucket ids and the selection "bucket_id IN (?,?)": one placeholder per
		// id, with the ids passed as selection arguments.
		String[] buckets = albumList.trim().split("\\s+");
		StringBuilder selection = new StringBuilder(MediaStore.Images.Media.BUCKET_ID + " IN (");
		for (int i = 0; i < buckets.length; i++)
			selection.append(i == 0 ? "?" : ",?");
		selection.append(")");
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor c = ctx.getContentResolver().query(uri, new String[]{MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME}, selection.toString(), buckets, null);
		if (c == null)
			return photos;
		try {
			// _ID must exist (otherwise an exception is thrown); DATA and DISPLAY_NAME are
			// optional and give -1 when absent.
			int idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int dataCol = c.getColumnIndex(MediaStore.Images.Media.DATA);
			int nameCol = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			while (c.moveToNext()) {
				Photo p = new Photo();
				long id = c.getLong(idCol);
				p.id = String.valueOf(id);
				p.title = nameCol >= 0 ? c.getString(nameCol) : p.id;
				String data = dataCol >= 0 ? c.getString(dataCol) : null;
				// The file path is used when it can be read; otherwise a content uri is built from
				// the id, and decodeFromPathOrUri opens that through the resolver.
				p.path = data != null && new File(data).canRead() ? data : ContentUris.withAppendedId(uri, id).toString();
				photos.add(p);
			}
		} finally {
			c.close();
		}
		return photos;
	}

	/** Paths of the photos of the wallpaper's local albums. */
	public static String[] fetchFromMediaStore(Context ctx) {
		// Uses album_list with no suffix, i.e. the wallpaper's albums, in the order MediaStore
		// returns them, since no sort is given.
		List<Photo> photos = queryMediaStore(ctx,
				PreferenceManager.getDefaultSharedPreferences(ctx).getString("album_list", ""));
		String[] paths = new String[photos.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = photos.get(i).path;
		return paths;
	}

	static File cacheRoot() {
		return new File(Environment.getExternalStorageDirectory(), "MCPhoto/" + Utils.IMAGE_CACHE_DIR);
	}

	/** The cache folder of a selector: the selector without chars outside [A-Za-z0-9_]. */
	static File cacheDir(String selector) {
		// "tags: sea,sky (rating 50+)" becomes "tagsseaskyrating50"; a selector with no such
		// characters left maps to "All".
		String name = selector.replaceAll("[^A-Za-z0-9_]", "");
		return new File(cacheRoot(), name.length() > 0 ? name : "All");
	}

	/** Image files of a folder, oldest download first; null when the folder is missing. */
	static String[] listImages(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return null;
		List<File> images = new ArrayList<File>();
		// Each file's time is read once, so the comparator sees stable values even if files are
		// touched during the sort; ties are broken by name for a fixed order.
		final Map<File, Long> time = new HashMap<File, Long>();
		for (File f : files)
			if (f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)")) {
				images.add(f);
				time.put(f, f.lastModified());
			}
		Collections.sort(images, (a, b) -> {
			int c = Long.compare(time.get(a), time.get(b));
			return c != 0 ? c : a.getName().compareTo(b.getName());
		});
		String[] paths = new String[images.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = images.get(i).getAbsolutePath();
		return paths;
	}

	/** A cached photo from its path "<title>_<id>_<n>.<ext>". */
	static Photo photoFromPath(String path) {
		Photo p = new Photo();
		p.path = path;
		String name = path.substring(path.lastIndexOf('/') + 1);
		// Example: "Sea at dusk_42_1a2b.jpg" gives title "Sea at dusk" and id "42". The first
		// underscore ends the title, and the id runs to the last underscore. With only one
		// underscore, last equals first and the id is "".
		int first = name.indexOf('_');
		int last = name.lastIndexOf('_');
		p.title = first >= 0 ? name.substring(0, first) : name;
		p.id = last > first ? name.substring(first + 1, last) : "";
		return p;
	}

	public static String[] getAllPhotosFromCache(String selector) {
		return listImages(cacheDir(selector));
	}

	public static List<Photo> getPhotosFromCache(String selector, int howmany) {
		List<Photo> photos = new ArrayList<Photo>();
		String[] paths = getAllPhotosFromCache(selector);
		// Stops at howmany or at the last file; a missing folder gives an empty list.
		for (int i = 0; paths != null && i < paths.length && photos.size() < howmany; i++)
			photos.add(photoFromPath(paths[i]));
		return photos;
	}

	public static boolean havePhotosFromCache(String selector) {
		String[] paths = getAllPhotosFromCache(selector);
		return paths != null && paths.length > 0;
	}

	/** The path of a file "<title>_<id>_<n>.<ext>" of the photo in dir, or null. */
	static String findCached(File dir, String id) {
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].contains("_" + id + "_") && photoFromPath(names[i]).id.equals(id))
				return new File(dir, names[i]).getAbsolutePath();
		return null;
	}

	/** The path of a cached file of the photo in any selector's folder, or null. */
	public static String getPhotoFromCache(String photoId) {
		// Returns the first match in listFiles order, which File does not define, so with copies
		// in several folders any one of them may be returned.
		File[] dirs = cacheRoot().listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			String path = findCached(dirs[i], photoId);
			if (path != null)
				return path;
		}
		return null;
	}

	/** Sets photo.path to its file: already there, in the selector's cache folder, or downloaded into it. */
	public static boolean loadFromWebOrCache(Photo photo, Context ctx, String what) {
		// A content uri is accepted without a check; a file path must be readable.
		if (photo.path != null && (photo.path.startsWith("content:") || new File(photo.path).canRead()))
			return true;
		// Looks only in the folder of the current selector for what.
		File dir = cacheDir(getCurrentPicsSelector(what, ctx));
		String cached = findCached(dir, photo.id);
		if (cached != null) {
			photo.path = cached;
			return true;
		}
		if (photo.url == null || photo.url.length() == 0)
			return false;
		File tmp = null;
		try {
			dir.mkdirs();
			// Underscores become spaces so that photoFromPath's first-underscore rule still finds
			// the title; '/' would otherwise add a folder level. Titles are cut to 100 characters.
			String title = photo.title == null ? "" : photo.title.replace('_', ' ').replace('/', ' ');
			if (title.length() > 100)
				title = title.substring(0, 100);
			String ext = Uri.parse(photo.url).getLastPathSegment();
			// "pic.webp" keeps "webp"; a segment such as "image" or "x.tiff5" has no 3- or
			// 4-letter extension and gets "jpg".
			ext = ext != null && ext.matches(".*\\.[A-Za-z]{3,4}") ? ext.substring(ext.lastIndexOf('.') + 1) : "jpg";
			// The hex of the url's hash tells apart different image urls stored under one id.
			String name = title + "_" + photo.id + "_" + Integer.toHexString(photo.url.hashCode()) + "." + ext;
			// a unique temp file: two threads downloading the same photo don't write into one file
			tmp = File.createTempFile("dl-", ".tmp", dir);
			HttpURLConnection c = open(photo.url);
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				copy(in, out);
			} finally {
				c.disconnect();
			}
			File f = new File(dir, name);
			// The rename publishes the finished file under its final name. If it fails but the
			// target exists, another download finished first and its file is used.
			if (!tmp.renameTo(f)) {
				tmp.delete();
				if (!f.exists()) // else another thread stored it first
					throw new IOException("cannot rename " + tmp);
			}
			photo.path = f.getAbsolutePath();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Download failed: " + photo.url + ": " + e);
			// The temp file is removed on every failure path, so only complete images stay in the
			// folder.
			if (tmp != null)
				tmp.delete();
			return false;
		}
	}

	public static String getRealPhotoUrl(String id) {
		// server holds the value from the last base call in this process, or DEFAULT_SERVER before
		// any call.
		return server + "/photo/" + id;
	}

	/**
	 * getWallpaperInfo is null while a static wallpaper is set.
	 */
	public static boolean isLWPSet(Context ctx) {
		return WallpaperManager.getInstance(ctx).getWallpaperInfo() != null;
	}

	public static boolean isMCLWPSet(Context ctx) {
		WallpaperInfo info = WallpaperManager.getInstance(ctx).getWallpaperInfo();
		return info != null && info.getPackageName().equals(ctx.getPackageName());
	}

	public static boolean isAnotherLWPSet(Context ctx) {
		WallpaperInfo info = WallpaperManager.getInstance(ctx).getWallpaperInfo();
		return info != null && !info.getPackageName().equals(ctx.getPackageName());
	}

	/** Asks the photo service for the weather at lat, lon; stores weather_tags, weatherText, address, lastWeather. */
	public static void getWeather(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		try {
			JSONObject o = new JSONObject(httpGet(base(prefs) + "/weather?lat="
					+ URLEncoder.encode(prefs.getString("lat", ""), "UTF-8")
					+ "&lon=" + URLEncoder.encode(prefs.getString("lon", ""), "UTF-8")));
			// condition is required; text and place fall back to "".
			String tags = o.getString("condition");
			if (prefs.getBoolean("time_of_day", false)) {
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// From 06:00 to 19:59 "day," is prefixed, otherwise "night,"; at 21:00 with
				// condition "rain" the tags are "night,rain".
				tags = (hour >= 6 && hour < 20 ? "day," : "night,") + tags;
			}
			// Everything is committed together, and lastWeather only on success, so a failed
			// request is retried on the next fetch.
			prefs.edit().putString("weather_tags", tags)
					.putString("weatherText", o.optString("text"))
					.putString("address", o.optString("place"))
					.putLong("lastWeather", System.currentTimeMillis()).commit();
		} catch (Exception e) {
			Log.e(TAG, "Weather failed: " + e, e);
		}
	}

	/** The next photo of pics from index nextPhotoIndex+id that is in the cache or downloads; null if none. */
	public static Photo getNextPhoto(String id, List<Photo> pics, Context ctx) {
		if (pics == null || pics.isEmpty())
			return null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int index;
		try {
			// The key uses the raw id ("" for the wallpaper). abs turns a negative value positive,
			// and malformed text restarts at 0.
			index = Math.abs(Integer.parseInt(prefs.getString("nextPhotoIndex" + id, "0")));
		} catch (NumberFormatException e) {
			index = 0;
		}
		int size = pics.size();
		for (int t = 0; t < size; t++) {
			// With 5 photos and a stored 7 the tries are 2, 3, 4, 0, 1, so each photo is tried at
			// most once per call.
			int i = (index + t) % size;
			Photo photo = pics.get(i);
			// May download over the network. On success the stored index becomes the position
			// after the returned photo, so the next call continues from there; lastTime is also
			// stamped.
			if (loadFromWebOrCache(photo, ctx, what(id))) {
				prefs.edit().putString("nextPhotoIndex" + id, String.valueOf((i + 1) % size))
						.putLong("lastTime" + id, System.currentTimeMillis()).commit();
				return photo;
			}
		}
		return null;
	}

	public static Bitmap decodeFromPathOrUri(Photo photo, BitmapFactory.Options options, Context ctx) {
		if (photo == null || photo.path == null)
			return null;
		try (InputStream in = photo.path.startsWith("content:")
				? ctx.getContentResolver().openInputStream(Uri.parse(photo.path)) : new FileInputStream(photo.path)) {
			// With inJustDecodeBounds set the result is null, but options gets outWidth and
			// outHeight; callers read those. The stream is closed in every case.
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			Log.e(TAG, "Cannot read " + photo.path + ": " + e);
			return null;
		}
	}

	/** Decodes with the largest power-of-2 sample size that keeps the image at least tw x th. */
	static Bitmap decodeSampled(int ow, int oh, int tw, int th, Photo photo, Context ctx) {
		tw = Math.max(1, tw);
		th = Math.max(1, th);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = 1;
		// Doubles while both halved sides still reach the target: 4000x3000 for 1080x810 gives 2
		// (2000x1500), since 4 would make 1000, which is under 1080.
		while (ow / (o.inSampleSize * 2) >= tw && oh / (o.inSampleSize * 2) >= th)
			o.inSampleSize *= 2;
		return decodeFromPathOrUri(photo, o, ctx);
	}

	/** The whole photo (ow x oh) scaled to fit inside w x h, aspect kept. */
	public static Bitmap fitInside(int ow, int oh, int w, int h, Photo photo, Context ctx) {
		// 4000x3000 into 1080x1920: scale = min(0.27, 0.64) = 0.27, giving 1080x810.
		float scale = Math.min((float) w / ow, (float) h / oh);
		int tw = Math.max(1, Math.round(ow * scale));
		int th = Math.max(1, Math.round(oh * scale));
		Bitmap d = decodeSampled(ow, oh, tw, th, photo, ctx);
		if (d == null)
			return null;
		Bitmap out = Bitmap.createScaledBitmap(d, tw, th, true);
		// createScaledBitmap can return its input when the size already matches; only a distinct
		// source is recycled.
		if (out != d)
			d.recycle();
		return out;
	}

	/** The photo (ow x oh) covering exactly w x h, cropped around its centre. */
	public static Bitmap fill(int ow, int oh, int w, int h, Photo photo, Context ctx) {
		// The larger ratio makes the image cover both sides: 4000x3000 for 1080x1920 uses 0.64, a
		// 2560x1920 target, so decodeSampled keeps sample size 1.
		float scale = Math.max((float) w / ow, (float) h / oh);
		Bitmap d = decodeSampled(ow, oh, Math.round(ow * scale), Math.round(oh * scale), photo, ctx);
		if (d == null)
			return null;
		int dw = d.getWidth(), dh = d.getHeight();
		// Recomputed from the decoded size, since sampling changes it. In the example, 0.64 gives
		// a 1688x3000 crop starting at x = 1156, y = 0, scaled to 1080x1920; the crop is clamped
		// to the decoded size and to at least 1.
		scale = Math.max((float) w / dw, (float) h / dh);
		int cw = Math.max(1, Math.min(dw, Math.round(w / scale)));
		int ch = Math.max(1, Math.min(dh, Math.round(h / scale)));
		Bitmap crop = Bitmap.createBitmap(d, (dw - cw) / 2, (dh - ch) / 2, cw, ch);
		Bitmap out = Bitmap.createScaledBitmap(crop, w, h, true);
		// createBitmap and createScaledBitmap may hand back their input, so a bitmap is recycled
		// only when it is not the one returned.
		if (crop != out && crop != d)
			crop.recycle();
		if (d != out)
			d.recycle();
		return out;
	}

	/** The collage layouts for n photos from R.raw.collage (lines "n x,y,w,h;x,y,w,h;..."). */
	public static List<List<Rct>> getLayouts(Context ctx, int n) {
		List<List<Rct>> layouts = new ArrayList<List<Rct>>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				ctx.getResources().openRawResource(R.raw.collage), "UTF-8"))) {
			for (String line; (line = r.readLine()) != null; ) {
				line = line.trim();
				// The "3 " prefix keeps lines for 13 photos out of n = 3. A malformed number
				// throws NumberFormatException, which the IOException handler does not catch.
				if (!line.startsWith(n + " "))
					continue;
				List<Rct> rcts = new ArrayList<Rct>();
				for (String s : line.substring(line.indexOf(' ') + 1).split(";")) {
					String[] v = s.split(",");
					rcts.add(new Rct(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]),
							Float.parseFloat(v[3])));
				}
				layouts.add(rcts);
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read the collage layouts", e);
		}
		return layouts;
	}

	/**
	 * A layout rect (fractions) in pixels of a width x height collage: `edge` kept on the outer
	 * sides, half a gap on each inner side, so neighbours are `gap` apart.
	 */
	public static Rct getActualRct(Rct rct, float gap, float edge, float width, float height) {
		final float e = 0.001f;
		// The 0.001 tolerance absorbs float error in the fractions. At width 1000 with gap 8 and
		// edge 8, x 0 and w 0.5 gives 8..496, and the neighbour at x 0.5 starts at 504, 8 apart.
		float left = rct.x * width + (rct.x < e ? edge : gap / 2);
		float right = (rct.x + rct.w) * width - (rct.x + rct.w > 1 - e ? edge : gap / 2);
		float top = rct.y * height + (rct.y < e ? edge : gap / 2);
		float bottom = (rct.y + rct.h) * height - (rct.y + rct.h > 1 - e ? edge : gap / 2);
		return new Rct(left, top, right - left, bottom - top);
	}

	/** A w x h collage of the next collage_num_photos photos of pics in the chosen layout; null if none loads. */
	public static Bitmap getCollage(List<Photo> pics, int w, int h, String id, Context ctx) {
		if (pics == null || pics.isEmpty())
			return null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String what = what(id);
		// Defaults to 3 photos; no layout for that count returns null.
		List<List<Rct>> layouts = getLayouts(ctx, Integer.parseInt(prefs.getString("collage_num_photos" + what, "3")));
		if (layouts.isEmpty())
			return null;
		// abs and modulo bring any stored index into range: 5 with 3 layouts picks layout 2.
		List<Rct> layout = layouts.get(Math.abs(Integer.parseInt(prefs.getString("collage_layout" + what, "0")))
				% layouts.size());
		List<Photo> photos = new ArrayList<Photo>();
		for (int i = 0; i < layout.size(); i++) {
			// Each call advances nextPhotoIndex, so a list shorter than the layout repeats photos;
			// the loop stops early only when no photo loads.
			Photo photo = getNextPhoto(id, pics, ctx);
			if (photo == null)
				break;
			photos.add(photo);
		}
		return photos.isEmpty() ? null : drawCollage(photos, layout, w, h, what, ctx);
	}

	/** Draws photos filled into the rects of layout on the gap colour, with gap+what and has_border+what. */
	public static Bitmap drawCollage(List<Photo> photos, List<Rct> layout, int w, int h, String what, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		float gap = Integer.parseInt(prefs.getString("gap" + what, "8"));
		// has_border off leaves outer edges at 0; on, they match the gap.
		float edge = prefs.getBoolean("has_border" + what, true) ? gap : 0;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawColor(prefs.getInt("gap_color" + what, Color.BLACK));
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int i = 0; i < layout.size() && i < photos.size(); i++) {
			Rct r = getActualRct(layout.get(i), gap, edge, w, h);
			int x = Math.round(r.x), y = Math.round(r.y);
			// Both edges are rounded instead of the width, so neighbouring rects meet at the same
			// pixel columns without rounding gaps or overlaps.
			int rw = Math.round(r.x + r.w) - x, rh = Math.round(r.y + r.h) - y;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			decodeFromPathOrUri(photos.get(i), o, ctx);
			// A rect under 1 pixel or a photo whose size cannot be read leaves that rect in the
			// gap colour.
			if (rw < 1 || rh < 1 || o.outWidth <= 0)
				continue;
			Bitmap pb = fill(o.outWidth, o.outHeight, rw, rh, photos.get(i), ctx);
			if (pb != null) {
				canvas.drawBitmap(pb, x, y, paint);
				// The canvas has already drawn the pixels into b, so the temporary is freed at
				// once.
				pb.recycle();
			}
		}
		return b;
	}

	static int param(SharedPreferences prefs, int filter, int i, String id) {
		// id is appended to the key as given; the default is the third value in PARAM_RANGES.
		return prefs.getInt(PARAM_KEYS[filter][i] + id, PARAM_RANGES[filter][i][2]);
	}

	/** A new bitmap: b with the filter (1..10 of the photo_filter list) and its parameters (keys + id). */
	public static Bitmap filterBitmap(Bitmap b, int filter, String id, SharedPreferences prefs) {
		int w = b.getWidth(), h = b.getHeight();
		ColorMatrix cm = null;
		ColorFilter cf = null;
		if (filter == 1) {
			float c = param(prefs, 1, 1, id) / 100f;
			// Scales around mid-grey and offsets by brightness: brightness 110 and contrast 130
			// give c = 1.3 and t = 25.5 - 38.4 = -12.9.
			float t = (param(prefs, 1, 0, id) - 100) * 2.55f + 128 * (1 - c);
			cm = new ColorMatrix(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0});
		} else if (filter == 3) {
			cm = new ColorMatrix();
			cm.setSaturation(param(prefs, 3, 0, id) / 100f);
		} else if (filter == 4) {
			// The 0..360 setting becomes -180..180; the default 240 passes 60.
			cf = Utils.adjustHue(param(prefs, 4, 0, id) - 180);
		} else if (filter == 7) {
			float s = param(prefs, 7, 0, id) / 100f;
			// A Random seeded with filter_params picks the tone, so the same value always gives
			// the same tone.
			float[] k = TONES[new Random(prefs.getInt("filter_params", 0)).nextInt(TONES.length)];
			float[] m = new float[20];
			for (int r = 0; r < 3; r++) {
				// Each colour row keeps 1-s of its own channel and adds s times the tone factor
				// times the luma weights. With s = 0.5, red = 0.5R + 0.535(0.299R + 0.587G +
				// 0.114B).
				m[r * 5 + r] = 1 - s;
				m[r * 5] += s * k[r] * 0.299f;
				m[r * 5 + 1] += s * k[r] * 0.587f;
				m[r * 5 + 2] += s * k[r] * 0.114f;
			}
			// Alpha passes through unchanged.
			m[18] = 1;
			cm = new ColorMatrix(m);
		}
		if (cm != null)
			cf = new ColorMatrixColorFilter(cm);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The matrix and hue filters end here as one draw; the per-pixel filters below work on the
		// px array.
		if (cf != null) {
			Paint paint = new Paint();
			paint.setColorFilter(cf);
			new Canvas(out).drawBitmap(b, 0, 0, paint);
			return out;
		}
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		int[] lut = null;
		if (filter == 2) {
			double g = param(prefs, 2, 0, id) / 100.0;
			lut = new int[256];
			for (int i = 0; i < 256; i++)
				lut[i] = (int) Math.round(255 * Math.pow(i / 255.0, 1 / g));
		} else if (filter == 5) {
			int levels = Math.max(2, param(prefs, 5, 0, id));
			lut = new int[256];
			for (int i = 0; i < 256; i++)
				lut[i] = Math.round(Math.round(i * (levels - 1) / 255f) * 255f / (levels - 1));
		} else if (filter == 6) {
			int t = param(prefs, 6, 0, id);
			for (int i = 0; i < px.length; i++)
				px[i] = (px[i] & 0xFF000000) | (lum(px[i]) >= t ? 0xFFFFFF : 0);
		} else if (filter == 8) {
			float s = param(prefs, 8, 0, id) / 100f;
			float cx = w / 2f, cy = h / 2f, max = cx * cx + cy * cy;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int i = y * w + x;
					// The factor falls from 1 at the centre to 1-s at the corners: 0.5 there with
					// the default 50.
					px[i] = scale(px[i], 1 - s * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / max);
				}
		} else if (filter == 9) {
			// focusBlur writes its result into px in place.
			focusBlur(b, px, w, h, param(prefs, 9, 0, id) / 100f, Math.max(2, param(prefs, 9, 1, id)));
		} else if (filter == 10) {
			// oilPaint returns a new array, which replaces px.
			px = oilPaint(px, w, h, Math.max(1, param(prefs, 10, 0, id)));
		}
		if (lut != null)
			for (int i = 0; i < px.length; i++) {
				int c = px[i];
				// The table is applied to each colour channel separately; alpha is kept.
				px[i] = (c & 0xFF000000) | lut[(c >> 16) & 0xFF] << 16 | lut[(c >> 8) & 0xFF] << 8 | lut[c & 0xFF];
			}
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * Integer luma with weights 299, 587 and 114, which sum to 1000, so the result stays within
	 * 0..255.
	 */
	static int lum(int c) {
		return (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
	}

	static int scale(int c, float f) {
		// Negative factors become 0 and each channel is capped at 255.
		f = Math.max(0, f);
		return (c & 0xFF000000) | Math.min(255, (int) (((c >> 16) & 0xFF) * f)) << 16
				| Math.min(255, (int) (((c >> 8) & 0xFF) * f)) << 8 | Math.min(255, (int) ((c & 0xFF) * f));
	}

	/**
	 * Keeps a centre circle (radius focus x half the diagonal) sharp and blends into a blurred copy
	 * (b shrunk by `blur`, box blurred and scaled back) outside it.
	 */
	static void focusBlur(Bitmap b, int[] px, int w, int h, float focus, int blur) {
		// At least 1x1: 1000x800 with blur 8 gives 125x100. The 3x3 box below averages only the
		// neighbours inside the image, hence the count n.
		int sw = Math.max(1, w / blur), sh = Math.max(1, h / blur);
		Bitmap small = Bitmap.createScaledBitmap(b, sw, sh, true);
		int[] sp = new int[sw * sh];
		small.getPixels(sp, 0, sw, 0, 0, sw, sh);
		int[] bp = new int[sw * sh];
		for (int y = 0; y < sh; y++)
			for (int x = 0; x < sw; x++) {
				int r = 0, g = 0, bl = 0, n = 0;
				for (int yy = Math.max(0, y - 1); yy <= Math.min(sh - 1, y + 1); yy++)
					for (int xx = Math.max(0, x - 1); xx <= Math.min(sw - 1, x + 1); xx++) {
						int c = sp[yy * sw + xx];
						r += (c >> 16) & 0xFF;
						g += (c >> 8) & 0xFF;
						bl += c & 0xFF;
						n++;
					}
				bp[y * sw + x] = 0xFF000000 | (r / n) << 16 | (g / n) << 8 | bl / n;
			}
		small.setPixels(bp, 0, sw, 0, 0, sw, sh);
		// Scaling the blurred small copy back up spreads the blur over the full image.
		Bitmap big = Bitmap.createScaledBitmap(small, w, h, true);
		int[] blurred = new int[w * h];
		big.getPixels(blurred, 0, w, 0, 0, w, h);
		if (small != b)
			small.recycle();
		if (big != b && big != small)
			big.recycle();
		float cx = w / 2f, cy = h / 2f, half = (float) Math.sqrt(cx * cx + cy * cy);
		// With focus 0.4 the image stays sharp out to 40% of the half-diagonal, blends over the
		// next 25%, and is fully blurred beyond 65%.
		float r0 = focus * half, band = 0.25f * half;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				float d = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
				float t = Math.max(0, Math.min(1, (d - r0) / band));
				int c = px[i], o = blurred[i];
				px[i] = (c & 0xFF000000)
						| (int) (((c >> 16) & 0xFF) * (1 - t) + ((o >> 16) & 0xFF) * t) << 16
						| (int) (((c >> 8) & 0xFF) * (1 - t) + ((o >> 8) & 0xFF) * t) << 8
						| (int) ((c & 0xFF) * (1 - t) + (o & 0xFF) * t);
			}
	}

	/** Each pixel becomes the mean colour of the most frequent intensity level around it (radius r). */
	static int[] oilPaint(int[] px, int w, int h, int radius) {
		final int levels = 20;
		int[] lv = new int[px.length];
		for (int i = 0; i < px.length; i++)
			lv[i] = lum(px[i]) * (levels - 1) / 255;
		int[] out = new int[px.length];
		int[] count = new int[levels], sr = new int[levels], sg = new int[levels], sb = new int[levels];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// The histograms are reset for every pixel; each pixel scans (2r+1)² neighbours,
				// 25 for radius 2.
				Arrays.fill(count, 0);
				Arrays.fill(sr, 0);
				Arrays.fill(sg, 0);
				Arrays.fill(sb, 0);
				int best = 0;
				for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++)
					for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
						int j = yy * w + xx, l = lv[j], c = px[j];
						count[l]++;
						sr[l] += (c >> 16) & 0xFF;
						sg[l] += (c >> 8) & 0xFF;
						sb[l] += c & 0xFF;
						// The strict comparison keeps the level that first reached the top count
						// in scan order. The window always holds the pixel itself, so the count n
						// below is at least 1.
						if (count[l] > count[best])
							best = l;
					}
				int n = count[best];
				out[y * w + x] = (px[y * w + x] & 0xFF000000) | (sr[best] / n) << 16 | (sg[best] / n) << 8 | sb[best] / n;
			}
		return out;
	}

	/** Seek bars for the parameters of the filter; OK stores them as ints under their keys + id. */
	public static void showFilterDialog(String key, int filter, final String id, Activity activity) {
		// Filter 0 and out-of-range indexes have no parameters to edit.
		if (filter <= 0 || filter >= PARAM_KEYS.length)
			return;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final String[] keys = PARAM_KEYS[filter];
		final int[][] ranges = PARAM_RANGES[filter];
		View v = activity.getLayoutInflater().inflate(R.layout.seekbar_dialog, null);
		int[] labelIds = {R.id.option1, R.id.option2, R.id.option3};
		int[] barIds = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3};
		final SeekBar[] bars = new SeekBar[keys.length];
		// The layout holds three rows; rows beyond the filter's parameter count are hidden.
		for (int i = 0; i < labelIds.length; i++) {
			TextView label = (TextView) v.findViewById(labelIds[i]);
			SeekBar bar = (SeekBar) v.findViewById(barIds[i]);
			if (i < keys.length) {
				label.setText(PARAM_LABELS[filter][i]);
				// The bars count from 0, so the minimum is subtracted: gamma 10..300 at 150 gives
				// max 290 and progress 140.
				bar.setMax(ranges[i][1] - ranges[i][0]);
				bar.setProgress(param(prefs, filter, i, id) - ranges[i][0]);
				bars[i] = bar;
			} else {
				label.setVisibility(View.GONE);
				bar.setVisibility(View.GONE);
			}
		}
		new AlertDialog.Builder(activity).setTitle(R.string.photo_filter).setView(v)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					SharedPreferences.Editor editor = prefs.edit();
					for (int i = 0; i < keys.length; i++)
						editor.putInt(keys[i] + id, bars[i].getProgress() + ranges[i][0]);
					editor.commit();
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** A list of the layouts for n photos drawn as small previews; the choice is stored as collage_layout+suffix of key. */
	public static void showChooseLayoutDialog(String key, int n, final Activity activity) {
		// "collage_num_photos_w12" gives the suffix "_w12"; the wallpaper's key gives "".
		final String suffix = key.replace("collage_num_photos", "");
		final List<List<Rct>> layouts = getLayouts(activity, n);
		if (layouts.isEmpty())
			return;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final float d = activity.getResources().getDisplayMetrics().density;
		ArrayAdapter<List<Rct>> adapter = new ArrayAdapter<List<Rct>>(activity, R.layout.layout_list_item, layouts) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = activity.getLayoutInflater().inflate(R.layout.layout_list_item, parent, false);
				// The preview is 120x80 dp, with a 3 dp gap and edge, drawn afresh for each row.
				Bitmap b = Bitmap.createBitmap(Math.round(120 * d), Math.round(80 * d), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				c.drawColor(Color.DKGRAY);
				Paint p = new Paint();
				p.setColor(Color.LTGRAY);
				for (Rct rct : getItem(position)) {
					Rct a = getActualRct(rct, 3 * d, 3 * d, b.getWidth(), b.getHeight());
					c.drawRect(a.x, a.y, a.x + a.w, a.y + a.h, p);
				}
				((ImageView) view.findViewById(R.id.layout_bitmap)).setImageBitmap(b);
				return view;
			}
		};
		// Stores the list position; getCollage reduces it modulo the layout count.
		new AlertDialog.Builder(activity).setAdapter(adapter, (dialog, which) ->
				prefs.edit().putString("collage_layout" + suffix, String.valueOf(which)).commit()).show();
	}
}
