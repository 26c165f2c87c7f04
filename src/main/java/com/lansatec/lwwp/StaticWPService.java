/*
 * Android service that keeps a static (non-live) wallpaper supplied with photos from
 * WallpaperUtils and re-runs itself through an AlarmManager alarm. Each onStartCommand re-arms the
 * alarm, then acts on the intent's extras: stop, force-check against a live wallpaper, first
 * start, explicit change, set a given photo, or restore the last one. postChange, the
 * ParentService callback, applies the first cached picture. lastBitmap and the "current_photo_id"
 * preference together record what is currently shown.
 */
package com.lansatec.lwwp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

public class StaticWPService extends Service implements ParentService {

	static final String TAG = "CWW StaticWPService";
	private WallpaperManager wallpaperManager = null;
	private SharedPreferences prefs = null;
	WallpaperUtils wallpaperUtils = null;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	/**
	 * Cleared by cleanupWU; once false, postChange no longer touches the wallpaper.
	 */
	boolean running = true;
	/**
	 * Last bitmap handed to WallpaperManager; postChange compares against it to avoid re-setting
	 * the same picture, and the default branch fetches a new picture while it is still null.
	 */
	Bitmap lastBitmap = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			wallpaperManager = WallpaperManager.getInstance(this);
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(this, StaticWPService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
			// alarmManager.cancel later cancels the alarm set earlier. The intent has no extras,
			// so alarm deliveries take the default branch.
			pendingIntent = PendingIntent.getService(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}

	}
	/**
	 * Built lazily, so starts that only stop the service never create WallpaperUtils.
	 */
	private void initWUIfNeeded() {
		if(wallpaperUtils == null) {
			wallpaperUtils = new WallpaperUtils(this);
		}
	}
	/**
	 * Also clears the cache filler's running flag so its loop can end.
	 */
	private void cleanupWU() {
		running = false;
		if(wallpaperUtils!=null) {
			wallpaperUtils.fillCacheRunner.running = false;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "Handling intent");

		try {
			// An active live wallpaper wins unless the intent carries "force"; "static" is
			// recorded as false.
			if (PhotoUtils.isLWPSet(this) && (intent == null || !intent.hasExtra("force"))) {
				Log.i(TAG,
						"Canceling pending intents and stoping itself: user has set Live Wallpaper");
				prefs.edit().putBoolean("static", false).commit();
				alarmManager.cancel(pendingIntent);
				stopSelf();
				cleanupWU();
				return START_NOT_STICKY;
			} else if (intent != null && intent.hasExtra("stop")) {
				Log.i(TAG, "Canceling pending intents and stoping itself: user choice");
				
				alarmManager.cancel(pendingIntent);
				stopSelf();
				cleanupWU();
				return START_NOT_STICKY;
			}
			
			// Schedule the next run after the configured interval (minutes)
			int intervalPhoto = Integer.parseInt(prefs.getString("intervalPhoto", "5"));
			// The next run is armed before any work, so it stays scheduled even if the code below
			// throws. Example: "5" gives now + 300000 ms; the L suffix keeps the product a long.
			final long timeChange = System.currentTimeMillis() + intervalPhoto * 60000L;
			alarmManager.set(AlarmManager.RTC, timeChange, pendingIntent);
			initWUIfNeeded();
			if (intent!=null && intent.hasExtra("run_if_just_started")) {
				// Only fetches when no pictures are cached yet.
				if(wallpaperUtils.currentPics.size() == 0) {
					wallpaperUtils.runx(wallpaperUtils.getNextRunner);
				}
				Log.i(TAG, "Just started from preferences");
			} else if (intent!=null && intent.hasExtra("change")) {
				
				wallpaperUtils.checkChangedPrefsOrTimes();
				wallpaperUtils.runx(wallpaperUtils.getNextRunner);
				Log.i(TAG, "Explicit change from options dialog");

			} else if ( intent!=null && intent.hasExtra("set") ) {

				String path = intent.getStringExtra("image_path");
				String id = intent.getStringExtra("image_id");
				Log.i(TAG, "Path" + path);
				if (path != null && path.length() > 0) {
					Photo photo = new Photo();
					photo.path = path;
					photo.id = id;
						// An IOException from setBitmap is caught by the outer handler.
						Bitmap b = wallpaperUtils.getBitmap4Photo(photo);
						if(b!=null) {
							wallpaperManager.setBitmap(b);
							Log.i(TAG, b.getWidth() + " " + b.getHeight());
							lastBitmap = b;
							SharedPreferences.Editor e = prefs.edit();
							e.putString("current_photo_id", photo.id);
							e.commit();
						}
				}
				Log.i(TAG, "Set fixed photo");
			} else {
				Log.i(TAG, "Other");
				// Try to restore the last recorded photo from the cache
				String photo_id = prefs
						.getString("current_photo_id",
								"");
				if (photo_id.length() > 0) {
					String path = PhotoUtils.getPhotoFromCache( photo_id);
					Log.i(TAG, "Path" + path);
					if (path != null && path.length() > 0) {
						Photo photo = new Photo();
						photo.path = path;
						photo.id = photo_id;
							Bitmap b = wallpaperUtils.getBitmap4Photo(photo);
							if(b!=null) {
								Log.i(TAG, "Set last recorded photo: "+photo.id);
								wallpaperManager.setBitmap(b);
								Log.i(TAG, b.getWidth() + " " + b.getHeight());
								lastBitmap = b;
								SharedPreferences.Editor e = prefs.edit();
								e.putString("current_photo_id", photo.id);
								e.commit();
							}
					}
				}
				// If the restore did not set a bitmap, a new picture is fetched; otherwise only
				// preference or time changes are checked.
				if(lastBitmap == null) {
					Log.i(TAG, "Unable to set previous bitmap: run getNextRunner");	
					wallpaperUtils.runx(wallpaperUtils.getNextRunner);
				} else {
					wallpaperUtils.checkChangedPrefsOrTimes();
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		// START_STICKY makes the system restart the service after it is killed, delivering a null
		// intent.
		return START_STICKY;
	}
	@Override
	public void postChange() {
		if(wallpaperUtils!=null && running) {
			// Skips when another live wallpaper is set, nothing is cached, or the first cached
			// bitmap is already the one shown.
			if(!PhotoUtils.isAnotherLWPSet(this) && wallpaperUtils.currentPics.size()>0 &&
					!wallpaperUtils.currentPics.get(0).b.equals(lastBitmap)) {
				try {
					Bitmap b = wallpaperUtils.currentPics.get(0).b;
					wallpaperManager.setBitmap(b);
					Log.i(TAG, b.getWidth() + " " + b.getHeight());
					lastBitmap = b;
					SharedPreferences.Editor e = prefs.edit();
					e.putString("current_photo_id", wallpaperUtils.currentPics.get(0).photo.id);
					e.commit();
				} catch (IOException e) {
					Log.e(TAG, e.toString(), e);					
				}
			}				
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");

	}
}
