/*
 * Builds the wallpaper settings screen from a preference XML and keeps it in step with the stored
 * SharedPreferences. Each leaf preference shows its base title plus its current value. The type
 * and selectby choices decide which children are copied out of hidden holder screens into the
 * visible categories. Change listeners post delayed Handler messages that rerun showHideTypePrefs
 * or showHideSelectbyPrefs once the new value is stored, while onSharedPreferenceChanged refreshes
 * titles and opens follow-up dialogs. Album choices are loaded by an AsyncTask into non-persistent
 * checkboxes and written back to album_list in onPause.
 */
package com.lansatec.lwwp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager.NameNotFoundException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens to its own SharedPreferences, so title refreshes and follow-up dialogs run for every
 * stored change, whichever control made it. The listener is registered in onCreate and removed in
 * onDestroy.
 */
public class Preferences extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {
    /**
     * Log tag used by every Log call in this activity.
     */
    static final String TAG = "CWW Preferences";
    public static final int PICKFILE_REQUEST_CODE = 6776;
    /**
     * The PreferenceScreen fields from here to wikiart_search_pref are holders. addAll copies
     * their children into the type_cat or selectby_cat category, depending on the chosen type or
     * selectby value.
     */
    PreferenceScreen classic_pref = null;
    PreferenceScreen collage_pref = null;
    PreferenceScreen multipicture_pref = null;
    PreferenceScreen category_pref = null;
    PreferenceScreen author_pref = null;
    PreferenceScreen user_pref = null;
    PreferenceScreen user_following_pref = null;
    PreferenceScreen user_favorites_pref = null;
    PreferenceScreen tags_pref = null;
    PreferenceScreen weather_pref = null;
    PreferenceScreen color_pref = null;
    PreferenceScreen albums_pref = null;
    PreferenceScreen panoramio_pref = null;
    PreferenceScreen instagram_pref = null;
    PreferenceScreen deviant_search_pref = null;
    PreferenceScreen wikiart_popular_pref = null;
    PreferenceScreen wikiart_search_pref = null;
    /**
     * The Preference fields from here on are cached in onCreate so that removeAllType,
     * removeAllGlobal and removeAllSelectby can add them back after emptying a category with
     * removeAll.
     */
    Preference type_pref = null;
    Preference filter_pref = null;
    Preference intervalPhoto_pref = null;
    Preference doubletap_action_pref = null;
    Preference twofingertap_action_pref = null;
    Preference threefingertap_action_pref = null;
    Preference shake_action_pref;
    Preference indicator_action_pref;
    Preference selectby_pref;
    Preference rating_pref;
    Preference dominant_color_pref;
    Preference autoscroll_pref;
    Preference gravity_pref;
    Preference change_transition_pref;
    Preference static_pref;
    Preference show_tips_pref;
    Preference wifi_only_pref;
    Preference changeOnRotate_pref;
    SharedPreferences prefs = null;
    /**
     * Albums found by AsyncPrepareList. It stays null until that task succeeds, and
     * applyBucketValue returns early while it is null.
     */
    private AlbumUtils.AlbumItem[] albums;
    /**
     * True while AsyncPrepareList is running, so picking selectby 5 again during a load does not
     * start a second task.
     */
    private boolean processing = false;
    /**
     * One flag per entry of albums, at the same index. It is created in onPostExecute and
     * refreshed from the checkboxes in applyBucketValue.
     */
    private boolean[] checked;
    /**
     * Set by any stored preference change. onBackPressed adds run_if_just_started to the
     * StaticWPService intent only while this is still false.
     */
    boolean changed = false;
    /**
     * Read from the fromOptions intent extra. Only when it is true does removeAllGlobal put the
     * static preference into the global category.
     */
    boolean fromOptions = false;
    /**
     * has_gravity and has_acc are cleared in onCreate when the sensor is missing. removeAllType
     * and removeAllGlobal then leave out gravity1 or shake_action.
     */
    boolean has_gravity = true;
    boolean has_acc = true;

    /**
     * Maps each leaf preference key to its base title. getTitles captures it once, before
     * fillTitles appends values, so later refreshes replace the value suffix instead of stacking a
     * new one each time.
     */
    Map<String, String> titlesMap = new HashMap<String, String>();

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole tree is inflated first, because every findPreference call below depends on its
        // keys.
        addPreferencesFromResource(R.xml.preferences);
        // If the package info cannot be found, the exception is ignored and the activity keeps its
        // default title.
        try {
            String app_ver = getApplicationContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            setTitle("MC-Photo - v."
                    + app_ver);
        } catch (NameNotFoundException e) {
        }

