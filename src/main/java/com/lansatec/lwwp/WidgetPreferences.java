/*
 * Configuration screen for one home-screen widget, identified by the app-widget id passed in the
 * launching intent. All widgets share one set of plain preference keys that the screen edits. Each
 * widget keeps its own copy under the same key with its id appended: on open, each stored copy is
 * pulled onto the plain keys, and on Back the plain keys are written back onto the copies. The
 * screen is built from XML and then regrouped, moving the children of hidden screens into the type
 * and source categories according to the chosen values. Back also refreshes the widget, may start
 * a background worker, and reports RESULT_OK to the widget host, while side dialogs save or load
 * profiles and pick a launchable app as the tap action.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that edits the plain keys and copies them to and from the per-widget keys; prefs, wid
 * and the screen fields are set in onCreate and initAll and used by every later callback.
 */
@SuppressWarnings("deprecation")
public class WidgetPreferences extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	static final String TAG = "CWW Widget Preferences";
	public static final int PICKFILE_REQUEST_CODE = 6776;

	public static final String PREFS_NAME = "com.lansatec.lwwp.AppWidgetProvider";
	public static final String PREF_PREFIX_KEY = "prefix_";
	/**
	 * Orders app entries by label using a Collator for the default locale instead of the char-code
	 * order of String.compareTo; GetApplications sorts with it before filling the chooser.
	 */
	private static final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>()
	{
		private final Collator sCollator = Collator.getInstance();

		public int compare(AppEntry object1, AppEntry object2)
		{
			return sCollator.compare(object1.getLabel(), object2.getLabel());
		}
	};

	/**
	 * Screens looked up by key in initAll, each holding the entries for one type or photo source;
	 * showHideTypePrefs and showHideSelectbyPrefs move their children into the visible categories.
	 * They are fetched again on every rebuild so they refer to the current tree.
	 */
	PreferenceScreen classic_pref = null;
	PreferenceScreen collage_pref = null;
	PreferenceScreen category_pref = null;
	PreferenceScreen author_pref = null;
	PreferenceScreen user_pref = null;
	PreferenceScreen user_following_pref = null;
	PreferenceScreen user_favorites_pref = null;
	PreferenceScreen tags_pref = null;
	PreferenceScreen weather_pref = null;
	PreferenceScreen color_pref = null;
	PreferenceScreen albums_pref = null;
	PreferenceScreen panoramio_pref = null;
	PreferenceScreen instagram_pref = null;
	PreferenceScreen deviant_search_pref = null;
	PreferenceScreen wikiart_popular_pref = null;
	PreferenceScreen wikiart_search_pref = null;

	/**
	 * Albums found by AsyncPrepareList, in the same order as the checkboxes it adds to
	 * albums_pref; null until a load returns a result.
	 */
	private AlbumUtils.AlbumItem[] albums;
	/**
	 * Checked state per album, index-aligned with albums; filled from album_list_w when loading
	 * and refreshed from the checkboxes in applyBucketValue.
	 */
	private boolean[] checked;

	/**
	 * Preferences that removeAllType and removeAllSelectby put back first after clearing their
	 * category, so the selectors stay visible whatever is chosen.
	 */
	Preference type_pref = null;
	Preference intervalPhoto_pref = null;
	Preference action_pref = null;
	Preference selectby_pref = null;
	Preference rating_pref = null;
	
	/**
	 * Default shared preferences, holding both the plain keys edited on screen and the per-widget
	 * copies whose keys end in the widget id.
	 */
	SharedPreferences prefs = null;

	/**
	 * True while AsyncPrepareList runs; showHideSelectbyPrefs checks it before starting another
	 * album load.
	 */
	private boolean processing = false;

	/**
	 * Set on any key change the listener sees; it makes Back start a WidgetWorker. force_new_foto
	 * is set only for keys outside the effect pattern list and makes that worker ignore its cache.
	 */
	boolean changed = false;
	boolean force_new_foto = false;
	String widget_name = null;

	Set<String> changedPreferences = new HashSet<String>();
	/**
	 * Main-thread handler that redoes the visible groups after a type or source change. The change
	 * listeners post to it with a 300 ms delay because onPreferenceChange runs before the new
	 * value is stored, so reading type_w or selectby_w at once would give the old value.
	 */
	final Handler h = new Handler(new Handler.Callback()
	{
		
		@Override
		public boolean handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				// Message 0 redoes the type groups from the plain key, where the new value has
				// been stored by now; message 1 does the same for the source groups.
				int type = Integer.parseInt(prefs.getString("type_w", "1"));
				showHideTypePrefs(type);
			} else if (msg.what == 1)
			{
				int selectby = Integer.parseInt(prefs.getString("selectby_w", "1"));
				showHideSelectbyPrefs(selectby);
			}
			return true;
		}
	});

	/**
	 * Base title of each leaf preference from the XML, keyed by preference key; setPreferenceTitle
	 * builds on these so a value suffix is replaced, not appended again, on each refresh.
	 */
	Map<String, String> titlesMap = new HashMap<String, String>();

	/**
	 * App-widget id from the launching intent; appended to a key it names this widget's copy, e.g.
	 * type_w with id 42 becomes type_w42.
	 */
	int wid = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML is loaded here so the walk in setAllCurrentPrefs has keys to visit; initAll
		// later discards this tree and builds a fresh one.
		addPreferencesFromResource(R.xml.widget_preference);
		Log.d(TAG, "Enter");

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		Intent forWidgetIntent = getIntent();
		if (forWidgetIntent != null && forWidgetIntent.getExtras() != null)
			wid = forWidgetIntent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

		// With no extras wid stays 0, the value of INVALID_APPWIDGET_ID, so the activity also
		// finishes in that case.
		if (wid == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			this.finish();
			return;
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		// Copies each stored per-widget value onto its plain key before the screen shows them;
		// keys this widget never saved keep whatever the plain key last held.
		setAllCurrentPrefs(preferenceScreen);
		// Registered after the copies, so only the user's edits reach onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		initAll();

		// change visibility type
		int type = Integer.parseInt(prefs.getString("type_w"+wid, prefs.getString("type_w", "1")));
		int selectby = Integer.parseInt(prefs.getString("selectby_w"+wid, prefs.getString("selectby_w", "1")));
		showHidePrefs(type, selectby);
		
	}

	/**
	 * Rebuilds the whole screen from XML, then sets titles and summaries, fetches every screen and
	 * selector field again and attaches the listeners. Clearing the screen first keeps a second
	 * call, such as after loading a profile, from appending another copy of the XML.
	 */
	private void initAll()
	{
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.widget_preference);
		
		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		// Titles are captured before fillTitles adds value suffixes, so titlesMap holds the plain
		// XML titles.
		getTitles(preferenceScreen);
		fillTitles(preferenceScreen);

		// Weather text and address summaries show the stored values, falling back to the localized
		// defaults.
		Preference preference = findPreference("weatherText");
		preference.setSummary(prefs.getString("weatherText", getString(R.string.current_weather)));

		preference = findPreference("address");
		preference.setSummary(prefs.getString("address", getString(R.string.location)));

		preference = findPreference("picsSize_w");
		// The photo count goes into the title with a default of 0; an unset time below is read as
		// 0 and formatted as the epoch date.
		preference.setTitle(preference.getTitle() + ": " + prefs.getString("picsSize" + wid, "0"));

		String summary = getString(R.string.retrieved_) + Utils.getFriendlyTime(new Date(prefs.getLong("lastWeb" + wid, 0)), getString(R.string.ago_), this);
		summary += getString(R.string._last_change_) + Utils.getFriendlyTime(new Date(prefs.getLong("lastTime" + wid, 0)), getString(R.string.ago_), this);
		summary += getString(R.string._last_photo_) + prefs.getString("nextPhotoIndex" + wid, "0");
		summary += getString(R.string._selector_) + prefs.getString("currentPicsSelector_w" + wid, "");

		// The status summary goes on picsSize_w, the preference this variable still holds.
		preference.setSummary(summary);

		classic_pref = (PreferenceScreen) findPreference("type_classic");
		collage_pref = (PreferenceScreen) findPreference("type_collage");

		category_pref = (PreferenceScreen) findPreference("category_pref");
		author_pref = (PreferenceScreen) findPreference("author_pref");
		user_pref = (PreferenceScreen) findPreference("user_pref");
		user_following_pref = (PreferenceScreen) findPreference("user_following_pref");
		user_favorites_pref = (PreferenceScreen) findPreference("user_favorites_pref");
		tags_pref = (PreferenceScreen) findPreference("tags_pref");
		weather_pref = (PreferenceScreen) findPreference("weather_pref");
		color_pref = (PreferenceScreen) findPreference("color_pref");
		albums_pref = (PreferenceScreen) findPreference("albums_pref_w");
		albums = null; // the fresh album screen has no checkboxes yet, so the list loads again
		panoramio_pref = (PreferenceScreen) findPreference("panoramio_pref");
		instagram_pref = (PreferenceScreen) findPreference("instagram_pref");
		deviant_search_pref = (PreferenceScreen) findPreference("deviant_search_pref");
		wikiart_popular_pref = (PreferenceScreen) findPreference("wikiart_popular_pref");
		wikiart_search_pref = (PreferenceScreen) findPreference("wikiart_search_pref");
		
		type_pref = findPreference("type_w");
		intervalPhoto_pref = findPreference("intervalPhoto_w");
		action_pref = findPreference("action_w");
		selectby_pref = findPreference("selectby_w");
		rating_pref = findPreference("rating_w");

		// All listener setup shares one try, so a missing key logs the error and leaves every
		// later listener unset.
		try
		{

			// Changing the fit option also posts message 0, so the type groups are rebuilt once
			// the value is stored.
			findPreference("fit_classic_w").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					h.sendEmptyMessageDelayed(0, 300);
					return true;
				}
			});
			findPreference("type_w").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					h.sendEmptyMessageDelayed(0, 300);
					return true;
				}
			});
			findPreference("selectby_w").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					h.sendEmptyMessageDelayed(1, 300);
					return true;
				}
			});
			
			// Before the list opens, the stored value is reset to 0, so any entry then picked
			// differs from what is stored, is persisted, and reaches onSharedPreferenceChanged,
			// which opens the follow-up dialog. Returning false lets the normal click handling
			// open the list.
			findPreference("filter_w").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					prefs.edit().putString("filter_w", "0").commit();
					return false;
				}
			});

			// Same reset as for filter_w. The reset itself reaches the listener with 0, for which
			// showActionDialog returns without a dialog.
			findPreference("action_w").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					prefs.edit().putString("action_w", "0").commit();
					return false;
				}
			});

			Preference share = findPreference("share");
			share.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Utils.share(WidgetPreferences.this);
					return true;
				}
			});

			Preference load = findPreference("load");
			load.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Log.i(TAG, "Loading widget");

					// Profile files found by Utils for the mcpw extension; the chosen name is
					// joined to the user directory to form the path.
					final String[] filenames = Utils.getMCPFilenames("mcpw");

					AlertDialog.Builder builder = new AlertDialog.Builder(WidgetPreferences.this);
					builder.setTitle(R.string.select_profile_);
					builder.setItems(filenames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							// The 'which' argument contains the index
							// position
							// of the selected item
							String file = filenames[which];
							String path = Utils.getUserDir() + file;
							// Throwable is caught so that any failure while restoring ends in a
							// toast and a stack trace instead of ending the activity.
							try
							{
								restorePreferencesFromFile(path);
								Toast.makeText(WidgetPreferences.this, getString(R.string.settings_succesfully_loaded_from_) + file, Toast.LENGTH_LONG).show();

							} catch (Throwable e)
							{
								Toast.makeText(WidgetPreferences.this, R.string.unable_to_restore_settings, Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					builder.show();
					return true;
				}

			});

            Preference save = findPreference("save");
			save.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Log.i(TAG, "Saving widget");

					// Manual dialog creation
					AlertDialog.Builder builder = new AlertDialog.Builder(WidgetPreferences.this);
					LayoutInflater inflater = WidgetPreferences.this.getLayoutInflater();
					View save_view = inflater.inflate(R.layout.save_widget, null);

					final EditText editText = (EditText) save_view.findViewById(R.id.name);
					// The name field starts with the last name if known, otherwise with the
					// current selector stripped to letters, digits and underscores, e.g. "Tags:
					// sea & sky" becomes "Tagsseasky".
					if (widget_name != null)
						editText.setText(widget_name);
					else {
						String currentPicsSelector = PhotoUtils.getCurrentPicsSelector("_w", WidgetPreferences.this);
						currentPicsSelector = currentPicsSelector.replaceAll("[^A-Z0-9a-z_]","");
						editText.setText(currentPicsSelector);
                    }

					builder.setView(save_view).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String name = editText.getText().toString();
							String ext = ".mcpw";
							// A blank or whitespace-only name falls back to the localized widget
							// prefix followed by the id.
							if (name.trim().length() == 0)
								name = getString(R.string.widget_)+wid;
							try {
								Utils.saveAllPrefs(name, ext, prefs);
								Toast.makeText(WidgetPreferences.this, getString(R.string.settings_succesfully_saved_to_) + name + ext, Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Toast.makeText(WidgetPreferences.this, "Unable to save settings", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}).setCancelable(true).setTitle(R.string.save_widget);

					// Create the AlertDialog object and show it
					AlertDialog dialog = builder.create();
					dialog.show();
					
					return true;
				}
			});
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void showHidePrefs(int type, int selectby)
	{
		showHideTypePrefs(type);
		showHideSelectbyPrefs(selectby);
	}

	/**
	 * Loads a profile file into prefs through Utils, then rebuilds the screen so titles and groups
	 * show the loaded values. Groups here are chosen from the plain keys, not from the per-widget
	 * keys read in onCreate.
	 */
	protected void restorePreferencesFromFile(String path) throws Throwable
	{
		Utils.reloadPreferencesFromFile(path, prefs);
		initAll();
		
		// change visibility type
		int type = Integer.parseInt(prefs.getString("type_w", "1"));
		int selectby = Integer.parseInt(prefs.getString("selectby_w", "1"));
		showHidePrefs(type, selectby);
	}

	/**
	 * Commits the edit and tells the host the widget is placed. Exceptions are logged and the
	 * activity still closes; the result then stays RESULT_CANCELED if the failure came before
	 * setResult.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			// Copies the edited plain keys, the album checkboxes first, back onto this widget's
			// "key"+wid keys before anything reads them for the update.
			applyBucketValue();
			setAllWidgetPrefs(this.getPreferenceScreen());
			// Activity finishing, fill in the widget ID we were given and
			// send a RESULT_OK back to the widget host
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			RemoteViews remoteViews = new RemoteViews(getApplicationContext()
					.getPackageName(), R.layout.widget_main);

			Log.w(TAG, "Creating widget:" + wid);
			// The views with their click setup are sent to the widget at once, before and apart
			// from any background photo load.
			UpdateWidgetService.prepareWidgetClicks(wid, remoteViews,
					getApplicationContext());
			appWidgetManager.updateAppWidget(wid, remoteViews);

			long lastTime = prefs.getLong("lastTime" + wid, 0);

			// The cache is bypassed when a non-effect setting changed or when the widget has never
			// shown a photo, lastTime still being 0.
			boolean ignoreCache = force_new_foto || (lastTime == 0);

			// A worker runs when anything changed or on first placement; with nothing changed on
			// an existing widget the current image stays.
			if (changed || lastTime == 0)
			{
				// The loading text is shown unless showstatus_w for this widget is stored as
				// false.
				if (prefs.getBoolean("showstatus_w" + wid, true))
				{
					// Display info text
					remoteViews.setTextViewText(R.id.status,
							getString(R.string.loading_));
					remoteViews.setViewVisibility(R.id.status, View.VISIBLE);
					appWidgetManager.updateAppWidget(wid, remoteViews);
				}

				// The worker gets the manager, id, application context, cache flag and the same
				// RemoteViews, and is handed to Utils.executor instead of running here.
				WidgetWorker worker = new WidgetWorker();
				worker.appWidgetManager = appWidgetManager;
				worker.wid = wid;
				worker.context = getApplicationContext();
				worker.ignoreCache = ignoreCache;
				worker.remoteViews = remoteViews;
				Utils.executor.execute(worker);
			}

			Intent resultValue = new Intent();
			// The result must carry the widget id for the host to accept the placement.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			setResult(RESULT_OK, resultValue);
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// prefs is still null when onCreate finished early for an invalid id, hence the check.
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void saveAllWidgetPrefs(String filename) throws JSONException, IOException
	{
		final JSONObject jsonObject = new JSONObject();
		Map<String, Object> allPrefs = (Map<String, Object>) prefs.getAll();
		for (Entry<String, Object> entry : allPrefs.entrySet())
		{
			String key = entry.getKey();
			if (key.endsWith("_w"))
				jsonObject.put(key, entry.getValue());
		}

		String fileURI = Utils.getUserDir() + filename + ".mcpw";
		Log.i(TAG, fileURI);
		File f = new File(fileURI);
		FileOutputStream stream = new FileOutputStream(f);
		stream.write(jsonObject.toString().getBytes());
		stream.close();
	}

	/**
	 * Walks the tree depth first and records the title of every non-group preference under its
	 * key; group titles are not stored.
	 */
	private void getTitles(PreferenceGroup preferenceGroup)
	{
		int num = preferenceGroup.getPreferenceCount();

		for (int i = 0; i < num; i++)
		{
			Preference p = preferenceGroup.getPreference(i);
			if (p instanceof PreferenceGroup)
				getTitles((PreferenceGroup) p);
			else
				titlesMap.put(p.getKey(), (String) p.getTitle());
		}
	}

	/**
	 * Same walk as getTitles, passing each leaf to setPreferenceTitle so titles show current
	 * values.
	 */
	private void fillTitles(PreferenceGroup preferenceGroup)
	{
		int num = preferenceGroup.getPreferenceCount();

		for (int i = 0; i < num; i++)
		{
			Preference p = preferenceGroup.getPreference(i);
			if (p instanceof PreferenceGroup)
				fillTitles((PreferenceGroup) p);
			else
				setPreferenceTitle(p);
		}
	}

	/**
	 * Copies every plain value found in the current tree onto this widget's keys, then the album
	 * list, which applyBucketValue writes directly rather than through a preference.
	 */
	private void setAllWidgetPrefs(PreferenceGroup preferenceGroup)
	{
		int num = preferenceGroup.getPreferenceCount();

		for (int i = 0; i < num; i++)
		{
			Preference p = preferenceGroup.getPreference(i);
			if (p instanceof PreferenceGroup)
				setAllWidgetPrefs((PreferenceGroup) p);
			else
				setPreferenceForWidget(p);
		}
		// With no plain list, null is stored, which SharedPreferences treats as removing the
		// widget's list.
		prefs.edit().putString("album_list_w" + wid, prefs.getString("album_list_w", null)).commit();
	}

	/**
	 * Inverse of setAllWidgetPrefs: copies each stored per-widget value onto the plain key the
	 * screen edits.
	 */
	private void setAllCurrentPrefs(PreferenceGroup preferenceGroup)
	{
		int num = preferenceGroup.getPreferenceCount();

		for (int i = 0; i < num; i++)
		{
			Preference p = preferenceGroup.getPreference(i);
			if (p instanceof PreferenceGroup)
				setAllCurrentPrefs((PreferenceGroup) p);
			else
				setCurrentPreference(p);
		}
		// Mirror of the copy in setAllWidgetPrefs. A widget with no list gets none, so every album
		// starts checked, rather than inheriting the last edited list.
		prefs.edit().putString("album_list_w", prefs.getString("album_list_w" + wid, null)).commit();
	}

	/**
	 * Copies one plain value onto key plus wid through the preference's own editor, with a default
	 * per kind: lists "1", checkboxes false, text "", colors 0. Other preference kinds put
	 * nothing.
	 */
	private void setPreferenceForWidget(Preference p)
	{
		String key = p.getKey();
		Editor editor = p.getEditor();

		if (p instanceof ListPreference)
		{
			Log.i(TAG, key + " : " + prefs.getString(key, ""));
			editor.putString(key + wid, prefs.getString(key, "1"));
		} else if (p instanceof CheckBoxPreference)
		{
			Log.i(TAG, key + " : " + prefs.getBoolean(key, false));
			editor.putBoolean(key + wid, prefs.getBoolean(key, false));
		} else if (p instanceof EditTextPreference)
		{
			Log.i(TAG, key + " : " + prefs.getString(key, ""));
			editor.putString(key + wid, prefs.getString(key, ""));
		} else if (p instanceof ColorPickerPreference)
		{
			editor.putInt(key + wid, prefs.getInt(key, 0));
			Log.i(TAG, key + " : " + prefs.getInt(key + wid, 0));

		}

		editor.commit();
	}

	/**
	 * Returns early when the widget has no copy of this key, e.g. on first placement, leaving the
	 * plain key as it was. Defaults mirror setPreferenceForWidget.
	 */
	private void setCurrentPreference(Preference p)
	{
		String key = p.getKey();

		if (!prefs.contains(key + wid))
			return;

		Editor editor = prefs.edit();

		if (p instanceof ListPreference)
		{
			editor.putString(key, prefs.getString(key + wid, "1"));
			Log.i(TAG, key + " : " + prefs.getString(key + wid, ""));
		}
		else if (p instanceof CheckBoxPreference)
		{
			Log.i(TAG, key + " : " + prefs.getBoolean(key, false));
			editor.putBoolean(key, prefs.getBoolean(key + wid, false));
		} else if (p instanceof EditTextPreference)
		{
			editor.putString(key, prefs.getString(key + wid, ""));
			Log.i(TAG, key + " : " + prefs.getString(key + wid, ""));
		} else if (p instanceof ColorPickerPreference)
		{
			editor.putInt(key, prefs.getInt(key + wid, 0));
			Log.i(TAG, key + " : " + prefs.getInt(key + wid, 0));
		}
		editor.commit();
	}

	/**
	 * Sets the title to the XML title plus ": " and the current value in lower case, e.g.
	 * "Interval: 1 hour" for the list entry "1 Hour". When action_w is stored as "1", the saved
	 * app name is used instead. Any exception, such as a list with no selected entry, leaves the
	 * title unchanged.
	 */
	private void setPreferenceTitle(Preference p)
	{
		try
		{
			String extraTitle = "";
			if (p.getKey().equals("action_w") && prefs.getString(p.getKey(), "0").equals("1"))
				extraTitle = ": " + prefs.getString("action_name" + wid, "");
			else if (p instanceof ListPreferenceMultiSelect)
				extraTitle = ": " + ((ListPreferenceMultiSelect) p).getValue().toString().toLowerCase();
			else if (p instanceof ListPreference)
				extraTitle = ": " + ((ListPreference) p).getEntry().toString().toLowerCase();
			else if (p instanceof EditTextPreference)
				extraTitle = ": " + ((EditTextPreference) p).getText().toLowerCase();
			p.setTitle(titlesMap.get(p.getKey()) + extraTitle);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Empties the type category and puts back the type selector, interval and action preferences
	 * first, ahead of whatever type group is added.
	 */
	private void removeAllType(PreferenceCategory type_cat)
	{
		type_cat.removeAll();
		type_cat.addPreference(type_pref);
		type_cat.addPreference(intervalPhoto_pref);
		type_cat.addPreference(action_pref);
	}

	/**
	 * Adds each child of a screen, not the screen itself, so its entries appear inline in the
	 * category.
	 */
	private void addAll(PreferenceCategory to, PreferenceScreen what)
	{
		for (int i = 0; i < what.getPreferenceCount(); i++)
			to.addPreference(what.getPreference(i));
	}

	/**
	 * Type 1 shows the classic group and 2 the collage group; any other value leaves only the
	 * three fixed entries.
	 */
	private void showHideTypePrefs(int type)
	{
		PreferenceCategory type_cat = (PreferenceCategory) this.getPreferenceScreen().findPreference("type_cat");
		removeAllType(type_cat);
		switch (type)

		{
			case 1:
				addAll(type_cat, classic_pref);
				break;

			case 2:
				addAll(type_cat, collage_pref);
				break;

		}
	}
	
	private void removeAllSelectby(PreferenceCategory selectby_cat)
	{
		selectby_cat.removeAll();
		selectby_cat.addPreference(selectby_pref);
	}
	
	/**
	 * Shows the group for the chosen photo source after the selector. Sources 1 to 4, 8 and 10 to
	 * 12 also get the rating preference. Source 5 adds the album screen itself rather than its
	 * children, and 9 or an unknown value adds nothing.
	 */
	private void showHideSelectbyPrefs(int selectby)
	{
		PreferenceCategory selectby_cat = (PreferenceCategory) this.getPreferenceScreen().findPreference("selectby_cat");
		removeAllSelectby(selectby_cat);

		switch (selectby)
		{
			case 1:
				selectby_cat.addPreference(rating_pref);
				addAll(selectby_cat, category_pref);
				break;

			case 2:
				selectby_cat.addPreference(rating_pref);
				addAll(selectby_cat, tags_pref);
				break;

			case 3:
				selectby_cat.addPreference(rating_pref);
				addAll(selectby_cat, weather_pref);
				break;

			case 4:
				selectby_cat.addPreference(rating_pref);
				addAll(selectby_cat, color_pref);
				break;

			case 5:
				selectby_cat.addPreference(albums_pref);
				// The album list is loaded at most once per built screen. processing stops a second
				// task while one is still running.
				if (albums == null && !processing)
					new AsyncPrepareList().execute();
				break;

			case 6:
				addAll(selectby_cat, panoramio_pref);
				break;

			case 7:
				addAll(selectby_cat, instagram_pref);
				break;

			case 8:
				selectby_cat.addPreference(rating_pref);
				addAll(selectby_cat, author_pref);
				break;
			case 10:
				selectby_cat.addPreference(rating_pref);
				addAll(selectby_cat, user_pref);
				break;

			case 11:
				selectby_cat.addPreference(rating_pref);
				addAll(selectby_cat, user_following_pref);
				break;

			case 12:
				selectby_cat.addPreference(rating_pref);
				addAll(selectby_cat, user_favorites_pref);
				break;
			
			case 13:
				addAll(selectby_cat, deviant_search_pref);
				break;
				
			case 14:
				addAll(selectby_cat, wikiart_popular_pref);
				break;
				
			case 15:
				addAll(selectby_cat, wikiart_search_pref);
				break;
		}
	}

	/**
	 * Runs for each changed key while registered: it refreshes the matching title, marks the edit,
	 * and for filter_w or action_w opens the follow-up dialog. An action_name key, written by the
	 * app chooser, has no preference of its own, so the action_w title is refreshed instead.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try
		{
			Log.i(TAG, "Changed: " + key);
			changedPreferences.add(key);
			Preference p = findPreference(key);
			if (p != null && titlesMap.get(key) != null)
				setPreferenceTitle(p);
            else if (key.startsWith("action_name"))
            {
                p = findPreference("action_w");
                setPreferenceTitle(p);
            }
			// Keys naming a visual effect, such as brightness_w or frame_col_w, keep the current
			// photo usable; any other key, e.g. selectby_w, sets force_new_foto so the worker
			// skips the cache.
			if (!(key.matches(".*frame.*|.*action.*|.*vignette.*|.*text.*|.*fit_classic.*|" +
					".*brightness.*|.*contrast.*|.*frame_width.*|.*margin_width.*|" +
					".*frame_col.*|.*filter.*|.*gamma.*|.*focus.*|.*blur.*|" +
					".*oilpaint.*|.*colortone.*|.*saturation.*|.*posterize.*|" +
					".*threshold.*|.*hue.*")))
			{
				force_new_foto = true;
			}
			changed = true;
            if (key.equals("filter_w"))
            {
                // The filter dialog gets the key, the new value and the widget id as a string.
                int filter = Integer.parseInt(prefs.getString("filter_w", "0"));
                PhotoUtils.showFilterDialog(key, filter, ""+wid, this);
            }
			else if (key.equals("action_w"))
            {
                int action = Integer.parseInt(prefs.getString("action_w", "0"));
                showActionDialog(key, action, wid, this);
            }
		} catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Opens an app chooser for any action other than 0. The dialog is shown with an empty adapter
	 * and GetApplications fills it in the background. Picking an app stores its launch class,
	 * package and label under keys ending in the widget id; an app without a launch intent only
	 * shows a toast.
	 */
	public static void showActionDialog(final String key, int action, final int wid, final Activity context)
    {
        if (action==0) return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final PackageManager packageManager = context.getPackageManager();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AppListAdapter listAdapter = new AppListAdapter(context, packageManager);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                try
                {
                    final AppEntry appEntry = (AppEntry) listAdapter.getItem(i);
                    Intent intent = packageManager.getLaunchIntentForPackage(appEntry.getApplicationInfo().packageName);
                    if(intent == null){
                        Toast.makeText(context, "Unable to get launch info for this application", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Editor editor = prefs.edit();
                        editor.putString("action_class" + wid, intent.getComponent().getClassName());
                        editor.putString("action_package" + wid, intent.getComponent().getPackageName());
                        editor.putString("action_name" + wid, appEntry.getLabel());
                        editor.commit();
                    }
                } catch (Exception ex)
                {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
        // With no buttons and cancel disabled, the chooser closes only when an app is picked.
        builder.setCancelable(false);
        builder.setTitle(R.string.choose_action);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        GetApplications getApplications = new GetApplications();
        getApplications.context = context;
        getApplications.listAdapter = listAdapter;
        getApplications.execute((Void) null);
    }

	/**
	 * Loads launchable apps for the chooser. context and listAdapter must be set before execute,
	 * as onPreExecute and doInBackground use them at once.
	 */
	public static class GetApplications extends AsyncTask<Void, Void, List<AppEntry>>
	{
		ProgressDialog progressDialog;
		private Context context;
        private AppListAdapter listAdapter;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle(context.getString(R.string.loading_application_list_));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected List<AppEntry> doInBackground(Void... params)
		{
			final PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
			// A null list is treated as empty, so the loop below runs zero times.
			if (applicationInfos == null)
				applicationInfos = new ArrayList<ApplicationInfo>();
			List<AppEntry> appEntries = new ArrayList<AppEntry>(
					applicationInfos.size());

			for (int i = 0; i < applicationInfos.size(); i++)
			{
				final AppEntry appEntry = new AppEntry(applicationInfos.get(i));

				// Factory-test, test-only, stopped and data-only apps are skipped; the rest must
				// be installed and have a launch intent.
				final int disallowedflags = ApplicationInfo.FLAG_FACTORY_TEST | ApplicationInfo.FLAG_TEST_ONLY
						| ApplicationInfo.FLAG_STOPPED | ApplicationInfo.FLAG_IS_DATA_ONLY;

				boolean isDisallowed = (appEntry.getApplicationInfo().flags & disallowedflags) != 0;

				//do not add disallowed apps
				if (!isDisallowed)
				{
					//only add installed applications that can be launched
					if ((appEntry.getApplicationInfo().flags & ApplicationInfo.FLAG_INSTALLED) == ApplicationInfo.FLAG_INSTALLED)
					{
						Intent intent = packageManager.getLaunchIntentForPackage(appEntry.getApplicationInfo().packageName);
						if(intent != null){
							// Labels are loaded here, off the main thread, before the sort reads
							// them.
							appEntry.loadLabel(context);
							appEntries.add(appEntry);
						}
					}
				}
			}

			Collections.sort(appEntries, ALPHA_COMPARATOR);

			return appEntries;
		}

		@Override
		protected void onPostExecute(List<AppEntry> applicationList)
		{

			// Runs on the main thread, where the adapter is given the sorted list and the progress
			// dialog is dismissed.
			listAdapter.setData(applicationList);
			listAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the album checkbox state each time the screen leaves the foreground, so
		// album_list_w matches the checkboxes even without Back.
		applyBucketValue();
	}

	/**
	 * Reads the album checkboxes back into checked and stores the ids of the checked ones, space
	 * separated, in album_list_w; e.g. albums with ids 12 and 40 checked give "12 40". Child i of
	 * albums_pref is taken as the checkbox for albums[i], the order AsyncPrepareList adds them in.
	 * When none is checked, album_list_w is left as it was.
	 */
	private void applyBucketValue()
	{
		try
		{
			if (albums != null)
			{
				boolean anyChecked = false;
				for (int i = 0; i < albums.length; i++)
				{
					CheckBoxPreference cbox = (CheckBoxPreference) albums_pref.getPreference(i);
					checked[i] = cbox.isChecked();

					anyChecked = anyChecked || checked[i];
				}

				if (anyChecked)
				{
					StringBuilder albums_val = new StringBuilder();
					for (int i = 0; i < albums.length; i++)
					{
						if (checked[i])
							albums_val.append(albums[i].getId()).append(" ");
					}
					String album_list = albums_val.toString().trim();
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putString("album_list_w", album_list);
					editor.commit();
				}
			}
		} catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Loads the device albums off the main thread and adds one checkbox per album to the album
	 * screen. Cancelling its progress dialog cancels the task and closes the whole activity.
	 */
	private class AsyncPrepareList extends AsyncTask<Void, Void, AlbumUtils.AlbumItem[]> implements DialogInterface.OnCancelListener
	{
		private ProgressDialog dlg;

		@Override
		protected void onPreExecute()
		{
			// Set on the main thread before the query starts, so a second showHideSelectbyPrefs
			// call sees it.
			processing = true;
			dlg = ProgressDialog.show(WidgetPreferences.this, null, "Loading...", true, true, this);
		}

		@Override
		protected AlbumUtils.AlbumItem[] doInBackground(Void... params)
		{
			return AlbumUtils.getAvailAlbums(getContentResolver());
		}

		@Override
		protected void onPostExecute(AlbumUtils.AlbumItem[] result)
		{
			try
			{
				dlg.dismiss();

				albums = result;
				final Context ctx = WidgetPreferences.this;

				// With no result only a notice is shown, no checkboxes are added and albums stays
				// null.
				if (albums == null)
				{
					new AlertDialog.Builder(ctx)
							.setTitle("Albums")
							.setMessage(R.string.no_albums_found)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int button) {
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
								}
							})
							.show();

					return;
				}

				checked = new boolean[albums.length];

				// Stored ids choose which boxes start checked: "12 40" checks only the albums with
				// ids 12 and 40.
				String album_list = prefs.getString("album_list_w", null);
				if (album_list != null)
				{
					String[] val_ids = album_list.split(" ");
					for (int i = 0; i < albums.length; i++)
					{
						for (String val : val_ids)
						{
							if (val.equals(albums[i].getId()))
							{
								checked[i] = true;
								break;
							}
						}
					}

				} else
					Arrays.fill(checked, true);

				CheckBoxPreference check;
				for (int i = 0; i < albums.length; i++)
				{
					check = new CheckBoxPreference(ctx);
					// The checkboxes are not persistent, so they write no keys; their state
					// reaches prefs only through applyBucketValue.
					check.setPersistent(false);
					check.setTitle(albums[i].getName());
					check.setChecked(checked[i]);
					albums_pref.addPreference(check);					
				}
			} catch (Exception ex)
			{
			}
			processing = false;

		}

		public void onCancel(DialogInterface dialog)
		{
			// After cancel(true), onPostExecute does not run, so no checkboxes are added before
			// the activity finishes.
			cancel(true);
			finish();
		}
	}
}
