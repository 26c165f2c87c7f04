/*
 * Routes the launcher entry: unless started with a fromSettings extra, a set live wallpaper sends
 * the user to OptionsDialog in a new task. Otherwise the activity shows the intro layout in a
 * custom font and color and marks the first step done when the wallpaper is set. Its button either
 * opens the live wallpaper chooser or just closes the screen.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/** OpenActivity
 * This activity opens the options dialog when the live wallpaper is set.
 * Otherwise shows instructions for setting the live wallpaper.
 */
public class OpenActivity extends Activity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        if(intent == null || !intent.hasExtra("fromSettings")){
	        boolean lwpSet = PhotoUtils.isMCLWPSet(this);
	        if (lwpSet) {
	        	Intent optionsIntent = new Intent(getApplicationContext(), OptionsDialog.class);
	        	optionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(optionsIntent);
	            // finish() does not end onCreate, so the intro layout below is still built before
	            // the activity closes.
	            finish();
	        }
        }
        setContentView(R.layout.intro);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "Courgette-Regular.ttf");
        final int COLOR_FILTER = getResources().getColor(R.color.dark);
        Utils.overrideFonts(typeface, COLOR_FILTER, this, findViewById(R.id.intro_root));
        
        if (PhotoUtils.isMCLWPSet(this)) {
            //If the live wallpaper is set, there is no need for first step. Hide it.
            findViewById(R.id.lwp_not_set).setVisibility(View.GONE);
            findViewById(R.id.lwp_set).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.gotit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Rechecked on click instead of reusing the onCreate result; when the wallpaper is
            	// already set, the button only closes the screen.
            	if (!PhotoUtils.isMCLWPSet(getApplicationContext())) {
            		Toast.makeText(getApplicationContext(), R.string.choose_mc_photo_live_wallpaper, Toast.LENGTH_LONG).show();
            		Intent intent = new Intent();
            		intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            		startActivity(intent);
            	}
                finish();
            }
        });
    }
}
