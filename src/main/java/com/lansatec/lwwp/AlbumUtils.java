package com.lansatec.lwwp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** AlbumUtils
 * The phone's photo albums: the MediaStore image buckets, for the "local albums" source.
 */
public class AlbumUtils {
	static final String TAG = "CWW AlbumUtils";

	public static class AlbumItem {
		private final String id;
		private final String name;

		AlbumItem(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/** The distinct image buckets (id and name), sorted by name; null when there are none or on error. */
	public static AlbumItem[] getAvailAlbums(ContentResolver resolver) {
		String[] projection = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = null;
		try {
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			if (cursor == null)
				return null;
			Map<String, AlbumItem> albums = new LinkedHashMap<String, AlbumItem>();
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				if (id != null && !albums.containsKey(id))
					albums.put(id, new AlbumItem(id, cursor.getString(1)));
			}
			if (albums.isEmpty())
				return null;
			return albums.values().toArray(new AlbumItem[albums.size()]);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
