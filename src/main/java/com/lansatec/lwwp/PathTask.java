package com.lansatec.lwwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

/** PathTask
 * The tag of a gallery cell: the path (file or content:// uri) of its photo. Run on a background
 * thread it decodes a thumbnail of about size pixels and shows it on the cell if the cell still
 * belongs to this task.
 */
public class PathTask implements Runnable {
	static final String TAG = "CWW PathTask";
	public String path;
	private final ImageView view;
	private final int size;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	PathTask(String path, ImageView view, int size, Context context) {
		this.path = path;
		this.view = view;
		this.size = size;
		this.context = context;
	}

	@Override
	public void run() {
		if (view.getTag() != this)
			return;
		try {
			Photo photo = new Photo();
			photo.path = path;
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			PhotoUtils.decodeFromPathOrUri(photo, bounds, context);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
				return;
			final Bitmap b = PhotoUtils.decodeSampled(bounds.outWidth, bounds.outHeight, size, size, photo, context);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (view.getTag() == PathTask.this)
						view.setImageBitmap(b);
				}
			});
		} catch (Throwable e) {
			Log.e(TAG, e.toString(), e);
		}
	}
}
