/*
 * Handles broadcast commands that adjust the wallpaper through a shared WallpaperUtils instance.
 * Each action string selects a branch that reloads preferences from a profile file, edits one
 * preference value, or starts one of its photo runners, and most branches finish with
 * checkChangedPrefsOrTimes so the change takes effect. Actions can arrive directly or wrapped in a
 * Locale/Tasker fire-setting bundle, which is unpacked first. The WallpaperUtils reference is
 * static and set only by the package-private constructor, so an instance must be built that way
 * before broadcasts can act on anything. Every failure is caught and printed rather than
 * propagated.
 */
package com.lansatec.lwwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BReceiver extends BroadcastReceiver {
    /**
     * Shared by every receiver instance, including those created with the no-argument constructor,
     * which leaves it untouched.
     */
    private static WallpaperUtils wallpaperUtils = null;

    public BReceiver() {
    }
    
    BReceiver(WallpaperUtils wallpaperUtils) {
        BReceiver.wallpaperUtils = wallpaperUtils;
    }

    /**
     * Builds the profile path under the user directory and rejects names that resolve elsewhere.
     * Both sides are canonicalised and the base gets a trailing separator, so a name like ../x, or
     * a sibling directory whose name only starts with the base name, fails the startsWith check
     * and throws IllegalArgumentException.
     */
    private static String profilePath(String name) throws IOException {
        String dir = Utils.getUserDir();
        String path = dir + name;
        String base = new File(dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!new File(path).getCanonicalPath().startsWith(prefix)) {
            throw new IllegalArgumentException("Profile outside user directory: " + name);
        }
        return path;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final String origFilter;
        final SharedPreferences prefs;
        String profile = null;
        Log.i("CWW WallpaperUtils", "Broadcast received:" + action);
        try {
            // Locale/Tasker plugin: the real action is in the bundle, optionally followed by "#profile"
            if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(action)) {
                Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
                action = bundle.getString("com.lansatec.lwwp.tasker.ACTION");
                // For a stored value such as CWW_ACTION_LOAD_PREFS#work, the action becomes
                // CWW_ACTION_LOAD_PREFS and the profile is resolved from work. Only the text
                // between the first and second # is used.
                if (action.contains("#")) {
                    profile = profilePath(action.split("#")[1]);
                    action = action.split("#")[0];
                }
                Log.i("CWW WallpaperUtils", "Actual action:" + action);
            }
            if("CWW_ACTION_LOAD_PREFS".equals(action)) {
                // A PROFILE extra overrides any profile taken from the plugin bundle; with
                // neither, reloadPreferencesFromFile receives null.
                if(intent.hasExtra("PROFILE")){
                    profile = profilePath(intent.getStringExtra("PROFILE"));
                }
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Utils.reloadPreferencesFromFile(profile, prefs);
                wallpaperUtils.checkChangedPrefsOrTimes();
            } else if ("CWW_ACTION_SHOW_ORIG".equals(action)) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // tempfilter marks a temporary switch already in progress, so a second broadcast
                // within the five seconds cannot capture the temporary 0 as the original filter.
                // Nothing happens when the filter is already 0.
                if(!prefs.getBoolean("tempfilter", false) && !"0".equals(prefs.getString("filter", "0"))) {
                    origFilter = prefs.getString("filter", "0");
                    prefs.edit().putString("filter", "0").commit();
                    prefs.edit().putBoolean("tempfilter", true).commit();
                    wallpaperUtils.checkChangedPrefsOrTimes();
                    // Restores the saved filter after five seconds on a separate thread so
                    // onReceive returns at once. Any exception there, including an interrupt, is
                    // swallowed and leaves tempfilter set.
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                                prefs.edit().putString("filter", origFilter).commit();
                                prefs.edit().putBoolean("tempfilter", false).commit();
                                wallpaperUtils.checkChangedPrefsOrTimes();
                            } catch (Exception ig) {
                            }
                        }
                    }).start();
                }
            } else if ("CWW_ACTION_CHANGE_PHOTOS".equals(action)) {
                // Skipped while the runner reports it is running, so repeated triggers do not
                // start overlapping changes.
                if (!wallpaperUtils.getNextRunner.running) {
                    wallpaperUtils.getNextRunner.change_all_collage_photos = true;
                    wallpaperUtils.getNextRunner.change_collage_layout = true;
                    wallpaperUtils.runx(wallpaperUtils.getNextRunner);    
                }
            } else if ("CWW_ACTION_CHANGE_SINGLE_PHOTO".equals(action)) {
                if (!wallpaperUtils.getNextRunnerSingle.running) {
                    // A missing photoIndex extra defaults to slot 0.
                    int photoIndex = intent.getIntExtra("photoIndex", 0);
                    wallpaperUtils.getNextRunnerSingle.photoIndex= photoIndex;
                    wallpaperUtils.getNextRunnerSingle.change_collage_layout= false;
                    wallpaperUtils.runx(wallpaperUtils.getNextRunnerSingle);
                }
            } else if ("CWW_ACTION_SET_PHOTO".equals(action)) {
                if (!wallpaperUtils.getNextRunnerSingle.running) {
                    String currentPicsSelector = wallpaperUtils.prefs.getString("currentPicsSelector", "All");
                    List<Photo> pics = PhotoUtils.picsMap.get(currentPicsSelector);
                    if (pics != null) {
                        // Wraps an out-of-range index before inserting: index 7 with 5 pictures
                        // becomes 2, and an empty list gives 0, which add accepts.
                        if (wallpaperUtils.nextPhotoIndex >= pics.size()) {
                            wallpaperUtils.nextPhotoIndex = pics.isEmpty() ? 0 : wallpaperUtils.nextPhotoIndex % pics.size();
                        }
                        Photo photo = new Photo();
                        photo.path = intent.getStringExtra("image_path");
                        photo.title = intent.getStringExtra("image_title");
                        photo.id = intent.getStringExtra("image_id");
                        pics.add(wallpaperUtils.nextPhotoIndex, photo);
                    }
                    // Runs even when no list exists for the selector, in which case no photo is
                    // inserted.
                    wallpaperUtils.runx(wallpaperUtils.getNextRunnerSingle);
                }
            } else if ("CWW_ACTION_TOGGLE_FIT".equals(action)) {
                if (wallpaperUtils.type == 1) {
                    // Cycles fit_classic through 2, 3, 4, 5. From the default 3, (3+3)%4+2 gives
                    // 4, then 5, and (5+3)%4+2 wraps back to 2.
                    int fit =  Integer.parseInt(wallpaperUtils.prefs.getString("fit_classic", "3"));
                    fit = (fit+3)%4+2;                    
                    wallpaperUtils.prefs.edit().putString("fit_classic",fit+"").commit();
                } else if (wallpaperUtils.type == 2) {
                    int fit =  Integer.parseInt(wallpaperUtils.prefs.getString("collage_width", "0"));
                    // Alternates collage_width between 0 and 1.
                    fit = (fit + 1) % 2;
                    wallpaperUtils.prefs.edit().putString("collage_width",fit+"").commit();
                }else {
                    int fit =  Integer.parseInt(wallpaperUtils.prefs.getString("fit", "1"));
                    // Alternates fit between 3 and 4; the default 1 gives (1+2)%2+3 = 4.
                    fit = (fit+2)%2+3;
                    wallpaperUtils.prefs.edit().putString("fit",fit+"").commit();
                }
                wallpaperUtils.checkChangedPrefsOrTimes();
            } else if ("CWW_ACTION_TOGGLE_BGCOLOR".equals(action)) {
                int dd =  Integer.parseInt(wallpaperUtils.prefs.getString("dominant_color_detection", "1"));
                // Alternates between 1 and 2: (1+2)%2+1 = 2 and (2+2)%2+1 = 1.
                dd = (dd+2)%2+1;
                wallpaperUtils.prefs.edit().putString("dominant_color_detection",dd+"").commit();
                wallpaperUtils.checkChangedPrefsOrTimes();
            } else if ("CWW_ACTION_TOGGLE_GAPS".equals(action)) {
                int dd =  Integer.parseInt(wallpaperUtils.prefs.getString("gap", "0"));
                // Steps the gap through 0, 1, 4, 8, 16 and back to 0, since 16*2 = 32 is 0 modulo
                // 32.
                if( dd == 0 ) dd = 1;
                else if( dd == 1 ) dd = 4;
                else dd = (dd*2)%32;
                wallpaperUtils.prefs.edit().putString("gap",dd+"").commit();
                wallpaperUtils.checkChangedPrefsOrTimes();
            } else if ("CWW_ACTION_TOGGLE_PARTICLES".equals(action)) {
                int d =  Integer.parseInt(wallpaperUtils.prefs.getString("particle", "0"));
                // Cycles from 0 through particleFilenames.length inclusive, one value more than
                // there are files; with 3 files the sequence is 0, 1, 2, 3, 0.
                d = (d+1)%(wallpaperUtils.engine.particleFilenames.length+1);
                wallpaperUtils.prefs.edit().putString("particle",d+"").commit();
                wallpaperUtils.checkChangedPrefsOrTimes();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
