package com.lansatec.lwwp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Utils
 * Helpers shared by the activities and services: the photo cache folder name, a background executor,
 * settings profiles saved as JSON in the user folder, fonts, sizes, bitmap options, time and sharing.
 */
public final class Utils {
	/** Name of the folder that holds the downloaded photos. */
	public static final String IMAGE_CACHE_DIR = "mcphoto_cache";

	/** Background work (widget updates, thumbnails, slideshow decoding). */
	public static final Executor executor = Executors.newFixedThreadPool(3);

	private Utils() {
	}

	/** Folder of the saved profiles, ending in a separator; created if missing. */
	public static String getUserDir() {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MCPhoto/";
		new File(dir).mkdirs();
		return dir;
	}

	/** Names of the files in the user folder ending in "." + ext, sorted; empty when none. */
	public static String[] getMCPFilenames(String ext) {
		final String suffix = "." + ext;
		String[] names = new File(getUserDir()).list();
		if (names == null)
			return new String[0];
		int n = 0;
		for (String name : names)
			if (name.endsWith(suffix))
				names[n++] = name;
		names = Arrays.copyOf(names, n);
		Arrays.sort(names);
		return names;
	}

	/**
	 * Writes every setting as one JSON object (key -> value) to getUserDir() + name + ext; a widget profile
	 * (".mcpw") only the widget settings (keys ending in "_w").
	 */
	public static void saveAllPrefs(String name, String ext, SharedPreferences prefs) throws JSONException, IOException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (ext.equals(".mcpw") && !entry.getKey().endsWith("_w"))
				continue;
			Object value = entry.getValue();
			json.put(entry.getKey(), value instanceof Set ? new JSONArray((Set<?>) value) : value);
		}
		OutputStream out = new FileOutputStream(getUserDir() + name + ext);
		try {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Puts the values of a profile back into prefs. A key keeps the type it has in prefs when it is
	 * there (so a long saved as a small number stays long), otherwise it takes the JSON type
	 * (whole numbers beyond int are long, decimals float, arrays string sets). A null path loads nothing.
	 */
	public static void reloadPreferencesFromFile(String path, SharedPreferences prefs) throws JSONException, IOException {
		if (path == null)
			return;
		JSONObject json = new JSONObject(readFile(path));
		Map<String, ?> current = prefs.getAll();
		SharedPreferences.Editor editor = prefs.edit();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object kind = current.get(key);
			if (kind == null)
				kind = json.get(key);
			if (kind instanceof Boolean)
				editor.putBoolean(key, json.getBoolean(key));
			else if (kind instanceof Long)
				editor.putLong(key, json.getLong(key));
			else if (kind instanceof Integer)
				editor.putInt(key, json.getInt(key));
			else if (kind instanceof Float || kind instanceof Double)
				editor.putFloat(key, (float) json.getDouble(key));
			else if (kind instanceof Set || kind instanceof JSONArray) {
				JSONArray array = json.getJSONArray(key);
				Set<String> set = new HashSet<String>();
				for (int i = 0; i < array.length(); i++)
					set.add(array.getString(i));
				editor.putStringSet(key, set);
			} else
				editor.putString(key, json.getString(key));
		}
		editor.commit();
	}

	private static String readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			byte[] data = new byte[(int) new File(path).length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0)
					break;
				n += r;
			}
			return new String(data, 0, n, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** Sets the typeface and text colour of every TextView in the tree under view. */
	public static void overrideFonts(Typeface typeface, int color, Context context, View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				overrideFonts(typeface, color, context, group.getChildAt(i));
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
			((TextView) view).setTextColor(color);
		}
	}

	public static float convertDpToPixel(float dp, DisplayMetrics metrics) {
		return dp * metrics.densityDpi / 160f;
	}

	/** The options photos are decoded with. */
	public static BitmapFactory.Options getBitmapFactoryOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}

	/** A filter rotating the hue by degrees, with the luminance weights of the SVG hueRotate matrix. */
	public static ColorFilter adjustHue(float degrees) {
		double a = Math.toRadians(degrees);
		float c = (float) Math.cos(a);
		float s = (float) Math.sin(a);
		float lr = 0.213f, lg = 0.715f, lb = 0.072f;
		float[] m = new float[] {
				lr + c * (1 - lr) + s * -lr, lg + c * -lg + s * -lg, lb + c * -lb + s * (1 - lb), 0, 0,
				lr + c * -lr + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb + c * -lb + s * -0.283f, 0, 0,
				lr + c * -lr + s * -(1 - lr), lg + c * -lg + s * lg, lb + c * (1 - lb) + s * lb, 0, 0,
				0, 0, 0, 1, 0 };
		return new ColorMatrixColorFilter(m);
	}

	/** The time from date to now in words ("5 minutes ago"), or textForNever when the date is 0. */
	public static String getFriendlyTime(Date date, String textForNever, Context context) {
		if (date.getTime() == 0)
			return textForNever;
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** Shares the app's store link through the chooser. */
	public static void share(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.google_market_link));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
	}
}
