/*
 * Builds a small options dialog whose buttons depend on three things: whether this app's live
 * wallpaper is active (PhotoUtils.isMCLWPSet), the "type", "static" and "fit" preferences, and
 * whether the photo details arrived with a double-tap intent. All wiring happens once in onCreate,
 * which shows the chosen buttons and gives them listeners. Each listener starts another activity
 * or chooser, sends a CWW_ACTION_* broadcast, or starts StaticWPService, and then mostly finishes
 * the dialog. The listeners share the prefs field and the captured image path, title and id.
 */
package com.lansatec.lwwp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Activity dialog offering options such as settings, toggles for the running wallpaper,
 * and viewing, sharing or changing the current photo.
 * The dialog can be opened by double tapping the wallpaper.
 */
public class OptionsDialog extends Activity {
    static final String TAG = "CWW OptionsDialog";

    /**
     * Set in onCreate before any listener is attached. The change button's listener reads the
     * "static" flag from it at click time, not at creation time.
     */
    SharedPreferences prefs = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Creates activity, sets layout, displays tip, launches preferences screen or sets up photo previewing or change photo buttons depending on tapping of buttons.
     * Displays most options automatically if the app is not set as the live wallpaper
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_dialog);


        // Courgette
        Typeface font = Typeface.createFromAsset(getAssets(), "Courgette-Regular.ttf");
        Utils.overrideFonts(font, getResources().getColor(R.color.lightest_gray), this, findViewById(R.id.buttons));

        // setFinishOnTouchOutside exists only from API 11, hence the version check. With it set, a
        // tap outside the dialog window closes the activity.
        if (Build.VERSION.SDK_INT > 10)
            setFinishOnTouchOutside(true);

        // Tips are picked at random. Math.random() lies in [0, 1), so with 5 tips a draw of 0.99
        // gives (int) 4.95 = 4, the last tip, and the index never reaches the array length.
        final String[] tips = getResources().getStringArray(R.array.tips);

        Log.i(TAG, "Started options activity");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PhotoUtils.base(prefs); // the photo_server address for the share text's link
        if (prefs.getBoolean("show_tips", true)) {

            findViewById(R.id.tips).setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.tips_text)).setText("TIP: " + tips[(int) (Math.random() * tips.length)]);
            // Each tap draws again independently, so the same tip can come up twice in a row.
            findViewById(R.id.next_tip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TextView)findViewById(R.id.tips_text)).setText("TIP: " + tips[(int) (Math.random() * tips.length)]);

                }
            });
        }
        else {
            findViewById(R.id.tips).setVisibility(View.GONE);
        }


        // Photo details come from the intent on a double tap, otherwise from the preferences
        final Intent intent = getIntent();
        // These are final so the click listeners below can capture them. On a double tap a missing
        // extra leaves the value null, while the preference fallback gives an empty string; the
        // view/share check in the live-wallpaper branch rejects both.
        final String image_path;
        final String image_title;
        final String image_id;
        if (intent.hasExtra("double_tap")) {
            image_path = intent.getStringExtra("image_path");
            image_title = intent.getStringExtra("image_title");
            image_id = intent.getStringExtra("image_id");
        }
        else {
            image_path = prefs.getString("current_photo_path", "");
            image_title = prefs.getString("current_photo_title", "");
            image_id = prefs.getString("current_photo_id", "");
        }

        // The type preference is stored as a string and parsed once here, with 1 assumed when it
        // is unset. The value chooses which buttons appear in both branches below.
        int type = Integer.parseInt(prefs.getString("type", "1"));

        final String market_link = getString(R.string.google_market_link);
        try {
            // Two layouts follow. With this app's wallpaper inactive, the dialog offers to set it
            // and, in static mode, photo actions. With it active, the dialog offers wallpaper
            // toggles.
            if (!PhotoUtils.isMCLWPSet(this)) {
                // If live wallpaper isn't set...
                findViewById(R.id.lwpchooser).setVisibility(View.VISIBLE);
                // API 16 and above can open this wallpaper's own preview directly, so the label
                // changes to match what the click below will do.
                if (Build.VERSION.SDK_INT > 15) {
                    ((TextView)findViewById(R.id.lwpchooser)).setText(R.string.set_mc_photo_as_your_wallpaper_);

                }
                else {
                    ((TextView)findViewById(R.id.lwpchooser)).setText(R.string.open_lwp_chooser_);
                }
                findViewById(R.id.lwpchooser).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens this live wallpaper's preview on API 16+, the general live wallpaper chooser on lower versions


                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT > 15) {
                            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                            String packageName = OptionsDialog.this.getPackageName();
                            // The component is built from the package name plus ".Service", so the
                            // wallpaper service class must exist under exactly that name for the
                            // preview to open.
                            String className = packageName + ".Service";
                            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));
                            Toast.makeText(OptionsDialog.this, R.string.tap_set_wallpaper_to_set_mc_photo_as_your_live_wallpaper, Toast.LENGTH_LONG).show();
                        }
                        else {
                            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                            Toast.makeText(OptionsDialog.this, R.string.choose_mc_photo_live_wallpaper_in_the_list_to_start_this_live_wallpaper, Toast.LENGTH_LONG).show();
                        }
                        startActivity(intent);
                        // Each action here closes the dialog right after launching, so the dialog
                        // is not left behind the next screen.
                        finish();
                    }
                });

                // Without static mode there is no still wallpaper to change, so the change button
                // is hidden. In static mode with a type other than 1, the change button stays and
                // no view, share or open button is shown.
                if (!prefs.getBoolean("static", false)) {
                    // If static mode not enabled remove change button
                    findViewById(R.id.change).setVisibility(View.GONE);
                }
                else if (type == 1) {
                    // Setup view, share and open buttons if running in static mode with type 1
                    findViewById(R.id.view_gap).setVisibility(View.VISIBLE);
                    // This view action matches the one in the live-wallpaper branch: the photo
                    // details gathered above go to PhotoFullScreen as extras.
                    findViewById(R.id.view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), PhotoFullScreen.class);
                            intent.putExtra("image_path", image_path);
                            intent.putExtra("image_title", image_title);
                            intent.putExtra("image_id", image_id);
                            startActivity(intent);
                            finish();

                        }
                    });
                    findViewById(R.id.share).setVisibility(View.VISIBLE);
                    findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/*");
                            Uri uri = Uri.parse("file://"+image_path);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.putExtra(Intent.EXTRA_TITLE, image_title);
                            share.putExtra(Intent.EXTRA_TEXT, image_title + " " + PhotoUtils.getRealPhotoUrl(image_id) + " - (Shared via 'MC-Photo' Android app: " + market_link +" )");
                            share.putExtra(Intent.EXTRA_SUBJECT, image_title);
                            Toast.makeText(getApplicationContext(), R.string.loading_sharing_options_, Toast.LENGTH_SHORT).show();
                            startActivity(Intent.createChooser(share, getString(R.string.share_photo_)));
                            finish();

                        }
                    });

                    // Open button
                    findViewById(R.id.open).setVisibility(View.VISIBLE);
                    findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent open = new Intent(Intent.ACTION_VIEW);
                            File file = new File(image_path);
                            // Uri.fromFile turns the path into a file Uri. The chooser makes the
                            // user pick a viewer each time rather than falling to a default.
                            open.setDataAndType(Uri.fromFile(file), "image/*");
                            startActivity(Intent.createChooser(open, getString(R.string.open_with_)));
                            finish();
                        }
                    });
                }
            }
            else {
                // wallpaper set

                // Add fit button if the live wallpaper is set
                findViewById(R.id.fit).setVisibility(View.VISIBLE);
                // Fit is toggled by a broadcast with a plain action string. The dialog waits for
                // no answer and closes at once.
                findViewById(R.id.fit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent("CWW_ACTION_TOGGLE_FIT");
                        sendBroadcast(intent);
                        finish();
                    }
                });

                // Type 1 gets only the fit button here. Type 3 adds a background colour toggle,
                // but only while the fit preference (a string, default "3") parses to 4. Type 2
                // adds a gaps toggle.
                if (type == 3) {
                    // Type 3: display bgcolor button if fit mode is 4
                    if (Integer.parseInt(prefs.getString("fit", "3")) == 4) {
                        findViewById(R.id.bgcolor).setVisibility(View.VISIBLE);
                        findViewById(R.id.bgcolor).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent("CWW_ACTION_TOGGLE_BGCOLOR");
                                sendBroadcast(intent);
                                finish();
                            }
                        });
                    }
                }
                else if (type == 2) {
                    // Type 2: display gap toggle button
                    findViewById(R.id.gaps).setVisibility(View.VISIBLE);
                    findViewById(R.id.gaps).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent("CWW_ACTION_TOGGLE_GAPS");
                            sendBroadcast(intent);
                            finish();
                        }
                    });
                }
            }


            // View, share, open, change one and change all buttons
            if (PhotoUtils.isMCLWPSet(this)) {
                // The photo index comes from the intent, or is 0 without the extra, and is passed
                // unchanged in the single-photo change broadcast.
                final int photoIndex = intent.getIntExtra("photoIndex", 0);
                // View, share, open and change-one appear only with a non-blank path and either a
                // double tap or type 1. So types 2 and 3 opened without a double tap get none of
                // them.
                if (image_path != null && image_path.trim().length() != 0 && (intent.hasExtra("double_tap") || type == 1)) {
                    findViewById(R.id.view_gap).setVisibility(View.VISIBLE);
                    findViewById(R.id.view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), PhotoFullScreen.class);
                            intent.putExtra("image_path", image_path);
                            intent.putExtra("image_title", image_title);
                            intent.putExtra("image_id", image_id);
                            startActivity(intent);
                            finish();

                        }
                    });
                    findViewById(R.id.share).setVisibility(View.VISIBLE);
                    findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This matches the static-mode share, except that no loading toast is
                            // shown before the chooser.
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/*");
                            Uri uri = Uri.parse("file://"+image_path);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.putExtra(Intent.EXTRA_TITLE, image_title);
                            share.putExtra(Intent.EXTRA_TEXT, image_title + " " + PhotoUtils.getRealPhotoUrl(image_id) + " - (Shared via 'MC-Photo' Android app: " + market_link +" )");
                            share.putExtra(Intent.EXTRA_SUBJECT, image_title);
                            startActivity(Intent.createChooser(share, getString(R.string.share_photo_)));
                            finish();

                        }
                    });

                    // Open button
                    findViewById(R.id.open).setVisibility(View.VISIBLE);
                    findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent open = new Intent(Intent.ACTION_VIEW);
                            File file = new File(image_path);
                            open.setDataAndType(Uri.fromFile(file), "image/*");
                            startActivity(Intent.createChooser(open, getString(R.string.open_with_)));
                            finish();
                        }
                    });
                    findViewById(R.id.change_single).setVisibility(View.VISIBLE);
                    findViewById(R.id.change_single).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent("CWW_ACTION_CHANGE_SINGLE_PHOTO");
                            intent.putExtra("photoIndex", photoIndex);
                            sendBroadcast(intent);
                            finish();
                        }
                    });
                }
            }

            // Change all: the live wallpaper's photos, or in static mode the still wallpaper.
            final TextView change = (TextView) findViewById(R.id.change);
            // Type 1 has no change-all action while this live wallpaper runs.
            if (type == 1 && PhotoUtils.isMCLWPSet(this)) {
                change.setVisibility(View.GONE);
            }
            else {
                // The target is decided when the button is tapped, through PhotoUtils.isLWPSet. If
                // no live wallpaper is reported and static mode is off, the tap does nothing and
                // the dialog stays open.
                change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no live wallpaper set, change acts only in static mode (the
                        // only case where the button shows), through StaticWPService.
                        if (!PhotoUtils.isLWPSet(OptionsDialog.this)) {
                            if (prefs.getBoolean("static", false)) {
                                Intent intent = new Intent(OptionsDialog.this, StaticWPService.class);
                                intent.putExtra("change", true);
                                startService(intent);
                                finish();
                            }
                        }
                        else {
                            // With a live wallpaper reported as set, a change-photos broadcast
                            // replaces the StaticWPService start.
                            Intent intent = new Intent("CWW_ACTION_CHANGE_PHOTOS");
                            sendBroadcast(intent);
                            finish();
                        }
                    }
                });
            }



            // Settings button
            findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(OptionsDialog.this, Preferences.class);
                    intent.putExtra("fromOptions", true);
                    startActivity(intent);
                    finish();
                }
            });

            // Dayframe option is shown always for local albums, otherwise only if the cache has photos for the current selector
            String currentPicsSelector = prefs.getString("currentPicsSelector", "All");
            // This stays false unless the selector is local_albums or the cache lookup finds
            // photos. An unset selector is read as "All".
            boolean have_some_photos = false;
            if (currentPicsSelector.equals("local_albums")) {
                have_some_photos = true;
            }
            else {
                have_some_photos = PhotoUtils.havePhotosFromCache(currentPicsSelector);
            }

            if (have_some_photos) {
                // The dayframe button gets a listener only when photos are available; otherwise it
                // is removed from the layout.
                findViewById(R.id.dayframe).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(OptionsDialog.this, DayframeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
            else {
                findViewById(R.id.dayframe).setVisibility(View.GONE);
            }


        }
        catch (Exception e) {
            // Any exception during setup is only logged and the dialog still opens. Listeners
            // attached before the failure keep working, and later buttons keep their layout
            // defaults.
            Log.e(TAG, e.toString(), e);
        }

    }
}
