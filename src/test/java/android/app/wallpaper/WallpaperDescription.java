package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class that Robolectric 4.18.1's WallpaperManager shadow names; the SDK 35
 * android-all jar lacks it, and without it WallpaperManager cannot load under test.
 */
public final class WallpaperDescription {
}
