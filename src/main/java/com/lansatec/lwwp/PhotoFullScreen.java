package com.lansatec.lwwp;

import android.content.Context;

/** PhotoFullScreen
 * Shows a photo in full screen mode with its title, author, web link and share button
 * (all in PhotoFullScreenProto). Started from the options dialog, the wallpaper and the widget.
 */
public class PhotoFullScreen extends PhotoFullScreenProto {

	/**
	 * Does nothing here: the set button shows only with the "gallery" extra, which only
	 * LWPPhotoFullScreen gets, and LWPPhotoFullScreen overrides this to reach the wallpapers.
	 */
	@Override
	public void setWallpaperPhoto(Context context, String image_path, String title, String photo_id) {
	}
}
