/*
 * Checks the gallery grid for two sources: photos cached for a tag selector, and MediaStore albums
 * served by a content provider defined in the test. Each test reads the grid's adapter and child
 * views, clicks the first cell and checks the extras of the full-screen activity's intent. These
 * include the title and id taken from the file name.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {
	@Test
	public void gridShowsCachedPhotosAndTapOpensFullScreen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("currentPicsSelector", "tags: sea").commit();
		String path = CachedPhotos.put("tags: sea", "Harbour by Ana Lind_p12_1.jpg", 64, 48, Color.RED);
		CachedPhotos.put("tags: sea", "Quay by Bo_p13_1.jpg", 64, 48, Color.BLUE);
		GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// The title ends with the count of cached photos in parentheses.
		assertTrue(a.getTitle().toString().endsWith("(2)"));
		GridView grid = a.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		ImageView cell = (ImageView) grid.getChildAt(0);
		// Each cell carries its loading task as its tag; the first cell holds the first file
		// written, and its image arrives from background work.
		assertEquals(path, ((PathTask) cell.getTag()).path);
		CachedPhotos.waitFor(() -> cell.getDrawable() != null);

		// For a file name with two '_' the title is the text before the first one and the id the
		// text between the first and second, here p12.
		grid.performItemClick(cell, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(LWPPhotoFullScreen.class.getName(), i.getComponent().getClassName());
		assertEquals(path, i.getStringExtra("image_path"));
		assertEquals("Harbour by Ana Lind", i.getStringExtra("image_title"));
		assertEquals("p12", i.getStringExtra("image_id"));
		assertTrue(i.getBooleanExtra("gallery", false));
	}

	/** MediaStore's albums (buckets 3 and 7) and the images of bucket 7. */
	public static class Media extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; rows for bucket 7 return it as _data.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A query without selection arguments is the album list; one with arguments lists
			// images, and a row (id 5) comes back only when "7" is among them.
			if (args == null)
				return new MatrixCursor(new String[]{"bucket_id", "bucket_display_name"}, 2) {{
					addRow(new Object[]{"3", "Camera"});
					addRow(new Object[]{"7", "Trips"});
				}};
			MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "_display_name"});
			if (Arrays.asList(args).contains("7"))
				c.addRow(new Object[]{5, path, "x.jpg"});
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void localAlbumsListMediaStoreImages() throws Exception {
		Media.path = CachedPhotos.put("album", "IMG_0042.jpg", 8, 8, Color.GREEN);
		// Registered under the media authority, so the activity's MediaStore queries reach this
		// provider.
		Robolectric.setupContentProvider(Media.class, "media");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("currentPicsSelector", "local_albums").putString("album_list", "3 7").commit();
		GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.gridview);
		// Albums 3 and 7 are both chosen, yet only bucket 7 has an image, so the grid holds one
		// path.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(Media.path, grid.getAdapter().getItem(0));
		// a camera name with one '_' opens too, the whole name as its title
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// With no second '_' the id extra comes back as an empty string, not null.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Media.path, i.getStringExtra("image_path"));
		assertEquals("IMG_0042.jpg", i.getStringExtra("image_title"));
		assertEquals("", i.getStringExtra("image_id"));
	}
}
