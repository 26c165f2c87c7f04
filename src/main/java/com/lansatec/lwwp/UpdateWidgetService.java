/*
 * Refreshes home-screen widgets on a worker thread. For each widget id it rewires the click
 * targets, then either handles a tapped action (toggle the button overlay, launch a configured
 * app, open full screen or settings, or reschedule after a resize) or does a full refresh: it
 * shows a loading status, hands drawing to WidgetWorker and sets alarms that restart this service.
 * onCreate runs before any intent is handled and fills the shared preferences and the square size
 * from the screen. Per-widget overlay visibility is kept in a separate named preferences file
 * through the two static helpers.
 */
package com.lansatec.lwwp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Service for the widgets.
 */
public class UpdateWidgetService extends IntentService {
    
	/**
	 * Static and shared across the process; these defaults hold only until onCreate replaces them
	 * with the real screen sides.
	 */
	public static int minScreenDimension = 240;
    public static int maxScreenDimension = 360;
	/**
	 * After onCreate both equal the shorter screen side, e.g. a 1080x1920 display gives a
	 * 1080x1080 square.
	 */
	public static int width = minScreenDimension;
	public static int height = maxScreenDimension;

	private static final String TAG = "CWW UpdateWidgetService";
	
	private SharedPreferences prefs = null;
	
	public UpdateWidgetService() {
		super("UpdateWidgetService");
	}

	public UpdateWidgetService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();			

		try {						
			// With readAgain false, the XML defaults are written only if they have not been
			// applied before, so user choices are not overwritten.
			PreferenceManager.setDefaultValues(this, 
											   R.xml.widget_preference, 
											   false);
				
			final DisplayMetrics metrics = getApplicationContext()
																.getResources()
																.getDisplayMetrics();

			prefs = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext());
			
			// Get the correct dimension (portrait & landscape)
			minScreenDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
			maxScreenDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
			
