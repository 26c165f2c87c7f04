/*
 * Forwards widget events to UpdateWidgetService by starting it with an intent. onUpdate passes the
 * whole array of widget ids. onReceive and onAppWidgetOptionsChanged pass one id plus an action
 * name in "customExtras". A size change first stores the new pixel bounds in the default shared
 * preferences, keyed by name plus widget id, and then starts the service with "RESIZE_ONE_WIDGET".
 */
package com.lansatec.lwwp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

/** TVWidgetProvider
 * The photo widget. Updates, the clicks set up by UpdateWidgetService.prepareWidgetClicks and
 * size changes are all handed to UpdateWidgetService.
 */
public class TVWidgetProvider extends AppWidgetProvider {
	static final String TAG = "CWW TVWidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// No "customExtras" is set here, which distinguishes a plain update of every listed widget
		// from the per-widget requests below.
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The super call runs first so standard widget broadcasts are still dispatched to onUpdate
		// and onAppWidgetOptionsChanged; only the five listed actions are forwarded from here.
		super.onReceive(context, intent);
		String action = intent.getAction();
		Log.d(TAG, "onReceive: " + action);
		if ("WIDGET_ACTION".equals(action) || "SHOW_BUTTONS".equals(action) || "UPDATE_ONE_WIDGET".equals(action)
				|| "FULL_SCREEN_VIEW".equals(action) || "SETTINGS_VIEW".equals(action)) {
			// A missing id arrives as INVALID_APPWIDGET_ID and is still forwarded unchanged.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			startForWidget(context, appWidgetId, action);
		}
	}

	/** Stores the new size range in pixels (the options are in dp) and has the widget reloaded at that size. */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// commit writes synchronously, so the sizes are stored before the service is started and
		// can read them.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("min_widget_width" + appWidgetId, px(newOptions, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, metrics))
				.putInt("min_widget_height" + appWidgetId, px(newOptions, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, metrics))
				.putInt("max_widget_width" + appWidgetId, px(newOptions, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, metrics))
				.putInt("max_widget_height" + appWidgetId, px(newOptions, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, metrics))
				.commit();
		startForWidget(context, appWidgetId, "RESIZE_ONE_WIDGET");
	}

	private static int px(Bundle options, String key, DisplayMetrics metrics) {
		// The conversion scales by densityDpi / 160; for example, 100 dp at 320 dpi gives 200 px,
		// and the cast truncates any fraction.
		return (int) Utils.convertDpToPixel(options.getInt(key), metrics);
	}

	private static void startForWidget(Context context, int appWidgetId, String action) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("customExtras", action);
		context.startService(intent);
	}
}
