package com.lansatec.lwwp;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The photo engine of the live wallpaper (Service) and the static wallpaper (StaticWPService):
 * settings, the photo list of the current selection, the runners that build the pictures in the
 * background, and the broadcast receiver. Each new set of pictures replaces currentPics as a
 * whole (the draw thread reads it) and is announced with ParentService.postChange().
 */
public class WallpaperUtils {
	static final String TAG = "CWW WallpaperUtils";

	final Context context;
	SharedPreferences prefs;
	DisplayMetrics metrics;
	WallpaperManager wallpaperManager;
	float width, height;
	int desiredMinimumWidth;
	int numScreens = 5;
	int type, particle, autoscroll, gravity, change_transition;
	float free_scrolling = 0;
	boolean visible = false;
	int nextPhotoIndex = 0;
	volatile List<PicInfo> currentPics = Collections.emptyList();
	Service.WallpaperEngine engine = null;
	Paint textPaint, backgroundPaint;

	// selector of the shown photos, display settings last read, engine whose particles are ready
	private volatile String selector;
	private volatile String display = "";
	private Service.WallpaperEngine particleEngine = null;
	// progress of the running runner: new photos ready / needed
	private volatile int done = 0, total = 0;
	// the runners' own thread: they run one at a time, so two of them never pick photos or publish together
	private final ExecutorService runners = Executors.newSingleThreadExecutor();

	abstract class Runner implements Runnable {
		volatile boolean running = false;

		abstract void work();

		@Override
		public void run() {
			try {
				work();
			} catch (Throwable e) {
				Log.e(TAG, e.toString(), e);
			} finally {
				done = total = 0;
				running = false;
			}
		}
	}

	/** New photos: all of them, or in a collage with collage_change_type "2" one of them. */
	class NextRunner extends Runner {
		volatile boolean change_all_collage_photos = false, change_collage_layout = false;

		@Override
		void work() {
			List<Photo> photos = new ArrayList<Photo>();
			boolean layout = change_collage_layout;
			if (type == 2 && !change_all_collage_photos && "2".equals(prefs.getString("collage_change_type", "1"))) {
				photos = shown();
				if (photos.size() == count()) {
					total = 1;
					replace(photos, new Random().nextInt(photos.size()));
				} else {
					photos.clear();
				}
			}
			change_all_collage_photos = change_collage_layout = false;
			publish(photos, layout);
			runx(fillCacheRunner);
		}
	}

	/** The next photo of the list (after "set photo" the inserted one) in place of the one at photoIndex. */
	class SingleRunner extends Runner {
		volatile int photoIndex = 0;
		volatile boolean change_collage_layout = false;

		@Override
		void work() {
			List<Photo> photos = type == 1 ? new ArrayList<Photo>() : shown();
			total = 1;
			replace(photos, photoIndex);
			publish(photos, change_collage_layout);
			runx(fillCacheRunner);
		}
	}

	NextRunner getNextRunner = new NextRunner();
	SingleRunner getNextRunnerSingle = new SingleRunner();

	Runner fetchPhotoIdsRunner = new Runner() {
		@Override
		void work() {
			String old = selector;
			if (fetch().isEmpty())
				return;
			if (!selector.equals(old)) {
				prefs.edit().putString("nextPhotoIndex", "0").commit();
				nextPhotoIndex = 0;
				runx(getNextRunner);
			}
		}
	};

	Runner rebuildRunner = new Runner() {
		@Override
		void work() {
			List<Photo> photos = shown();
			if (!photos.isEmpty())
				publish(photos, false);
		}
	};

	Runner fillCacheRunner = new Runner() {
		@Override
		void work() {
			List<Photo> pics = PhotoUtils.picsMap.get(prefs.getString("currentPicsSelector", "All"));
			for (int k = 0; pics != null && k < Math.max(3, count()) && k < pics.size() && running; k++)
				PhotoUtils.loadFromWebOrCache(pics.get((nextPhotoIndex + k) % pics.size()), context, "");
		}
	};

