/*
 * Shows one photo full screen with a title, an author line and buttons to share it, open its web
 * page and, in some cases, set it as wallpaper. onCreate takes the photo from intent extras:
 * either given directly, or for a widget, from the path stored for that widget id, whose file name
 * also yields the title and id. It then decodes the image at a sample size that fits the screen.
 * Subclasses supply setWallpaperPhoto, which the set button calls. isSetEnabled decides whether
 * that button shows, both at start and on each tap of the photo.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Prototype ancestor to PhotoFullScreen which keeps a lot of view logic out of main PhotoFullScreen class
 */
public abstract class PhotoFullScreenProto extends Activity {
    static final String TAG = "CWW PhotoFullScreen";

    /**
     * Called with the path, title and id captured in onCreate when the set button is tapped. It is
     * reachable only when isSetEnabled is true.
     */
    public abstract void setWallpaperPhoto(Context context, String image_path, String title, String photo_id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_full_screen);

        // Courgette
        Typeface font = Typeface.createFromAsset(getAssets(), "Courgette-Regular.ttf");
        Utils.overrideFonts(font, getResources().getColor(R.color.lightest_gray), this, findViewById(R.id.title_section));


        final ImageView photo = (ImageView) findViewById(R.id.photo);
        // Tapping the photo hides or shows the title area. The set button hides with it, but comes
        // back only if isSetEnabled still holds.
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle information on and off
                View title_and_link = findViewById(R.id.title_and_link);
                if (title_and_link.getVisibility() == View.GONE) {
                    title_and_link.setVisibility(View.VISIBLE);
                    if (isSetEnabled()) {
                        findViewById(R.id.set_button).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    title_and_link.setVisibility(View.GONE);
                    findViewById(R.id.set_button).setVisibility(View.GONE);
                }
            }
        });


        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int dh = metrics.heightPixels;
            if (Build.VERSION.SDK_INT > 10) {
                dh -= 48;
            }
            int dw = metrics.widthPixels;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size; no pixels are decoded until the sample
            // size is known.
            o.inJustDecodeBounds = true;

            final String market_link = getString(R.string.google_market_link);
            PhotoUtils.base(PreferenceManager.getDefaultSharedPreferences(this)); // the photo_server address for the web link
            String image_path = null;
            String title = null;
            String photo_id = null;
            String url = null;
            // Explicit image extras take precedence over a widget id. If neither is present, path,
            // title, id and url all stay null.
            if (getIntent().hasExtra("image_path")) {
                title = getIntent().getStringExtra("image_title");
                Log.w(TAG, title);
                image_path = getIntent().getStringExtra("image_path");
                Log.w(TAG, image_path);
                photo_id = getIntent().getStringExtra("image_id");
                Log.w(TAG, photo_id);
                // A web link is made only for photos inside the image cache directory. Other files
                // get no url, so the link button is hidden below.
                if (image_path.contains(Utils.IMAGE_CACHE_DIR)) {
                    url = PhotoUtils.getRealPhotoUrl(photo_id);
                }
                Log.w(TAG, String.valueOf(url));
            }
            else if (getIntent().hasExtra("widget_id")) {
                int widget_id = getIntent().getIntExtra("widget_id", 0);
                Log.i(TAG, "Widget: " + widget_id);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                image_path = prefs.getString("current_widget_photo" + widget_id, "");
                Log.i(TAG, "image_path_: " + image_path);
                if (image_path.equals("")) {
                    Toast.makeText(this, "Unable to find photo.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // For a path like /dir/Sunset_123_abc.jpg, the part between the last slash and the
                // last underscore is Sunset_123. The title is cut at its first underscore (Sunset)
                // and the rest (123) is the id. A name without underscores makes substring throw,
                // and the catch below logs it.
                String filename_without_hash = image_path.substring(image_path.lastIndexOf('/') + 1, image_path.lastIndexOf('_'));
                title = filename_without_hash.substring(0, filename_without_hash.indexOf('_'));
                photo_id = filename_without_hash.substring(filename_without_hash.indexOf('_') + 1);
                if (image_path.contains(Utils.IMAGE_CACHE_DIR)) {
                    url = PhotoUtils.getRealPhotoUrl(photo_id);
                }
            }


            final String image_path2 = image_path;
            final String title2 = title;
            final String photo_id2= photo_id;

            // The set button shows at start only under isSetEnabled. Its listener passes the final
            // copies made just above.
            if (isSetEnabled()) {
                ImageButton set = (ImageButton) findViewById(R.id.set_button);
                set.setVisibility(View.VISIBLE);
                set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.w(TAG, "Eh");
                        setWallpaperPhoto(getBaseContext(), image_path2, title2, photo_id2);
                    }
                });
            }

            if (url != null && url.length() > 0) {
                final String url2 = url;
                ImageButton link = (ImageButton) findViewById(R.id.link_button);
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url2));
                        startActivity(i);
                    }
                });
            }
            else {
                findViewById(R.id.link_button).setVisibility(View.GONE);
            }

            ImageButton share = (ImageButton) findViewById(R.id.share_button);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    Uri uri = Uri.parse("file://"+image_path2);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.putExtra(Intent.EXTRA_TITLE, title2);
                    // The share text always appends a web address built from the id, even when the
                    // link button was hidden because the file is not in the cache.
                    share.putExtra(Intent.EXTRA_TEXT, title2 + " " + PhotoUtils.getRealPhotoUrl(photo_id2) + " - (Shared via 'MC-Photo' Android app: " + market_link +" )");
                    share.putExtra(Intent.EXTRA_SUBJECT, title2);
                    Toast.makeText(getApplicationContext(), R.string.loading_sharing_options_, Toast.LENGTH_SHORT).show();
                    startActivity(Intent.createChooser(share, getString(R.string.share_photo_)));
                }
            });

            // Display title and subtext (authors name) for selected photo
            if (title != null) {
                TextView titletext = (TextView) findViewById(R.id.title);
                String author = "";
                // A title "Sunset by Ann" has " by " at index 6, so the title view gets "Sunset "
                // and the author view "by Ann". Without " by ", the title view keeps its layout
                // text and the author is blank.
                int i = title.lastIndexOf(" by ");
                if (i != -1) {
                    author = title.substring(i + 1);
                    titletext.setText(title.substring(0, i + 1));
                }
                TextView authortext = (TextView) findViewById(R.id.author);
                authortext.setText(author);
            }

            BitmapFactory.decodeFile(image_path, o);
            // The sample size comes from integer division. A 4000x3000 photo on a 1080x1872 area
            // gives 3 by width and 1 by height, so the scale is 3. A photo smaller than the screen
            // gives 0, which BitmapFactory treats like 1.
            int widthScale = o.outWidth / dw;
            int heightScale = o.outHeight / dh;
            int scale = Math.max(widthScale, heightScale);
            // The bounds-only options are replaced by those from Utils.getBitmapFactoryOptions
            // before the sample size is set for the real decode.
            o = Utils.getBitmapFactoryOptions();
            o.inSampleSize = scale;


            Bitmap b = BitmapFactory.decodeFile(image_path, o);
            photo.setImageBitmap(b);
        }
        catch (Throwable e) {
            // Throwable is caught so that running out of memory while decoding shows a message.
            // Other errors are only logged, and the activity stays open with whatever was set up
            // before the failure.
            if (e instanceof OutOfMemoryError) {
                Toast.makeText(this, "Not enough memory to show this photo.", Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, e.toString(), e);
        }
    }


    public boolean isSetEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set is offered only when the intent carries a gallery extra and the type preference is
        // exactly "1", which is also the value used when it is unset.
        return (getIntent().hasExtra("gallery") && prefs.getString("type", "1").equals("1"));
    }

}
