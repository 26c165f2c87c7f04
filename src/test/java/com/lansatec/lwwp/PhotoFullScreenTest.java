/*
 * Robolectric tests, with native graphics so image files are really decoded, of the two
 * full-screen photo activities. LWPPhotoFullScreen is opened from a gallery with a cached file
 * path; PhotoFullScreen is opened for a widget id whose current photo path is held in preferences.
 * The tests check the decoded size, the title split into title and author, and the link, share and
 * set buttons. They also check when the set button is shown and that its effect depends on the
 * wallpaper state at click time: a service start without this app's live wallpaper, a broadcast
 * with it.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFullScreenTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void galleryPhotoShowsWithTitleLinkShareAndSet() throws Exception {
		// A large 1600 by 1200 image, so the width bound below depends on the activity sampling
		// the decode down rather than on the file being small.
		String path = CachedPhotos.put("tags: sea", "Harbour by Ana Lind_p12_1.jpg", 1600, 1200, Color.RED);
		// Static mode sends the set button to StaticWPService while no live wallpaper is set, and
		// the photo_server setting supplies the base of the link.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("static", true)
				.putString("photo_server", "http://127.0.0.1:8799").commit();
		Intent start = new Intent(app, LWPPhotoFullScreen.class).putExtra("image_path", path)
				.putExtra("image_title", "Harbour by Ana Lind").putExtra("image_id", "p12").putExtra("gallery", true);
		LWPPhotoFullScreen a = Robolectric.buildActivity(LWPPhotoFullScreen.class, start).setup().get();
		// decoded with a sample size: no larger than twice the screen
		Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.photo)).getDrawable()).getBitmap();
		int dw = a.getResources().getDisplayMetrics().widthPixels;
		// The pixel width is the failure message, so a failure shows how large the decode came
		// out.
		assertTrue(b.getWidth() + " px", b.getWidth() <= 2 * dw);
		// The given title is split at " by ": the trimmed part before it is the title, and the
		// rest, starting with "by", is the author.
		assertEquals("Harbour", ((TextView) a.findViewById(R.id.title)).getText().toString().trim());
		assertEquals("by Ana Lind", ((TextView) a.findViewById(R.id.author)).getText().toString());

		a.findViewById(R.id.link_button).performClick();
		// The link is the photo_server setting, then "/photo/", then the image id.
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1:8799/photo/p12", link.getDataString()); // the setting's address, nothing fetched
		a.findViewById(R.id.share_button).performClick();
		// Share wraps its send intent in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

		// no live wallpaper, static mode: the static wallpaper service sets it
		View set = a.findViewById(R.id.set_button);
		assertEquals(View.VISIBLE, set.getVisibility());
		set.performClick();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(StaticWPService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("set", false));
		assertEquals("p12", service.getStringExtra("image_id"));
		// live wallpaper set: it is told by broadcast
		OpenActivityTest.setOurWallpaper(app);
		// The same view is clicked again after the wallpaper is set, so the activity decides the
		// route when clicked rather than at setup.
		set.performClick();
		// The newest broadcast is the one this click sent.
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("CWW_ACTION_SET_PHOTO", sent.getAction());
		assertEquals(path, sent.getStringExtra("image_path"));
	}

	@Test
	public void widgetPhotoShowsAndSetNeedsGalleryAndClassic() throws Exception {
		String path = CachedPhotos.put("tags: sea", "Lake by Bo_p7_1.jpg", 40, 30, Color.BLUE);
		// The widget's photo path is stored under current_widget_photo plus the widget id. The
		// type setting written here is also read by the gallery check below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_widget_photo5", path)
				.putString("type", "2").commit();
		Intent start = new Intent(app, PhotoFullScreen.class).putExtra("widget_id", 5);
		PhotoFullScreen a = Robolectric.buildActivity(PhotoFullScreen.class, start).setup().get();
		assertNotNull(((ImageView) a.findViewById(R.id.photo)).getDrawable());
		assertEquals("by Bo", ((TextView) a.findViewById(R.id.author)).getText().toString());
		// A widget photo never offers the set button.
		assertEquals(View.GONE, a.findViewById(R.id.set_button).getVisibility());
		// a collage wallpaper cannot take one gallery photo
		start = new Intent(app, LWPPhotoFullScreen.class).putExtra("image_path", path).putExtra("gallery", true);
		assertEquals(View.GONE, Robolectric.buildActivity(LWPPhotoFullScreen.class, start).setup().get()
				.findViewById(R.id.set_button).getVisibility());
		// a widget with no photo yet closes
		start = new Intent(app, PhotoFullScreen.class).putExtra("widget_id", 6);
		assertTrue(Robolectric.buildActivity(PhotoFullScreen.class, start).setup().get().isFinishing());
	}
}