	public WallpaperUtils(Context context) {
		this.context = context;
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		metrics = context.getResources().getDisplayMetrics();
		wallpaperManager = WallpaperManager.getInstance(context);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		desiredMinimumWidth = wallpaperManager.getDesiredMinimumWidth();
		if (desiredMinimumWidth <= width)
			desiredMinimumWidth = (int) (width * 1.5f);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);

		readSettings();
		PhotoUtils.setCurrentPicsSelector("", context);
		selector = prefs.getString("currentPicsSelector", "All");
		nextPhotoIndex = Integer.parseInt(prefs.getString("nextPhotoIndex", "0"));

		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"CWW_ACTION_CHANGE_PHOTOS", "CWW_ACTION_CHANGE_SINGLE_PHOTO",
				"CWW_ACTION_SET_PHOTO", "CWW_ACTION_TOGGLE_FIT", "CWW_ACTION_TOGGLE_BGCOLOR", "CWW_ACTION_TOGGLE_GAPS",
				"CWW_ACTION_TOGGLE_PARTICLES", "CWW_ACTION_SHOW_ORIG", "CWW_ACTION_LOAD_PREFS"})
			filter.addAction(action);
		// Widgets and the change-photos button send these from their PendingIntents.
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(new BReceiver(this), filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(new BReceiver(this), filter);
	}

	private int setting(String key, String def) {
		return Integer.parseInt(prefs.getString(key, def));
	}

	private void readSettings() {
		type = setting("type", "1");
		particle = setting("particle", "0");
		autoscroll = setting("autoscroll", "0");
		gravity = setting("gravity1", "0");
		change_transition = setting("change_transition", "0");
		int force = setting("force", "0");
		if (force != 0)
			numScreens = force;
		display = displaySettings();
	}

	private String displaySettings() {
		Map<String, ?> all = prefs.getAll();
		StringBuilder s = new StringBuilder().append(type);
		for (String key : new String[]{"fit_classic", "bgcolor", "fit", "dominant_color_detection", "collage_width",
				"gap", "has_border", "gap_color", "filter", "filter_params", "collage_num_photos", "collage_layout", "force"})
			s.append(' ').append(all.get(key));
		return s.toString();
	}

	void runx(Runner runner) {
		synchronized (runner) {
			if (runner.running)
				return;
			runner.running = true;
		}
		runners.execute(runner);
	}

	/**
	 * Re-reads the settings: a new selection fetches its list and then new photos; an elapsed
	 * intervalPhoto (or no picture yet) gets new photos; other display changes rebuild the shown ones.
	 */
	public void checkChangedPrefsOrTimes() {
		String oldDisplay = display;
		int oldParticle = particle;
		readSettings();
		if (engine != null && (particle != oldParticle || engine != particleEngine)) {
			particleEngine = engine;
			engine.prepareParticle();
		}
		PhotoUtils.setCurrentPicsSelector("", context);
		String sel = prefs.getString("currentPicsSelector", "All");
		nextPhotoIndex = Integer.parseInt(prefs.getString("nextPhotoIndex", "0"));
		long now = System.currentTimeMillis();
		boolean newList = !sel.equals(selector);
		// a weather selection follows the weather: its list is fetched again every intervalWeather minutes
		if (newList || "3".equals(prefs.getString("selectby", "1")) && PhotoUtils.picsMap.containsKey(sel)
				&& now - prefs.getLong("lastWeather", 0) > setting("intervalWeather", "60") * 60000L)
			runx(fetchPhotoIdsRunner);
		if (!newList) {
			if (currentPics.isEmpty() || now - prefs.getLong("lastTime", 0) >= setting("intervalPhoto", "5") * 60000L)
				runx(getNextRunner);
			else if (!display.equals(oldDisplay))
				runx(rebuildRunner);
		}
		((ParentService) context).postChange();
	}

	public String getProgressString() {
		int t = total;
		return t > 0 ? done + "/" + t : "";
	}

	public PicInfo getBitmapFromArray(int i) {
		List<PicInfo> pics = currentPics;
		return pics.isEmpty() ? null : pics.get(i % pics.size());
	}

	/** The photo as a classic picture for this screen (static wallpaper). */
	public Bitmap getBitmap4Photo(Photo photo) {
		return classic(photo);
	}

	/** The photo list of the current selection: the one in picsMap, else fetched. */
	private List<Photo> pics() {
		List<Photo> pics = PhotoUtils.picsMap.get(prefs.getString("currentPicsSelector", "All"));
		return pics != null && !pics.isEmpty() ? pics : fetch();
	}

	private List<Photo> fetch() {
		List<Photo> pics = Collections.synchronizedList(new ArrayList<Photo>(PhotoUtils.fetchPhotoIds("", context)));
		// the weather of a weather selection may have changed with the fetch
		PhotoUtils.setCurrentPicsSelector("", context);
		if (!pics.isEmpty()) {
			// BReceiver inserts a set photo into this list
			selector = prefs.getString("currentPicsSelector", "All");
			PhotoUtils.picsMap.put(selector, pics);
			prefs.edit().putString("picsSize", String.valueOf(pics.size()))
					.putLong("lastWeb", System.currentTimeMillis()).commit();
		}
		return pics;
	}

	/** The next photo of the list that can be decoded, or null. */
	private Photo next(List<Photo> pics) {
		for (int t = 0; t < pics.size(); t++) {
			Photo photo = PhotoUtils.getNextPhoto("", pics, context);
			nextPhotoIndex = Integer.parseInt(prefs.getString("nextPhotoIndex", "0"));
			if (photo == null)
				return null;
			if (size(photo) != null) {
				done++;
				return photo;
			}
		}
		return null;
	}

	private void replace(List<Photo> photos, int index) {
		Photo photo = next(pics());
		if (photo == null)
			return;
		if (index >= 0 && index < photos.size())
			photos.set(index, photo);
		else
			photos.add(photo);
	}

	/** The photos of the shown pictures. */
	private List<Photo> shown() {
		List<Photo> photos = new ArrayList<Photo>();
		for (PicInfo info : currentPics) {
			if (info.photos != null)
				photos.addAll(info.photos);
			else
				photos.add(info.photo);
		}
		return photos;
	}

	/** How many photos the type shows. */
	private int count() {
		if (type == 2) {
			int n = setting("collage_num_photos", "3");
			return n < 2 ? 3 : n;
		}
		return type == 3 ? Math.max(1, numScreens) : 1;
	}

	/** Width and height of the photo's image, null when it cannot be decoded. */
	private int[] size(Photo photo) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		PhotoUtils.decodeFromPathOrUri(photo, o, context);
		return o.outWidth > 0 && o.outHeight > 0 ? new int[]{o.outWidth, o.outHeight} : null;
	}

	/**
	 * Builds the pictures of the type from photos (cut, or topped up with next photos of the list,
	 * to count()) and makes them the current ones.
	 */
	private void publish(List<Photo> photos, boolean changeLayout) {
		int n = count();
		List<Photo> ok = new ArrayList<Photo>();
		for (Photo photo : photos)
			if (ok.size() < n && photo != null && size(photo) != null)
				ok.add(photo);
		if (ok.size() < n) {
			total = done + n - ok.size();
			List<Photo> pics = pics();
			while (ok.size() < n) {
				Photo photo = next(pics);
				if (photo == null)
					break;
				ok.add(photo);
			}
		}
		List<PicInfo> pictures = new ArrayList<PicInfo>();
		if (ok.isEmpty()) {
			Log.w(TAG, "No photo to show");
		} else if (type == 2) {
			pictures.add(collage(ok, changeLayout));
		} else if (type == 3) {
			for (Photo photo : ok)
				pictures.add(screen(photo));
		} else {
			PicInfo info = new PicInfo();
			info.photo = ok.get(0);
			info.b = classic(info.photo);
			info.bgColor = Integer.parseInt(prefs.getString("bgcolor", "-16777216"));
			pictures.add(info);
		}
		for (int i = pictures.size() - 1; i >= 0; i--)
			if (pictures.get(i).b == null)
				pictures.remove(i);
		if (pictures.isEmpty())
			return;
		currentPics = Collections.unmodifiableList(pictures);
		Photo first = pictures.get(0).photo;
		prefs.edit().putString("current_photo_path", first.path).putString("current_photo_title", first.title)
				.putString("current_photo_id", first.id).commit();
		((ParentService) context).postChange();
	}

	private Bitmap filter(Bitmap b) {
		int filter = setting("filter", "0");
		if (b == null || filter == 0)
			return b;
		Bitmap f = PhotoUtils.filterBitmap(b, filter, "", prefs);
		b.recycle();
		return f;
	}

	/**
	 * Type 1: fit_classic 2 the whole photo inside the screen; 3..5 the photo at screen height,
	 * as wide as its aspect gives but at least desiredMinimumWidth and at most (fit_classic - 2)
	 * times it, cropped to that, so it scrolls.
	 */
	private Bitmap classic(Photo photo) {
		int[] s = size(photo);
		if (s == null)
			return null;
		int fit = setting("fit_classic", "3");
		if (fit <= 2)
			return filter(PhotoUtils.fitInside(s[0], s[1], (int) width, (int) height, photo, context));
		int h = (int) height;
		int w = Math.round((float) s[0] * h / s[1]);
		w = Math.max(desiredMinimumWidth, Math.min(w, desiredMinimumWidth * (fit - 2)));
		return filter(PhotoUtils.fill(s[0], s[1], w, h, photo, context));
	}

	/** Type 2: the collage (collage_width screens, 0 = desiredMinimumWidth) with its rects and photos. */
	private PicInfo collage(List<Photo> photos, boolean changeLayout) {
		PicInfo info = new PicInfo();
		info.photo = photos.get(0);
		info.photos = photos;
		List<List<Rct>> layouts = PhotoUtils.getLayouts(context, photos.size());
		if (layouts.isEmpty()) {
			info.rcts = Collections.singletonList(new Rct(0, 0, 1, 1));
		} else {
			int layout = Math.abs(setting("collage_layout", "0")) % layouts.size();
			if (changeLayout && layouts.size() > 1) {
				layout = (layout + 1 + new Random().nextInt(layouts.size() - 1)) % layouts.size();
				prefs.edit().putString("collage_layout", String.valueOf(layout)).commit();
				display = displaySettings();
			}
			info.rcts = layouts.get(layout);
		}
		int collage_width = setting("collage_width", "0");
		int w = collage_width == 0 ? desiredMinimumWidth : (int) width * collage_width;
		info.b = filter(PhotoUtils.drawCollage(photos, info.rcts, w, (int) height, "", context));
		info.bgColor = prefs.getInt("gap_color", Color.BLACK);
		return info;
	}

	/** Type 3: one screen, fit 3 filled, fit 4 whole on its dominant or average colour. */
	private PicInfo screen(Photo photo) {
		PicInfo info = new PicInfo();
		info.photo = photo;
		info.bgColor = Color.BLACK;
		int[] s = size(photo);
		if (s == null)
			return info;
		if (setting("fit", "4") == 4) {
			info.b = filter(PhotoUtils.fitInside(s[0], s[1], (int) width, (int) height, photo, context));
			if (info.b != null)
				info.bgColor = bgColor(info.b, setting("dominant_color_detection", "1"));
		} else {
			info.b = filter(PhotoUtils.fill(s[0], s[1], (int) width, (int) height, photo, context));
		}
		return info;
	}

	/** 1: the most frequent colour of a 32x32 copy (colours grouped by their top 3 bits), 2: its average colour. */
	private static int bgColor(Bitmap b, int detection) {
		Bitmap small = Bitmap.createScaledBitmap(b, 32, 32, true);
		int[] px = new int[32 * 32];
		small.getPixels(px, 0, 32, 0, 0, 32, 32);
		if (small != b)
			small.recycle();
		// per group: count, red, green, blue sums
		Map<Integer, long[]> groups = new HashMap<Integer, long[]>();
		long[] best = null;
		for (int c : px) {
			int key = detection == 2 ? 0 : c & 0xE0E0E0;
			long[] g = groups.get(key);
			if (g == null)
				groups.put(key, g = new long[4]);
			g[0]++;
			g[1] += (c >> 16) & 0xFF;
			g[2] += (c >> 8) & 0xFF;
			g[3] += c & 0xFF;
			if (best == null || g[0] > best[0])
				best = g;
		}
		return Color.rgb((int) (best[1] / best[0]), (int) (best[2] / best[0]), (int) (best[3] / best[0]));
	}
}
