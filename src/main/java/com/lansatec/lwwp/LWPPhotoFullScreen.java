package com.lansatec.lwwp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

/** LWPPhotoFullScreen
 * This activity shows the photo in full screen mode from the live wallpaper, the gallery (GalleryActivity) and the static wallpaper service.
 * All the functionality to show in full screen mode is implemented in PhotoFullScreen.java
 * only overridden method is setWallpaperPhoto to communicate to the corresponding wallpapers
 */
public class LWPPhotoFullScreen extends PhotoFullScreen {

	@Override
	public void setWallpaperPhoto(Context c, String path, String title, String id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// If the live wallpaper is not active, the photo goes to the static wallpaper service only
		// when the "static" preference is on.
		if(!PhotoUtils.isLWPSet(c)){
			if(prefs.getBoolean("static", false)) {
				Intent intent = new Intent(c, StaticWPService.class);
				intent.putExtra("set", true);
				intent.putExtra("image_path", path);
				intent.putExtra("image_title", title);
				intent.putExtra("image_id", id);
				c.startService(intent);
			}
		}else{
			// The live wallpaper is told by broadcast, using the same three extra keys as the
			// service path.
			Intent intent = new Intent("CWW_ACTION_SET_PHOTO");
			intent.putExtra("image_path", path);
    		intent.putExtra("image_title", title);
    		intent.putExtra("image_id", id);
	    	c.sendBroadcast(intent);
	    }
		Toast.makeText(c, "New wallpaper photo is set!",Toast.LENGTH_SHORT).show();
	}
}