        {
            Intent intent = getIntent();
            // fromOptions changes only when the extra is present. Otherwise it keeps its false
            // default and the static preference stays hidden.
            if (intent != null && intent.hasExtra("fromOptions")) {
                fromOptions = intent.getBooleanExtra("fromOptions", true);
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // When PhotoUtils.isLWPSet reports true, static is stored as false before any visibility
        // rule reads it. The commit also reaches onSharedPreferenceChanged, because the listener
        // was registered just above.
        if (PhotoUtils.isLWPSet(this)) {
            prefs.edit().putBoolean("static", false).commit();
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // A null SensorManager counts as having neither sensor.
        if (sensorManager == null
                || sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) == null) {
            has_gravity = false;
            Log.i(TAG, "Disabling gravity");
        }
        if (sensorManager == null
                || sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            has_acc = false;
            Log.i(TAG, "Disabling accelerometer");
        }

        final PreferenceScreen mainScreen = this.getPreferenceScreen();

        // Base titles must be collected before fillTitles rewrites them with ": value" suffixes.
        // Reversing the two calls would store titles that already carry a value.
        getTitles(mainScreen);
        fillTitles(mainScreen);

        Preference preference;
        preference = this.findPreference("weatherText");
        // The weatherText and address summaries show the stored text, or a fixed fallback when the
        // key has never been written.
        preference.setSummary(prefs.getString("weatherText", "Current weather"));

        preference = this.findPreference("address");
        preference.setSummary(prefs.getString("address", "Location"));

        setPhotoSetInfoSummary();

        // OnPreferenceChangeListener runs before the new value is persisted, so reading prefs
        // right away would give the old value. The 300 ms delay lets the value be stored first.
        // Message 0 rebuilds the type categories and message 1 rebuilds the selectby category.
        final Handler h = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    // The preferences hold numbers as strings. A non-numeric value throws
                    // NumberFormatException here, inside the Handler callback.
                    int type = Integer.parseInt(prefs.getString("type", "1"));
                    showHideTypePrefs(type);
                } else if (msg.what == 1) {
                    int selectby = Integer.parseInt(prefs.getString("selectby",
                            "1"));
                    showHideSelectbyPrefs(selectby);
                }

                return true;
            }
        });

        // One try wraps all of the lookups and listener setup. If a key is missing, findPreference
        // returns null, and the resulting exception is logged and skips every step after it.
        try {
            // collage_width, fit_classic and type all feed the rules in showHideTypePrefs, so each
            // one schedules a rebuild of the type categories and accepts the change by returning
            // true.
            findPreference("collage_width")
                    .setOnPreferenceChangeListener(
                            new OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(
                                        Preference preference, Object newValue) {
                                    h.sendEmptyMessageDelayed(0, 300);
                                    return true;
                                }
                            });
            findPreference("fit_classic").setOnPreferenceChangeListener(
                    new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(
                                Preference preference, Object newValue) {
                            h.sendEmptyMessageDelayed(0, 300);
                            return true;
                        }
                    });
            findPreference("type").setOnPreferenceChangeListener(
                    new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            h.sendEmptyMessageDelayed(0, 300);
                            return true;
                        }
                    });
            // A change of source selector rebuilds only the selectby category, through message 1.
            findPreference("selectby").setOnPreferenceChangeListener(
                    new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            h.sendEmptyMessageDelayed(1, 300);
                            return true;
                        }
                    });

            // Resets filter to "0" before the list opens. Returning false lets the default click
            // handling open the list. Because the stored value is then "0", picking the same
            // filter again is still a change, and onSharedPreferenceChanged shows its dialog.
            findPreference("filter")
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    prefs.edit().putString("filter", "0").commit();
                                    return false;
                                }
                            });
            // Same reset for collage_num_photos. onSharedPreferenceChanged skips the layout dialog
            // for 0, so the reset itself opens nothing.
            findPreference("collage_num_photos")
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    prefs.edit().putString("collage_num_photos", "0").commit();
                                    return false;
                                }
                            });

            findPreference("static").setOnPreferenceChangeListener(
                    new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object staticObj) {
                            // staticObj is the new checkbox value. equals(true) compares it with
                            // the autoboxed Boolean.TRUE.
                            if (staticObj.equals(true)) {
                                try {
                                    Intent intent = new Intent(
                                            Preferences.this, StaticWPService.class);
                                    // force asks StaticWPService to start. The else branch sends
                                    // stop instead. A failure to start the service is logged and
                                    // the change is still accepted.
                                    intent.putExtra("force", true);
                                    startService(intent);
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            } else {

                                try {
                                    Intent intent = new Intent(
                                            Preferences.this, StaticWPService.class);
                                    intent.putExtra("stop", true);
                                    startService(intent);
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }

                                // After switching static off, the user is reminded to pick the
                                // live wallpaper if PhotoUtils.isMCLWPSet reports it is not set.
                                if (!PhotoUtils.isMCLWPSet(Preferences.this)) {
                                    Toast.makeText(
                                            Preferences.this,
                                            R.string.remember_to_set_mc_photo_as_your_wallpaper_through_lwp_chooser,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                            // Static mode hides the touch, scroll and transition preferences for
                            // types 1 and 2, so the type categories are rebuilt after the value is
                            // saved.
                            h.sendEmptyMessageDelayed(0, 300);

                            return true;
                        }
                    });

            // These casts require the keys to name PreferenceScreen elements. A different element
            // type throws ClassCastException, which the outer catch logs.
            classic_pref = (PreferenceScreen) this
                    .findPreference("type_classic");
            collage_pref = (PreferenceScreen) this
                    .findPreference("type_collage");
            multipicture_pref = (PreferenceScreen) this
                    .findPreference("type_multipicture");

            category_pref = (PreferenceScreen) this
                    .findPreference("category_pref");
            author_pref = (PreferenceScreen) this.findPreference("author_pref");
            user_pref = (PreferenceScreen) this.findPreference("user_pref");
            user_following_pref = (PreferenceScreen) this
                    .findPreference("user_following_pref");
            user_favorites_pref = (PreferenceScreen) this
                    .findPreference("user_favorites_pref");
            tags_pref = (PreferenceScreen) this.findPreference("tags_pref");
            weather_pref = (PreferenceScreen) this
                    .findPreference("weather_pref");
            color_pref = (PreferenceScreen) this.findPreference("color_pref");
            albums_pref = (PreferenceScreen) this.findPreference("albums_pref");
            panoramio_pref = (PreferenceScreen) this
                    .findPreference("panoramio_pref");
            instagram_pref = (PreferenceScreen) this
                    .findPreference("instagram_pref");
            deviant_search_pref = (PreferenceScreen) this
                    .findPreference("deviant_search_pref");
            wikiart_popular_pref = (PreferenceScreen) this
                    .findPreference("wikiart_popular_pref");
            wikiart_search_pref = (PreferenceScreen) this
                    .findPreference("wikiart_search_pref");

            // Taken before showHideTypePrefs first empties the categories. After removeAll these
            // references are the only way to put these preferences back.
            type_pref = this.findPreference("type");
            filter_pref = this.findPreference("filter");
            intervalPhoto_pref = this
                    .findPreference("intervalPhoto");
            doubletap_action_pref = this
                    .findPreference("doubletap_action");
            twofingertap_action_pref = this
                    .findPreference("twofingertap_action");
            threefingertap_action_pref = this
                    .findPreference("threefingertap_action");
            shake_action_pref = this
                    .findPreference("shake_action");
            indicator_action_pref = this
                    .findPreference("indicator");
            selectby_pref = this.findPreference("selectby");
            rating_pref = this.findPreference("rating");
            dominant_color_pref = this
                    .findPreference("dominant_color_detection");

            autoscroll_pref = this.findPreference("autoscroll");
            gravity_pref = this.findPreference("gravity1");
            change_transition_pref = this
                    .findPreference("change_transition");

            static_pref = this.findPreference("static");
            show_tips_pref = this.findPreference("show_tips");
            wifi_only_pref = this.findPreference("wifi_only");
            changeOnRotate_pref = this
                    .findPreference("changeOnRotate");

            // show/hide type prefs
            int type = Integer.parseInt(prefs.getString("type", "1"));
            // The first display uses the stored values, and both default to "1" when unset.
            int selectby = Integer.parseInt(prefs.getString("selectby", "1"));
            showHideTypePrefs(type);
            showHideSelectbyPrefs(selectby);

            Preference sharePref = findPreference("share");
            // Returning true marks the click as handled by Utils.share.
            sharePref
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Utils.share(Preferences.this);
                            return true;
                        }
                    });

            // Below API 17 the daydream entry is removed from the top-level screen, so it must be
            // a direct child of that screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                getPreferenceScreen().removePreference(
                        findPreference("daydream"));

            Preference ratePref = findPreference("rate");
            ratePref.setOnPreferenceClickListener(
                    new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Uri uri = Uri.parse("market://details?id="
                                    + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                    uri);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Preferences.this,
                                        "Couldn't launch the market",
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    });

            Preference view_cachePref = findPreference("view_cache");
            view_cachePref
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Opens GalleryActivity and finishes this screen, so onBackPressed
                            // does not run for this exit.
                            Intent intent = new Intent(getBaseContext(),
                                    GalleryActivity.class);
                            startActivity(intent);
                            finish();
                            return true;
                        }
                    });

            Preference loadPref = findPreference("load");
            loadPref.setOnPreferenceClickListener(
                    new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            Log.i(TAG, "Loading prefs");

                            // Each saved profile name is listed as one dialog item. The chosen
                            // index maps back into the same array to build the full path under
                            // Utils.getUserDir.
                            final String[] filenames = Utils
                                    .getMCPFilenames("mcp");
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    Preferences.this);
                            builder.setTitle("Select saved settings:");
                            builder.setItems(filenames,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            String file = filenames[which];
                                            String path = Utils.getUserDir()
                                                    + file;

                                            try {
                                                // Any Throwable from reading or applying the file is
                                                // caught, so a bad profile only shows a toast and a
                                                // stack trace.
                                                restorePreferencesFromFile(path);
                                                Toast.makeText(
                                                        Preferences.this,
                                                        R.string.profile_loaded,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            } catch (Throwable e) {
                                                Toast.makeText(
                                                        Preferences.this,
                                                        R.string.unable_to_restore_settings_,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                            builder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();

                            return true;
                        }
                    });
            Preference savePref = findPreference("save");
            savePref.setOnPreferenceClickListener(
                    new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Log.i(TAG, "Saving prefs");

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    Preferences.this);
                            LayoutInflater inflater = getLayoutInflater();
                            View save_view = inflater.inflate(
                                    R.layout.save_settings, null);
                            final EditText editText = (EditText) save_view
                                    .findViewById(R.id.edit_text);
                            // Suggests a file name from the current picture selector, keeping only
                            // ASCII letters, digits and underscores. For example "tag: sea & sky"
                            // becomes "tagseasky".
                            String currentPicsSelector = PhotoUtils
                                    .getCurrentPicsSelector(
                                            "", Preferences.this).replaceAll(
                                            "[^A-Z0-9a-z_]", "");
                            editText.setText(currentPicsSelector);
                            builder.setView(save_view)
                                    // Add action buttons
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    String name = editText
                                                            .getText()
                                                            .toString();
                                                    // A blank or all-space name falls back to "prefs1",
                                                    // so saving never uses an empty name.
                                                    if (name.trim().length() == 0)
                                                        name = "prefs1";
                                                    try {
                                                        // The profile is written with the ".mcp" extension,
                                                        // which matches the name the load list is built
                                                        // from. Failures show a toast instead of closing the
                                                        // activity.
                                                        Utils.saveAllPrefs(name,
                                                                ".mcp", prefs);
                                                        Toast.makeText(
                                                                Preferences.this,
                                                                R.string.profile_saved,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    } catch (Exception e) {
                                                        Toast.makeText(
                                                                Preferences.this,
                                                                "Unable to save settings",
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                    ).setCancelable(true);
                            builder.setTitle(R.string.save_profile);
                            AlertDialog dialog = builder.create();
                            dialog.show();

                            return true;
                        }
                    });

            Preference picsSizePref = findPreference("picsSize");
            picsSizePref
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Log.i(TAG, "Resetting counter");
                            // Clicking the list-info entry sets the next photo index back to "0"
                            // and refreshes the summary so the new index shows at once.
                            prefs.edit().putString("nextPhotoIndex", "0")
                                    .commit();
                            setPhotoSetInfoSummary();
                            return true;
                        }
                    });
            Preference introPref = findPreference("intro");
            introPref
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // fromSettings tells OpenActivity where it was opened from. This
                            // screen finishes right after starting it.
                            Intent intent = new Intent(getBaseContext(),
                                    OpenActivity.class);
                            intent.putExtra("fromSettings", true);
                            startActivity(intent);
                            finish();
                            return true;
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Rewrites the picsSize entry: the title gets the list size, and the summary lists two
     * timestamps, the next index and the selector text.
     */
    protected void setPhotoSetInfoSummary() {
        Preference preference;
        preference = this.findPreference("picsSize");

        // Keeps only the part before the first colon, so repeated calls replace the count instead
        // of appending it. For example, with picsSize 40, "Photos: 12" becomes "Photos: 40".
        String origTitle = preference.getTitle().toString().split(":")[0];
        preference.setTitle(origTitle + ": "
                + prefs.getString("picsSize", "0"));
        // lastWeb and lastTime default to 0 when never stored. Utils.getFriendlyTime also receives
        // the "never" string for that case.
        String summary = getString(R.string.list_size)
                + Utils.getFriendlyTime(
                new Date(prefs.getLong("lastWeb", 0)),
                getString(R.string.never), Preferences.this);
        summary += getString(R.string.list_for_wallpaper)
                + Utils.getFriendlyTime(
                new Date(prefs.getLong("lastTime", 0)),
                getString(R.string.never), Preferences.this);
        summary += getString(R.string.next_photo_idx)
                + prefs.getString("nextPhotoIndex", "0");
        summary += getString(R.string.list_conditions)
                + prefs.getString("currentPicsSelector", "");
        preference.setSummary(summary);
    }

    /**
     * Applies the stored values from the file to prefs, then restarts this activity. The fresh
     * instance rebuilds titles, summaries and visibility from the loaded values, instead of
     * patching the screen that is showing.
     */
    @SuppressWarnings("deprecation")
    protected void restorePreferencesFromFile(String path) throws Throwable {
        Utils.reloadPreferencesFromFile(path, prefs);
        // reload!
        {
            Intent intent = new Intent(Preferences.this, Preferences.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Runs only when the MC live wallpaper is not set. In static mode it starts StaticWPService.
     * Otherwise it reminds the user to choose the wallpaper. It always ends by calling
     * super.onBackPressed.
     */
    public void onBackPressed() {
        try {
            if (!PhotoUtils.isMCLWPSet(this)) {
                if (prefs.getBoolean("static", false)) {
                    Intent intent = new Intent(Preferences.this,
                            StaticWPService.class);
                    // With no change made on this screen, the service is told to run only if it
                    // has just started. After a change it gets a plain start.
                    if (!changed)
                        intent.putExtra("run_if_just_started", true);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.remember_to_set_mc_photo_as_your_wallpaper_through_lwp_chooser,
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops change callbacks from reaching this activity after it is destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Walks the tree depth first. Groups such as categories and screens are only descended into,
     * so only leaf titles enter titlesMap.
     */
    private void getTitles(PreferenceGroup group) {

        int num = group.getPreferenceCount();

        for (int i = 0; i < num; i++) {
            Preference preference = group.getPreference(i);

            if (preference instanceof PreferenceGroup)
                getTitles((PreferenceGroup) preference);
            else {
                titlesMap.put(preference.getKey(), (String) preference
                        .getTitle());
            }
        }
    }

    /**
     * Uses the same depth-first walk as getTitles and appends the current value to every leaf
     * title.
     */
    private void fillTitles(PreferenceGroup group) {

        int num = group.getPreferenceCount();

        for (int i = 0; i < num; i++) {
            Preference preference = group.getPreference(i);

            if (preference instanceof PreferenceGroup)
                fillTitles((PreferenceGroup) preference);
            else
                setPreferenceTitle(preference);
        }
    }

    /**
     * Sets the title to the base title from titlesMap plus ": " and the lower-cased current value.
     * For example, "Interval" with the entry "30 Minutes" becomes "Interval: 30 minutes". Other
     * preference kinds get the bare base title.
     */
    @SuppressWarnings("deprecation")
    private void setPreferenceTitle(Preference preference) {
        try {
            String value = "";
            // ListPreferenceMultiSelect is tested first, so it takes its own branch even if it is
            // also a ListPreference. It shows its raw value rather than an entry label.
            if (preference instanceof ListPreferenceMultiSelect) {
                value = ": "
                        + ((ListPreferenceMultiSelect) preference).getValue()
                        .toString().toLowerCase();
            } else if (preference instanceof ListPreference) {
                value = ": "
                        + ((ListPreference) preference).getEntry().toString()
                        .toLowerCase();
            } else if (preference instanceof EditTextPreference) {
                value = ": "
                        + ((EditTextPreference) preference).getText().toLowerCase();
            }
            // When no base title was recorded for the key, titlesMap returns null and the title
            // starts with the text "null".
            preference.setTitle(titlesMap.get(preference.getKey()) + value);
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * Resets the type category to its fixed members before showHideTypePrefs adds the
     * type-specific ones. gravity1 is skipped when the gravity sensor is missing.
     */
    private void removeAllType(PreferenceCategory category) {
        category.removeAll();
        category.addPreference(type_pref);
        category.addPreference(filter_pref);
        category.addPreference(autoscroll_pref);
        if (has_gravity)
            category.addPreference(gravity_pref);
        category.addPreference(change_transition_pref);
    }

    /**
     * Resets the global category. shake_action needs an accelerometer, and static appears only
     * when the screen was opened with fromOptions.
     */
    private void removeAllGlobal(PreferenceCategory category) {
        category.removeAll();
        category.addPreference(intervalPhoto_pref);
        category.addPreference(doubletap_action_pref);
        category.addPreference(twofingertap_action_pref);
        category.addPreference(threefingertap_action_pref);
        if (has_acc)
            category.addPreference(shake_action_pref);
        category.addPreference(indicator_action_pref);
        category.addPreference(show_tips_pref);
        category.addPreference(wifi_only_pref);
        category.addPreference(changeOnRotate_pref);
        if (fromOptions)
            category.addPreference(static_pref);
    }

    /**
     * Copies a holder screen's children into the category by index. The holder itself is not
     * added.
     */
    private void addAll(PreferenceCategory category, PreferenceScreen screen) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            category.addPreference(screen.getPreference(i));
        }
    }

    /**
     * Rebuilds both type-driven categories from scratch and then removes what the current mode
     * cannot use. removePreference returns false for a preference that is not in the group, so
     * removing gravity1 after it was skipped does no harm. Types other than 1, 2 and 3 get only
     * the fixed members.
     */
    private void showHideTypePrefs(int type) {
        PreferenceCategory category = (PreferenceCategory) getPreferenceScreen()
                .findPreference("type_cat");
        PreferenceCategory category_global = (PreferenceCategory) getPreferenceScreen()
                .findPreference("type_global");
        removeAllType(category);
        removeAllGlobal(category_global);
        switch (type) {
            case 1:
                addAll(category, classic_pref);
                // Static mode turns off every touch action, shake, the indicator, scrolling,
                // gravity and transitions.
                if (prefs.getBoolean("static", false)) {
                    category_global.removePreference(doubletap_action_pref);
                    category_global
                            .removePreference(twofingertap_action_pref);
                    category_global
                            .removePreference(threefingertap_action_pref);
                    category_global.removePreference(shake_action_pref);
                    category_global.removePreference(indicator_action_pref);
                    category.removePreference(autoscroll_pref);
                    category.removePreference(gravity_pref);
                    category.removePreference(change_transition_pref);
                } else if (prefs.getString("fit_classic", "4").equals("2")) {
                    category.removePreference(autoscroll_pref);
                    category.removePreference(gravity_pref);
                }
                break;
            case 2:
                addAll(category, collage_pref);
                if (prefs.getBoolean("static", false)) {
                    category_global.removePreference(doubletap_action_pref);
                    category_global
                            .removePreference(twofingertap_action_pref);
                    category_global
                            .removePreference(threefingertap_action_pref);
                    category_global.removePreference(shake_action_pref);
                    category_global.removePreference(indicator_action_pref);
                    category.removePreference(autoscroll_pref);
                    category.removePreference(gravity_pref);
                    category.removePreference(change_transition_pref);
                } else if (prefs.getString("collage_width", "0").equals("1")) {
                    category.removePreference(autoscroll_pref);
                    category.removePreference(gravity_pref);
                }
                break;
            case 3:
                addAll(category, multipicture_pref);
                // For type 3, fit "3" drops dominant-color detection. Scrolling, gravity,
                // transitions and the static option are always removed for this type, whatever the
                // stored values.
                if ("3".equals(prefs.getString("fit", "4"))) {
                    category.removePreference(dominant_color_pref);
                }
                category.removePreference(autoscroll_pref);
                category.removePreference(gravity_pref);
                category.removePreference(change_transition_pref);
                category_global.removePreference(static_pref);
                break;
        }
    }

    /**
     * Leaves only the selectby chooser in the category, ready for the source-specific preferences.
     */
    private void removeAllSelectby(PreferenceCategory category) {
        category.removeAll();
        category.addPreference(selectby_pref);
    }

    /**
     * Fills selectby_cat for the chosen source. Most cases copy a holder screen's children, and
     * many add the rating preference first. A value with no case, such as 9, leaves only the
     * chooser.
     */
    private void showHideSelectbyPrefs(int selectby) {
        PreferenceCategory category = (PreferenceCategory) getPreferenceScreen()
                .findPreference("selectby_cat");
        removeAllSelectby(category);
        switch (selectby) {
            case 1:
                category.addPreference(rating_pref);
                addAll(category, category_pref);
                break;
            case 2:
                category.addPreference(rating_pref);
                addAll(category, tags_pref);
                break;
            case 3:
                category.addPreference(rating_pref);
                addAll(category, weather_pref);
                break;
            case 4:
                category.addPreference(rating_pref);
                addAll(category, color_pref);
                break;
            case 5:
                // The albums screen is added as a nested screen rather than copied. Its checkboxes
                // are filled once by AsyncPrepareList.
                category.addPreference(albums_pref);
                // Loading starts only when no album list is held and no load is in progress. After
                // a load that found nothing, albums is still null, so choosing this source again
                // retries.
                if (albums == null && !processing)
                    new AsyncPrepareList().execute();
                break;
            case 6:
                addAll(category, panoramio_pref);
                break;
            case 7:
                addAll(category, instagram_pref);
                break;
            case 8:
                category.addPreference(rating_pref);
                addAll(category, author_pref);
                break;
            case 10:
                category.addPreference(rating_pref);
                addAll(category, user_pref);
                break;
            case 11:
                category.addPreference(rating_pref);
                addAll(category, user_following_pref);
                break;
            case 12:
                category.addPreference(rating_pref);
                addAll(category, user_favorites_pref);
                break;
            case 13:
                addAll(category, deviant_search_pref);
                break;
            case 14:
                addAll(category, wikiart_popular_pref);
                break;
            case 15:
                addAll(category, wikiart_search_pref);
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Called after every commit to prefs, including the ones this activity makes itself.
        try {
            Preference preference = findPreference(key);
            // Only keys whose base title was recorded get their title refreshed. Keys without a
            // widget, such as nextPhotoIndex, are skipped.
            if (preference != null && titlesMap.get(key) != null) {
                setPreferenceTitle(preference);
            }

            // fit has no change listener of its own, so a stored fit value rebuilds the type
            // categories from here. It is read after the commit and needs no delay.
            if (key.equals("fit")) {
                int type = Integer.parseInt(prefs.getString("type", "1"));
                showHideTypePrefs(type);
            }

            changed = true;
            if (key.equals("filter")) {
                // Opens the filter dialog for the newly stored index and stores a random
                // filter_params value from 0 up to Integer.MAX_VALUE. That commit calls back here
                // with the filter_params key, which matches neither branch, so the callbacks stop
                // there.
                int filter = Integer.parseInt(prefs
                        .getString("filter", "0"));
                PhotoUtils.showFilterDialog(key, filter, "", this);
                prefs.edit()
                        .putInt(
                                "filter_params",
                                (int) (Math.random() * Integer.MAX_VALUE)
                        ).commit();
            } else if (key.equals("collage_num_photos")) {
                // Unset defaults to 3. A count of 0, which the click handler stores before the
                // list opens, does not open the layout dialog.
                int collage_num_photos = Integer.parseInt(prefs
                        .getString("collage_num_photos", "3"));
                if (collage_num_photos != 0)
                    PhotoUtils.showChooseLayoutDialog(key, collage_num_photos, this);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Album checkboxes are not persistent, so their state reaches album_list only through
     * applyBucketValue each time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        applyBucketValue();
    }

    /**
     * Reads the checkboxes by index. This relies on albums_pref holding exactly the album
     * checkboxes, in the same order as albums, as added in onPostExecute. anyChecked ends true if at
     * least one box is checked. With none checked, the stored album_list is left as it was. The value is
     * the checked ids joined by spaces, e.g. ids 4 and 17 give "4 17".
     */
    private void applyBucketValue() {
        // Until the album task has produced a list there are no checkboxes to read.
        if (albums == null)
            return;

        boolean anyChecked = false;
        for (int i = 0; i < albums.length; i++) {
            CheckBoxPreference check = (CheckBoxPreference) albums_pref
                    .getPreference(i);
            checked[i] = check.isChecked();
            anyChecked = anyChecked || checked[i];
        }

        if (anyChecked) {
            StringBuilder albums_val_builder = new StringBuilder();
            for (int i = 0; i < albums.length; i++) {
                // Each id is followed by a space. trim removes the last one, so ids 4 and 17
                // become "4 17".
                if (checked[i])
                    albums_val_builder.append(albums[i].getId()).append(" ");
            }

            String album_list = albums_val_builder.toString().trim();

            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();
            editor.putString("album_list", album_list);
            editor.commit();
        }

    }

    /**
     * Loads the device albums off the main thread behind a cancelable progress dialog. Cancelling
     * the dialog cancels the task and closes the whole settings screen.
     */
    private class AsyncPrepareList extends
            AsyncTask<Void, Void, AlbumUtils.AlbumItem[]> implements
            OnCancelListener {
        private ProgressDialog dlg;

        protected void onPreExecute() {
            // processing is set before the dialog shows, so a second selectby 5 event during the
            // load cannot start another task.
            processing = true;
            // The dialog is indeterminate and cancelable, and this task is its cancel listener.
            dlg = ProgressDialog.show(Preferences.this, null, "Loading...",
                    true, true, this);
        }

        @Override
        protected AlbumUtils.AlbumItem[] doInBackground(Void... params) {
            // Runs on a background thread and only queries the ContentResolver. No preference
            // widgets are touched here.
            return AlbumUtils.getAvailAlbums(getContentResolver());
        }

        protected void onPostExecute(AlbumUtils.AlbumItem[] result) {
            try {
                dlg.dismiss();

                // albums is stored first. A null result therefore still counts as no list, and a
                // later selectby 5 starts a new load.
                albums = result;
                if (albums == null) {
                    new AlertDialog.Builder(Preferences.this)
                            .setTitle("Albums").setMessage("No albums found")
                            .setPositiveButton(android.R.string.ok,
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int button) {
                                        }
                                    }).setOnCancelListener(new OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            return;
                        }
                    }).show();
                    return;
                }

                // A fresh boolean array starts all false. With no stored album_list it stays that
                // way, so the Arrays.fill below changes nothing.
                checked = new boolean[albums.length];

                String album_list = prefs.getString("album_list",
                        null);
                if (album_list != null) {
                    // Stored ids are separated by spaces. An album is checked when its id equals
                    // one of them exactly, so "4" does not match "14".
                    String[] val_ids = album_list.split(" ");
                    for (int i = 0; i < albums.length; i++) {
                        for (String val : val_ids) {
                            if (val.equals(albums[i].getId())) {
                                checked[i] = true;
                                break;
                            }
                        }
                    }
                } else {
                    Arrays.fill(checked, false);
                }

                for (int i = 0; i < albums.length; i++) {
                    CheckBoxPreference check = new CheckBoxPreference(
                            Preferences.this);
                    // The checkboxes are not persistent and have no keys. Their state lives only
                    // in the widgets until applyBucketValue writes album_list.
                    check.setPersistent(false);
                    check.setTitle(albums[i].getName());
                    check.setChecked(checked[i]);
                    // They are added in the same order as albums, which is the index match
                    // applyBucketValue depends on.
                    albums_pref.addPreference(check);
                }
            } catch (Exception e) {
                // nothing
            }
            // processing is cleared even after an exception inside onPostExecute, so a later
            // selection can start a new load.
            processing = false;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
            finish();
        }
    }
}
