/*
 * Home-screen widget with one button that, when tapped, sends a broadcast carrying the same
 * CWW_ACTION_CHANGE_PHOTOS action string that BReceiver checks to change the collage photos.
 */
package com.lansatec.lwwp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class ChangePhotosWidgetProvider extends AppWidgetProvider {

    static final String TAG = "LWWP_WidgetProvider";
    public static final String CHANGE_PHOTOS = "CHANGE_PHOTOS";

    /**
     * Rebuilds the button view for each widget id in the update and attaches the click broadcast
     * to it.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate method called");
        Log.w(TAG, "allWidgetIds:" + appWidgetIds.length);

        // Get all ids
        for (int widgetId : appWidgetIds) {
            // build the widget update
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.change_photos_widget_main);

            Intent intent = new Intent("CWW_ACTION_CHANGE_PHOTOS");
            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent,
            // updated in place rather than duplicated.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.change_photos_button, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Only logs; super.onReceive dispatches widget broadcasts such as updates to onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive method called");
        super.onReceive(context, intent);
    }

}
