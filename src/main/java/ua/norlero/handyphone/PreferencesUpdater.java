package ua.norlero.handyphone;

import android.content.Context;
import android.preference.PreferenceManager;

import ua.norlero.util.ALog;

/**
 * Keeps the settings across app updates: a newer installed version gets the defaults of every
 * settings page written for the keys that have no value yet.
 */
public class PreferencesUpdater {

	private static final String PREF_APP_VERSION = "pref_app_version";

	private static final int[] PREF_PAGES = {
		R.xml.pref_main, R.xml.pref_ascend, R.xml.pref_volguard, R.xml.pref_power,
		R.xml.pref_reminder, R.xml.pref_reminder_calls, R.xml.pref_reminder_sms,
		R.xml.pref_reminder_calendar, R.xml.pref_reminder_led, R.xml.pref_daynight
	};

	public static void update(Context context) {
		// No stored version reads as 0, so a first run writes the defaults.
		int saved = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_APP_VERSION, 0);
		int installed = getAppVersion(context);
		// A failed version lookup gives 0 for the installed version, and then nothing is written.
		if (saved < installed) {
			// Stored values are kept; only keys without a value get the page's default
			for (int i = 0; i < PREF_PAGES.length; i++)
				PreferenceManager.setDefaultValues(context, PREF_PAGES[i], true);
			// Saved after the defaults, so later starts with the same version skip them.
			saveAppVersion(context);
			ALog.d("Preferences are updated from version %d to %d.", saved, installed);
		}
	}

	public static void saveAppVersion(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putInt(PREF_APP_VERSION, getAppVersion(context)).commit();
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Any lookup failure counts as version 0.
			return 0;
		}
	}
}
