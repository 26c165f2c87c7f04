/*
 * Background worker that preloads photos for one photo source, named by the what extra, into the
 * local cache. It fetches the current photo set, then loads each photo through
 * PhotoUtils.loadFromWebOrCache with a short pause between loads, counting failed loads. Off Wi-Fi
 * it stops once failures reach a limit. If the fetched set grows while loading, a second pass
 * loads further entries. Any exception ends the work and is logged.
 */
package com.lansatec.lwwp;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class CacheService extends IntentService {

    public CacheService(String name) {
        super(name);
    }
    
    public CacheService() {
        super("CacheService");
    }

    static final String TAG = "CWW CacheService";

    @Override
    protected void onHandleIntent(Intent intent) {
        String what = intent.getStringExtra("what");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String currentPicsSelector = prefs.getString("currentPicsSelector"+what, "All"); 
            ConnectivityManager conn_mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Log.d(TAG,"Starting for: " + currentPicsSelector);
            Set<Photo> newPhotos = PhotoUtils.fetchPhotoIds(what, getApplicationContext());
            Log.i(TAG, "Fetched photoid's: " + newPhotos.size());
            if (newPhotos.size()==0) return;
            NetworkInfo wifi = conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Failure limit: 3 off Wi-Fi, 10 on Wi-Fi.
            int num = 3;
            if (wifi.isConnected()) {
                num = 10;
            }
            int startSize = newPhotos.size();
            // Iterates over a snapshot because the fetched set can grow during loading; startSize
            // lets the code detect that growth afterwards.
            Set<Photo> newPhotosCopy = new LinkedHashSet<Photo>();
            for (Photo p : newPhotos) {
                newPhotosCopy.add(p);
            }
            Log.i(TAG, "Caching photos: " + num);
            int failCt = 0;
            for ( Photo p : newPhotosCopy ) {
                if (!PhotoUtils.loadFromWebOrCache(p, this, what)) {
                    failCt ++;
                }
                Log.d(TAG,"Loading for: " + currentPicsSelector + " " + failCt);
                // On Wi-Fi the first pass never stops early, whatever the failure count.
                if ( !wifi.isConnected() && failCt>=num) {
                    break;
                }
                Thread.sleep(50);
            }
            if (newPhotos.size()>startSize && failCt<num) {
                newPhotosCopy = new LinkedHashSet<Photo>();
                for (Photo p : newPhotos) {
                    newPhotosCopy.add(p);
                }
                int ct = 0;
                // Skips the first failCt entries of the new snapshot, then counts each further
                // load into failCt until the limit is reached or Wi-Fi is lost. With num 10 and
                // failCt 2, two entries are skipped and eight are loaded.
                for (Iterator<Photo> iterator = newPhotosCopy.iterator();iterator.hasNext();) {
                    if (ct<failCt) {
                        ct++;
                        iterator.next();
                        continue;
                    } else {
                        Log.d(TAG,"Loading for: " + currentPicsSelector + " " + ++failCt);
                        Photo p = iterator.next();
                        PhotoUtils.loadFromWebOrCache(p, this, what);
                        if (!wifi.isConnected() || failCt>=num) {
                            break;
                        }
                        Thread.sleep(50);
                    }
                }
            }
        } catch (Exception t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }
}
