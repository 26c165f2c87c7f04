package com.lansatec.lwwp;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One drawn wallpaper picture: a single photo, or a collage with the rects (layout fractions) and
 * photos it was built from, so taps can be matched to photos.
 */
public class PicInfo {
	public Photo photo;
	public Bitmap b;
	public int bgColor;
	public List<Rct> rcts;
	public List<Photo> photos;
}