			// Always use a square
			width = height = minScreenDimension;			
			// The square side is the same in portrait and landscape because it comes from the
			// smaller of the two metrics.
			Log.w(TAG, "Width, height: " + width + " " + height);
			
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}				
	}
	
	/**
	 * Stored per widget under "visibility" plus the id; a widget never saved reads as hidden
	 * (false).
	 */
	static boolean loadActionButtonsVisibilityPref(Context context, int appWidgetId) {

	        SharedPreferences prefs = context.getSharedPreferences(WidgetPreferences.PREFS_NAME, Context.MODE_PRIVATE);

	        return prefs.getBoolean("visibility" + appWidgetId, false);
	}
	
	static void saveActionButtonsVisibilityPref(Context context, int appWidgetId, boolean visible) {

	        SharedPreferences prefs = context.getSharedPreferences(WidgetPreferences.PREFS_NAME, Context.MODE_PRIVATE);
	        // commit writes synchronously, so the next load in this same intent sees the new
	        // value.
	        prefs.edit().putBoolean("visibility" + appWidgetId, visible).commit();

	}

	/**
	 * IntentService runs this on one background thread, one intent at a time, so the per-widget
	 * preference toggles below do not interleave.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "Called");

		try {
			if (intent != null) {
				boolean invalidateCache = false;
				
				PendingIntent activePendingIntent = null;
				
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);					
				
				// Construct intent to rebuild this service in the future
				Intent updateIntent = new Intent(getApplicationContext(),
						UpdateWidgetService.class);

				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(getApplicationContext());
				
				int[] allWidgetIds = null;
				String action = null;

				// A batch of ids means a periodic or provider update; a single id means a tap or
				// resize, which also forces WidgetWorker to drop its cache.
				if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
					// This could be coming from the onUpdate method of the provider
					// So we have multiple instances to handle
					allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);					
				} else {
					// Or this could be coming from some controls being clicked
					// or from an action like a resize
					int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);					
					// A missing id extra yields widget id 0.
					allWidgetIds = new int[] { widgetId };
					invalidateCache = true;					
					action = intent.getStringExtra("customExtras");
				}
				
				// Refresh interval in minutes; it only drops below 30 if some configured widget
				// asks for less.
				int smallestInterval = 30;
				
				Log.w(TAG, "allWidgetIds:"+allWidgetIds.length);				
				for (int i = 0, it = allWidgetIds.length; i < it; i++) {

					int appWidgetId = allWidgetIds[i];

					RemoteViews views = new RemoteViews(
							getApplicationContext().getPackageName(), R.layout.widget_main);

					// Every fresh RemoteViews is rewired before any branch, so each pushed update
					// keeps its click targets.
					prepareWidgetClicks(appWidgetId, views, getApplicationContext());
					appWidgetManager.updateAppWidget(appWidgetId, views);

					// A null action or UPDATE_ONE_WIDGET falls through to the full refresh below;
					// every other action is handled here and skips the refresh.
					if ((action != null) && !action.equals("UPDATE_ONE_WIDGET")) {
						// Whenever an action was selected, the options have to be hidden 
						if (action.equals("RESIZE_ONE_WIDGET")) {
							// If is a resize, let's schedule a reload in 2 seconds
							// in order to fit with the new size
							updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
							
							// Add the widgetId to the uri in order to create a unique intent
							updateIntent.setData(Uri.withAppendedPath(
									Uri.parse("cww://widget/id/"), String
											.valueOf(appWidgetId)));
							
							// Request code 0 is shared, but the per-widget data URI makes the
							// PendingIntent distinct per widget, and FLAG_UPDATE_CURRENT swaps in
							// the new extras.
							activePendingIntent = PendingIntent.getService(this, 0,
									updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							
							// RTC alarms fire on wall-clock time without waking a sleeping device.
							alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
									+ 2000, activePendingIntent);
							
							Log.i(TAG, "Resize in progress... reload bitmap in 2 seconds...");							
						} else if (action.equals("WIDGET_ACTION")){
							
							
							// The event type is stored as a string; "0" or an empty class name
							// means no app is launched, and a non-numeric value throws into the
							// outer catch, ending this intent.
							int eventType = Integer.parseInt(prefs.getString("action_w"+appWidgetId,"0"));
							String className = prefs.getString("action_class"+appWidgetId,"");
							if ((eventType != 0)&&(className.length()>0)) {
								
								//TODO: alert without applications hotspots
								String packageName = prefs.getString("action_package"+appWidgetId,"");
								Log.i(TAG, "Starting app:"+className);
								 Intent appIntent=new Intent(Intent.ACTION_MAIN);

								 appIntent.setComponent(new ComponentName(packageName, className));
								 appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								 startActivity(appIntent);
							}
							
							// Tapping the widget body also closes the overlay if it was open.
							boolean buttonsVisible = loadActionButtonsVisibilityPref(getApplicationContext(), appWidgetId);
							if (buttonsVisible) {
								views.setViewVisibility(R.id.action_buttons, View.GONE);
				                saveActionButtonsVisibilityPref(getApplicationContext(), appWidgetId, !buttonsVisible);

									
								appWidgetManager.updateAppWidget(appWidgetId, views);
							}
						}  else if (action.equals("SHOW_BUTTONS")) {
							// Toggle: a stored true hides the buttons and stores false, and a
							// stored false shows them and stores true.
							boolean buttonsVisible = loadActionButtonsVisibilityPref(getApplicationContext(), appWidgetId);
							if (buttonsVisible) {								
								views.setViewVisibility(R.id.action_buttons, View.GONE);
							}
							else {
								views.setViewVisibility(R.id.action_buttons, View.VISIBLE);
							}
							
							saveActionButtonsVisibilityPref(getApplicationContext(), appWidgetId, !buttonsVisible);
							appWidgetManager.updateAppWidget(appWidgetId, views);
							
						} else if (action.equals("FULL_SCREEN_VIEW")) {
							views.setViewVisibility(R.id.action_buttons, View.GONE);
							saveActionButtonsVisibilityPref(getApplicationContext(), appWidgetId, false);
							appWidgetManager.updateAppWidget(appWidgetId, views);
																											
							// The widget id travels both as an extra and in the data URI, so each
							// widget opens its own activity intent.
							Intent fullScreenIntent = new Intent(getApplicationContext(), PhotoFullScreen.class);
							fullScreenIntent.setAction(Intent.ACTION_VIEW);
							fullScreenIntent.putExtra("widget_id", appWidgetId);
							
							Uri data = Uri.withAppendedPath(Uri
									.parse("cww://widget/id/"), String
									.valueOf(appWidgetId));

							fullScreenIntent.setData(data);
							fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(fullScreenIntent);
							
						} else if (action.equals("SETTINGS_VIEW")) {
							views.setViewVisibility(R.id.action_buttons, View.GONE);
							saveActionButtonsVisibilityPref(getApplicationContext(), appWidgetId, false);
							
							appWidgetManager.updateAppWidget(appWidgetId, views);
																											
							Intent settingsIntent = new Intent(getApplicationContext(), WidgetPreferences.class);
							settingsIntent.setAction(Intent.ACTION_VIEW);
							settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							
							Uri data = Uri.withAppendedPath(Uri
									.parse("cww://widget/id/"), String
									.valueOf(appWidgetId));

							settingsIntent.setData(data);							
							settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(settingsIntent);
							
						}

						// Skips the status text, WidgetWorker and alarms for handled actions.
						continue;
					}					
					
					// A full refresh always closes the overlay and resets its stored flag.
					views.setViewVisibility(R.id.action_buttons, View.GONE);
					saveActionButtonsVisibilityPref(getApplicationContext(), appWidgetId, false);
					
					// The loading status shows unless the widget has turned it off.
					final boolean showStatus = prefs.getBoolean("showstatus_w"+appWidgetId, true);
					
					if (showStatus) {
						views.setViewVisibility(R.id.status, View.VISIBLE);
						views.setTextViewText(R.id.status, "Loading...");
						Log.w(TAG, "Updating widget:"+appWidgetId);						
					}
					
					appWidgetManager.updateAppWidget(appWidgetId, views);													
					
					// Only widgets with a non-empty source type get drawn and scheduled.
					if (!prefs.getString("type_w"+appWidgetId, "").equals("")) {
						//If there is a source configured
					
						int interval = Integer.parseInt(prefs.getString("intervalPhoto_w"+appWidgetId, "30"));
						// E.g. a stored "15" lowers smallestInterval to 15.
						if (interval < smallestInterval)
							smallestInterval = interval;
						
						// Add the widgetId to the uri in order to create a unique intent
						updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,	allWidgetIds);
						updateIntent.setData(Uri.withAppendedPath(
								Uri.parse("cww://widget/id/"), String
										.valueOf(appWidgetId)));
						
						activePendingIntent = PendingIntent.getService(this, 0,
								updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						// A 30-second retry is armed before the work, so if WidgetWorker.run
						// throws, this alarm stays and the service runs again.
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
								+ 30 * 1000, activePendingIntent);
						
						WidgetWorker.run(appWidgetManager, appWidgetId, views, invalidateCache, getApplicationContext());
												
						Log.w(TAG, "Hard work done!");
						
						// After success the same PendingIntent is re-armed far ahead, replacing
						// the retry: 1000000 * 60 * 1440 ms is about 1000 days, and the long
						// literal keeps the product from overflowing int.
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
								+ 1000000L * 60 * 1440, activePendingIntent);
					}
						
				}
	
				// This can only run after some configured widget set the data URI, so the
				// PendingIntent matches the last such widget's and replaces its far alarm, e.g. 15
				// minutes gives 900000 ms.
				if (smallestInterval < 30) {
					
					Log.i(TAG, "Setting an alarm to wakeup this service in minutes: " + smallestInterval);

					updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,	allWidgetIds);


					PendingIntent pendingIntent = PendingIntent.getService(this, 0,
							updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
							+ 1000 * 60 * smallestInterval, pendingIntent);
				}

			} else {
				Log.i(TAG, "Intent null.");
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		
	}
		
	/**
	 * Setup the widget with its associated actions.
	 */
	public static void prepareWidgetClicks(int appWidgetId, RemoteViews views, Context context) {
		
		// Five broadcasts to TVWidgetProvider share request code 0; their distinct actions keep
		// them apart, and the per-widget data URI keeps widgets apart.
		PendingIntent pendingIntent;        					    																		                                
		
		//Click root widget go to Action&App
		Intent clickIntent = new Intent(context, TVWidgetProvider.class);
		clickIntent.setAction("WIDGET_ACTION");
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		Uri data = Uri.withAppendedPath(Uri
				.parse("cww://widget/id/"), String
				.valueOf(appWidgetId));

		clickIntent.setData(data);		
		pendingIntent = PendingIntent.getBroadcast(context, 0,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Tapping anywhere on the widget sends WIDGET_ACTION, which may launch the configured app
		// and closes the overlay.
		views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
		
		//Click hotspot show buttons
		clickIntent = new Intent(context, TVWidgetProvider.class);
		clickIntent.setAction("SHOW_BUTTONS");
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		data = Uri.withAppendedPath(Uri
				.parse("cww://widget/id/"), String
				.valueOf(appWidgetId));

		clickIntent.setData(data);		
		pendingIntent = PendingIntent.getBroadcast(context, 0,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The hotspot sends SHOW_BUTTONS, which toggles the overlay.
		views.setOnClickPendingIntent(R.id.option_hotspot, pendingIntent);		
			                                        
		clickIntent = new Intent(context, TVWidgetProvider.class);
		clickIntent.setAction("UPDATE_ONE_WIDGET");
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		data = Uri.withAppendedPath(Uri
				.parse("cww://widget/id/"), String
				.valueOf(appWidgetId));

		clickIntent.setData(data);		
		pendingIntent = PendingIntent.getBroadcast(context, 0,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);		                                
		
		// Refresh sends UPDATE_ONE_WIDGET, which onHandleIntent treats as a full refresh with the
		// cache dropped.
		views.setOnClickPendingIntent(R.id.refresh, pendingIntent);
		
		// Set up the view image in full Screen
		clickIntent = new Intent(context, TVWidgetProvider.class);
		clickIntent.setAction("FULL_SCREEN_VIEW");
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		data = Uri.withAppendedPath(Uri
				.parse("cww://widget/id/"), String
				.valueOf(appWidgetId));

		clickIntent.setData(data);		
		pendingIntent = PendingIntent.getBroadcast(context, 0,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Full screen closes the overlay before opening PhotoFullScreen for this widget.
		views.setOnClickPendingIntent(R.id.view_full_screen, pendingIntent);
		
		// Set up the Preference screen.		
		clickIntent = new Intent(context, TVWidgetProvider.class);
		clickIntent.setAction("SETTINGS_VIEW");
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		data = Uri.withAppendedPath(Uri
				.parse("cww://widget/id/"), String
				.valueOf(appWidgetId));

		clickIntent.setData(data);		
		pendingIntent = PendingIntent.getBroadcast(context, 0,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Settings opens WidgetPreferences with this widget's id after closing the overlay.
		views.setOnClickPendingIntent(R.id.view_config, pendingIntent);
	}

}
