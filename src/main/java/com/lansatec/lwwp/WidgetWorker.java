/*
 * Refreshes one home-screen photo widget by building its RemoteViews from the per-widget settings
 * in the default SharedPreferences, whose keys carry the widget id as a suffix. The static run
 * method decides between reusing the stored photo and picking a new one. It gathers candidate
 * photos from the cache or a fresh fetch and renders either a single scaled photo or a collage. It
 * then applies filter, frame, margin and title settings and always finishes by pushing the views
 * to the AppWidgetManager. The instance form wraps the same call as a Runnable, and the private
 * helpers turn settings into bitmaps, drawables and colours.
 */
package com.lansatec.lwwp;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Runnable wrapper whose fields must all be set before run() is called, since they are passed
 * straight to the static run.
 */
public class WidgetWorker implements Runnable {
	final static String TAG = "CWW WidgetWorker";
	int wid;
	Context context;
	AppWidgetManager appWidgetManager;
	RemoteViews remoteViews;
	boolean ignoreCache = false;

	/**
	 * Any exception in the main block is caught and only reported in the status text, so a bad
	 * numeric preference cannot stop the final updateAppWidget call.
	 */
	public static void run(AppWidgetManager appWidgetManager, int wid, RemoteViews remoteViews, boolean ignoreCache,
			Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			Log.i(TAG, "Started for widget: " + wid);
			boolean getNewPhoto = true;
			if (!ignoreCache) { // when the cache is ignored, always get a new photo
				Log.i(TAG, "Widget update, checking for set refresh interval...: " + wid);

				long lastTime = prefs.getLong("lastTime" + wid, 0);
				long currentTime = System.currentTimeMillis();
				int intervalPhoto = Integer.parseInt(prefs.getString("intervalPhoto_w" + wid, "5"));
				// The interval is stored in minutes as a string; the default "5" gives 5 × 60,000
				// = 300,000 ms, so an update within five minutes of lastTime keeps the old photo.
				if (currentTime - lastTime < intervalPhoto * 1000L * 60L) {
					Log.i(TAG, "Nothing to be done for another: " + (intervalPhoto * 1000L * 60L - currentTime + lastTime)/1000
							+ " seconds. Using old photo ");
					getNewPhoto = false;
				}
			}

			int selectby = Integer.parseInt(prefs.getString("selectby_w" + wid, "0"));
			// Selection mode 3 refreshes weather data at most once an hour (1000 × 3600 ms),
			// judged by a timestamp shared by all widgets.
			if (selectby == 3) {
				long lastWeather = prefs.getLong("lastWeather", 0);
				if (System.currentTimeMillis() - lastWeather > 1000 * 3600) {
					PhotoUtils.getWeather(context);
				}
			}
			boolean classic = prefs.getString("type_w" + wid, "1").equals("1");
			if (classic)
				remoteViews.setViewVisibility(R.id.view_full_screen, View.VISIBLE);
			else
				remoteViews.setViewVisibility(R.id.view_full_screen, View.GONE);

			Bitmap b = null;
			int min_widget_width = prefs.getInt("min_widget_width" + wid,
					UpdateWidgetService.width);
			int min_widget_height = prefs.getInt("min_widget_height" + wid,
					UpdateWidgetService.height);
			int max_widget_width = prefs.getInt("max_widget_width" + wid,
					UpdateWidgetService.width);
			int max_widget_height = prefs.getInt("max_widget_height" + wid,
					UpdateWidgetService.height);
			int width, height;
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// In portrait the bitmap uses the narrowest width and tallest height, and in landscape
			// the widest width and shortest height. Stored sizes of 200..300 wide give 200 wide in
			// portrait and 300 wide in landscape.
			if (metrics.heightPixels > metrics.widthPixels) {
				width = min_widget_width;
				height = max_widget_height;
			} else {
				width = max_widget_width;
				height = min_widget_height;
			}
			Log.w(TAG, "bitmap width, height" + width + " " + height);
			// Only classic mode reuses the stored photo; collage mode rebuilds every time. If no
			// path was saved, b stays null and the failure status is shown.
			if (!getNewPhoto && classic) { // get last photo
				String path = prefs.getString("current_widget_photo" + wid, null);
				if (path != null) {
					Photo photo = new Photo();
					photo.path = path;
					b = getBitmap4Photo(photo, width, height, context, wid);
				}
			} else {
				PhotoUtils.setCurrentPicsSelector("_w" + wid, context);
				String currentPicsSelector = prefs.getString("currentPicsSelector_w" + wid, "All");
				Log.i(TAG, "currentPicsSelector: " + currentPicsSelector);
				List<Photo> pics = null;
				// A cache holding fewer than this many photos, or one last web-refreshed more than
				// 24 hours ago (86,400,000 ms), starts CacheService in the background unless the
				// selector is a local album.
				int howmany = 60; // how many pictures to try
				List<Photo> photosFromCache = PhotoUtils.getPhotosFromCache(currentPicsSelector, howmany);
				if (!currentPicsSelector.contains("local_albums")
						&& (photosFromCache.size() < howmany  ||
						(System.currentTimeMillis() - prefs.getLong("lastWeb" + currentPicsSelector,
								0)) > 1000 * 3600 * 24)) {
					Intent i = new Intent(context, CacheService.class);
					i.putExtra("what", "_w" + wid);
					context.startService(i);
				}
				// A non-empty cache is used directly and registered in picsMap. Otherwise IDs are
				// fetched synchronously, and if that also finds nothing, pics stays null when it
				// reaches the photo selection below.
				if (photosFromCache.size() != 0) { // using cache
					PhotoUtils.picsMap.put(currentPicsSelector, photosFromCache);
					pics = photosFromCache;
				} else {
					Set<Photo> newPhotos = PhotoUtils.fetchPhotoIds("_w" + wid, context);
					Log.i(TAG, "currentPicsSelector: " + currentPicsSelector);
					if (newPhotos.size() > 0) {
						List<Photo> newPicList = new ArrayList<Photo>(newPhotos);
						PhotoUtils.picsMap.put(currentPicsSelector, newPicList);
						// The photo count is kept as a string and rewritten only when it changes,
						// to avoid needless commits.
						int picsSize = Integer.parseInt(prefs
								.getString("picsSize" + wid, "0"));
						if (newPicList.size() != picsSize) {
							picsSize = newPicList.size();
							prefs.edit()
									.putString("picsSize" + wid,
											String.valueOf(picsSize)).commit();
						}
						pics = newPicList;
						prefs.edit()
								.putLong("lastWeb" + wid,
										System.currentTimeMillis()).commit();
					}
				}
				if (classic) {
					Photo photo = PhotoUtils.getNextPhoto(wid + "", pics, context);
					b = getBitmap4Photo(photo, width, height, context, wid);
					// The chosen path is saved so that a later update inside the refresh interval
					// can redraw the same photo.
					prefs.edit()
							.putString("current_widget_photo" + wid, photo.path)
							.commit();
				} else {
					b = PhotoUtils.getCollage(pics, width, height, wid + "", context);
				}
			}
			if (b != null) {
				int filter = Integer.parseInt(prefs.getString("filter_w" + wid, "0"));
				if (filter != 0) {
					b = PhotoUtils.filterBitmap(b, filter, wid + "", prefs);
				}
				int img_to_hide;
				int img_to_show;
				int frame_with_color;
				int frame_without_color;

				// Collages always use the fit image view; classic photos use it only when the fit
				// setting is "2". The other view is cleared to transparent so its old bitmap does
				// not linger.
				if (prefs.getString("fit_classic_w" + wid, "3").equals("2") || !classic) {
					img_to_hide = R.id.img1;
					img_to_show = R.id.img_fit;
					frame_with_color = R.id.photo_frame_fit;
					frame_without_color = R.id.photo_frame;
					Log.d(TAG, "FIT");
				} else {
					img_to_hide = R.id.img_fit;
					img_to_show = R.id.img1;
					frame_with_color = R.id.photo_frame;
					frame_without_color = R.id.photo_frame_fit;
					Log.d(TAG, "FILL");
				}
				remoteViews.setBitmap(img_to_show, "setImageBitmap", b);
				remoteViews.setInt(img_to_hide, "setImageResource", android.R.color.transparent);
				// Inner padding comes from the frame width, outer margin from the margin width,
				// and the frame colour is painted on the visible frame only.
				remoteViews.setInt(img_to_show, "setBackgroundResource", getPaddingResourceId(prefs, wid));
				remoteViews.setInt(R.id.widget_root, "setBackgroundResource", getMarginResourceId(prefs, wid));
				remoteViews.setInt(frame_with_color, "setBackgroundColor", getFrameColor(prefs, wid));
				remoteViews.setInt(frame_without_color, "setBackgroundResource", android.R.color.transparent);
				remoteViews.setViewVisibility(R.id.status, View.GONE);
				remoteViews.setViewVisibility(img_to_show, View.VISIBLE);
				remoteViews.setViewVisibility(img_to_hide, View.GONE);
				Log.d(TAG, "Setting bitmap to remoteViews: " + b);
			} else {
				if (prefs.getBoolean("showstatus_w" + wid, true))
					remoteViews.setTextViewText(R.id.status,
							context.getString(R.string.failed_please_try_again_));
				Log.d(TAG, "No bitmap ");
			}
			// Position 0 hides all four titles; 1 is top, 3 top-right, 4 bottom-right, and any
			// other value keeps bottom. The chosen view's slot in the hide list is swapped with
			// bottom, so exactly one title stays visible.
			int text_position = Integer.parseInt(prefs.getString("text_position_w" + wid, "0"));
			if (text_position != 0) {
				int txt_to_show = R.id.bottom_title;
				int txt_to_hide1 = R.id.top_title;
				int txt_to_hide2 = R.id.top_right_title;
				int txt_to_hide3 = R.id.bottom_right_title;
				if (text_position == 1) {
					txt_to_show = R.id.top_title;
					txt_to_hide1 = R.id.bottom_title;
				}
				else if (text_position == 3) {
					txt_to_show = R.id.top_right_title;
					txt_to_hide2 = R.id.bottom_title;
				}
				else if (text_position == 4) {
					txt_to_show = R.id.bottom_right_title;
					txt_to_hide3 = R.id.bottom_title;
				}
				remoteViews.setViewVisibility(txt_to_show, View.VISIBLE);
				remoteViews.setViewVisibility(txt_to_hide1, View.GONE);
				remoteViews.setViewVisibility(txt_to_hide2, View.GONE);
				remoteViews.setViewVisibility(txt_to_hide3, View.GONE);

				// The size is parsed as an integer string, default 10, then passed as a float to
				// setTextSize.
				float text_size = Integer.parseInt(prefs.getString("text_size_w" + wid, "10"));
				remoteViews.setFloat(txt_to_show, "setTextSize", text_size);
				String text_title = prefs.getString("text_title_w" + wid, "");
				remoteViews.setTextViewText(txt_to_show, text_title);

				int text_color = prefs.getInt("text_color_w" + wid, Color.WHITE);
				remoteViews.setTextColor(txt_to_show, text_color);

				int back_color = prefs.getInt("text_background_color_w" + wid, Color.TRANSPARENT);
				remoteViews.setInt(txt_to_show, "setBackgroundColor", back_color);
			}
			else {
				remoteViews.setViewVisibility(R.id.top_title, View.GONE);
				remoteViews.setViewVisibility(R.id.bottom_title, View.GONE);
				remoteViews.setViewVisibility(R.id.top_right_title, View.GONE);
				remoteViews.setViewVisibility(R.id.bottom_right_title, View.GONE);
			}
		} catch (Exception e) {
			if (prefs.getBoolean("showstatus_w" + wid, true))
				remoteViews.setTextViewText(R.id.status, "Gre\u0161ka.");
			Log.e(TAG, e.toString(), e);
		}
		// Runs even after a failure above, so a status message or partial changes still reach the
		// widget.
		try {
			Log.d(TAG, "Applying changes... ");
			appWidgetManager.updateAppWidget(wid, remoteViews);
			Log.d(TAG, "Done applying changes ");
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	@Override
	public void run() {
		run(appWidgetManager, wid, remoteViews, ignoreCache, context);
	}

	/**
	 * A first decode with inJustDecodeBounds reads only the dimensions, which fitInside or fill
	 * need to scale the photo to the widget size. If no width is found, the file at the photo's
	 * path is deleted and the bounds-only decode result is returned.
	 */
	private static Bitmap getBitmap4Photo(Photo photo, int width, int height, Context context,
			int wid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.d(TAG, "Loading: " + photo);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap b = PhotoUtils.decodeFromPathOrUri(photo, options, context);
		if (options.outWidth > 0) {
			if (prefs.getString("fit_classic_w" + wid, "3").equals("2")) {
				b = PhotoUtils
						.fitInside(options.outWidth, options.outHeight,
								width, height, photo, context);
			} else {
				b = PhotoUtils.fill(options.outWidth, options.outHeight,
						width, height, photo, context);
			}
		} else {
			Log.e(TAG, "problem with decoding: " + photo);
			File f = new File(photo.path);
			f.delete();
		}
		return b;
	}
	/**
	 * Only frame widths 1, 4, 8 and 16 have padding drawables; any other number, such as 2, falls
	 * back to zero padding.
	 */
	private static int getPaddingResourceId(SharedPreferences prefs, int wid){
		int resource_id = R.drawable.widget_padding0;
		int width = Integer.parseInt(prefs.getString("frame_width_w" + wid, "0"));
		switch(width){
			case 1: {
				resource_id = R.drawable.widget_padding1;
				break;
			}
			case 4: {
				resource_id = R.drawable.widget_padding4;
				break;
			}
			case 8: {
				resource_id = R.drawable.widget_padding8;
				break;
			}
			case 16: {
				resource_id = R.drawable.widget_padding16;
				break;
			}
		}
		return resource_id;
	}
	/**
	 * Maps the margin width to the same padding drawables, with the same fallback to zero for
	 * unlisted values.
	 */
	private static int getMarginResourceId(SharedPreferences prefs, int wid){
		int resource_id = R.drawable.widget_padding0;
		int width = Integer.parseInt(prefs.getString("margin_width_w" + wid, "0"));
		switch(width){
			case 1: {
				resource_id = R.drawable.widget_padding1;
				break;
			}
			case 4: {
				resource_id = R.drawable.widget_padding4;
				break;
			}
			case 8: {
				resource_id = R.drawable.widget_padding8;
				break;
			}
			case 16: {
				resource_id = R.drawable.widget_padding16;
				break;
			}
		}
		return resource_id;
	}
	/**
	 * Defaults to white when no frame colour was chosen.
	 */
	private static int getFrameColor(SharedPreferences prefs, int wid){
		return prefs.getInt("frame_col_w" + wid, Color.WHITE);
	}
}
