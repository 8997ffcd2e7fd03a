/*
 * Hosts the app's settings screens and links each one to the background service. onCreate applies
 * the saved theme and first-run defaults, picks one of the XML pages from the intent data string,
 * and builds a matching controller from the inner page classes. The activity's lifecycle calls
 * (onStart, onPause, onDestroy) go to that controller. The service is bound in onStart and unbound
 * in onStop. Controllers turn preference changes into service calls only while the binding is
 * live, so a change made before the connection arrives is saved but not sent to the service.
 */
package ua.norlero.handyphone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Locale;

import ua.norlero.util.ALog;
import ua.norlero.util.Arrays;
import ua.norlero.util.EditTextExPreference;
import ua.norlero.util.IntEditTextExPreference;
import ua.norlero.util.IntListExPreference;
import ua.norlero.util.StatePreference;
import ua.norlero.util.TimePickerPreference;
import ua.norlero.util.Util;

/**
 * One instance shows exactly one page; a different page is opened by starting this activity again
 * with that page name as the intent data.
 */
public class HpPreferencesActivity extends PreferenceActivity implements ServiceConnection {
	/**
	 * Default shared preferences, fetched before anything else in onCreate because the theme and
	 * every controller read from it.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Set only by onServiceConnected, so it stays null between bindService and the connection
	 * callback, and after a disconnect.
	 */
	private HandyPhoneService mService = null;
	/**
	 * Result of bindService in onStart; onStop unbinds only when this is true.
	 */
	private boolean mIsBound = false;
	/**
	 * Controller for the loaded page; it stays null when the intent names no known page.
	 */
	private BasePrefs mPrefPage;

	
	/** Known preference pages: page name (intent data) and its XML resource */
	private PrefPageInfo[] mPrefPages = new PrefPageInfo[] {
		new PrefPageInfo("main", R.xml.pref_main),
		new PrefPageInfo("ascend", R.xml.pref_ascend), 
		new PrefPageInfo("volguard", R.xml.pref_volguard),
		new PrefPageInfo("power", R.xml.pref_power),
		new PrefPageInfo("reminder", R.xml.pref_reminder), 
		new PrefPageInfo("reminder_calls", R.xml.pref_reminder_calls), 
		new PrefPageInfo("reminder_sms", R.xml.pref_reminder_sms), 
		new PrefPageInfo("reminder_calendar", R.xml.pref_reminder_calendar), 
		new PrefPageInfo("reminder_led", R.xml.pref_reminder_led),
		new PrefPageInfo("daynight", R.xml.pref_daynight) 
	};

	
	protected void onCreate(Bundle savedInstanceState) {
		mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);		
		
		setThemeFromPrefs();
		
		super.onCreate(savedInstanceState);

		/* Set default values to preferences (first run) */
		SharedPreferences defaultValues =
			getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE);
		// The file and key are the ones PreferenceManager.setDefaultValues records after applying
		// defaults. So this branch runs until defaults have been written once; later starts run
		// the preferences updater instead.
		boolean hasSetDefaultValues = defaultValues.getBoolean("_has_set_default_values", false);		
		
		if (!hasSetDefaultValues) {
			for (int i=0; i<mPrefPages.length; i++)
				PreferenceManager.setDefaultValues(this, mPrefPages[i].resourceId, true);
			
			// Set application version to preferences
			PreferencesUpdater.saveAppVersion(this);
		} else
			PreferencesUpdater.update(this);
		
		// Load concrete preference page resource.
		String intData = getIntent().getDataString();
		// No intent data means the main page.
		if (intData == null) intData = "main";
		int prefResource = 0;
			
		// Search the requested page in known pages list
		for (int i=0; i<mPrefPages.length; i++) {
			// The first page whose name equals the data string is loaded; with no match
			// prefResource stays 0 and no XML is added.
			if (intData.equals(mPrefPages[i].name)) {
				prefResource = mPrefPages[i].resourceId;
				addPreferencesFromResource(prefResource);
				break;
			}
		}
		
		// Create preferences page controller
		switch (prefResource) {
		// Controllers are created only after addPreferencesFromResource, because their
		// constructors look up preferences in the loaded hierarchy. All five reminder XML pages
		// share one controller class, which tolerates the preferences missing from each page.
		case R.xml.pref_main: 
			mPrefPage = new MainPrefs();
			break;
		case R.xml.pref_ascend: 
			mPrefPage = new AscendingRingPrefs();
			break;
		case R.xml.pref_volguard: 
			mPrefPage = new VolGuardPrefs();
			break;
		case R.xml.pref_power:
			mPrefPage = new PowerEventsPrefs();
			break;
		case R.xml.pref_reminder:
		case R.xml.pref_reminder_calls:
		case R.xml.pref_reminder_sms:
		case R.xml.pref_reminder_calendar:
		case R.xml.pref_reminder_led:
			mPrefPage = new ReminderPrefs();
			break;
		case R.xml.pref_daynight:
			mPrefPage = new DayNightPrefs();
			break;
		}
		
		// autostart service if necessary
		if (mPrefs.getBoolean("pref_general_enablesvc", false))
			startService(new Intent(this, HandyPhoneService.class));
	}
	

	protected void onDestroy() {
		super.onDestroy();

		mPrefPage.onActivityDestroy();
	}
	
	
	@SuppressWarnings("deprecation")
	private void setThemeFromPrefs() {
		// A non-empty value is treated as a style resource name and resolved at run time. An id of
		// 0 means no such style, and the default theme is kept. This runs before super.onCreate,
		// because Android requires the theme to be set before the content is built.
		String theme = mPrefs.getString("pref_appearance_theme", "");
		if (theme != "") {
			int id = getResources().getIdentifier(theme, "style", getPackageName());
			if (id != 0) {
				setTheme(id);
			}
		}
	}
	
	
	protected void onStart() {
		super.onStart();
		
		// BIND_AUTO_CREATE creates the service for the binding if it is not running. The
		// connection arrives later through onServiceConnected, which is why controllers check
		// mService before using it.
		mIsBound = bindService(new Intent(this, HandyPhoneService.class), this, BIND_AUTO_CREATE);
		// Runs on every onStart, so controls are refreshed each time the page comes back into
		// view, for example after returning from a sub-page.
		mPrefPage.updateControls();
	}

	
	protected void onStop() {
		// The binding made in onStart is undone even if its connection has not arrived yet.
		if (mIsBound)
			unbindService(this);
		
		super.onStop();
	}	

	
	protected void onPause() {
		super.onPause();
		// Lets the controller stop work that should not outlive the visible screen; the
		// ascending-ring page stops its test playback here.
		mPrefPage.onActivityPause();
	}
	

	/*********************************** Service Connection ***********************************/ 
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast assumes a same-process binding, where the service hands back its LocalBinder.
		mService = ((HandyPhoneService.LocalBinder)service).getService();
	}

	public void onServiceDisconnected(ComponentName className) {
		mService = null;
	}
	
	
	/************************************* Options Menu ***************************************/
	/**
	 * Standard options menu creation callback.
	 */
	public boolean  onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@TargetApi(14)
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		
		switch (item.getItemId()) {
		case R.id.menu_about:
			// Start About Activity
			Intent intent = new Intent(this, AboutActivity.class);
			// Launched with request code 0; returning true marks the item as handled, while every
			// other item goes to the default handler.
			startActivityForResult(intent, 0);
			res = true;
			break;			
		default:
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
	
	
	private String getRingtoneTitle(String strRingtone) {
		// An empty URI string is the silent choice and is shown with the silent label. A
		// default-sound URI gets the default label. Any other URI is looked up among the
		// notification sounds. When the lookup fails (position -1), the raw URI string itself is
		// returned as the title.
		if (strRingtone.equals("")) {
			strRingtone = getString(R.string.text_sound_silent);
		} else if (RingtoneManager.isDefault(Uri.parse(strRingtone))) {
			strRingtone = getString(R.string.text_sound_default);
		} else {
			RingtoneManager ringMgr = new RingtoneManager(this);
			ringMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
			int n = ringMgr.getRingtonePosition(Uri.parse(strRingtone));
			if (n != -1) {
				Ringtone rt = ringMgr.getRingtone(n);
				strRingtone = rt.getTitle(this);
			}
		}
		
		return strRingtone;
	}	
	

	private void setRingtoneSummary(Preference control, String ringtone) {
		// The summary is built by putting the title into the text_selected format string.
		control.setSummary(
			String.format(getString(R.string.text_selected), getRingtoneTitle(ringtone)));
	}
	
	
	/** Returns ring volumes list 1..Maximum */
	private String[] getRingLevels() {
		// One entry per level from 1 to the ring stream's maximum. For example, a maximum of 7
		// gives "1" through "7".
		int maxLevel = ((AudioManager)getSystemService(Context.AUDIO_SERVICE))
			.getStreamMaxVolume(AudioManager.STREAM_RING);
		String[] levels = new String[maxLevel];
		
		for (int i=0; i<levels.length; i++)
			levels[i] = String.valueOf(i+1);
		return levels;
	}


	/** Set ring volumes list for ListPreference control and 
	  * sets default value. If addDefault == true, add the 
	  * first "default volume" item with value -1
	  */
	private void setRingLevelsList(ListPreference list, int defaultIndex, boolean addDefault) {
		String[] entries = getRingLevels();
		
		// Add first "default volume" item
		if (addDefault) {
			// Shifts the levels one slot right to make room for the default item at index 0.
			String[] new_entries = new String[entries.length + 1];
			System.arraycopy(entries, 0, new_entries, 1, entries.length);
			entries = new_entries;
			entries[0] = getString(R.string.text_volume_default);
		}
		
		String[] values = Arrays.copyOf(entries, entries.length);
		// The default item stores -1, and the other values stay the numeric level strings.
		if (addDefault) values[0] = "-1";
		
		// Set max value
		entries[entries.length-1] = getString(R.string.text_volume_max);
		
		list.setEntries(entries);
		list.setEntryValues(values);
		// An index past the end is clamped to the last value, the maximum level. For example, 99
		// with maximum 7 and no default item gives "7". With the default item, index 1 gives "1"
		// and index 2 gives "2".
		defaultIndex = (defaultIndex > values.length-1) ? values.length-1 : defaultIndex;
		list.setDefaultValue(values[defaultIndex]);		
	}
	
	
	private void setDefaultNotificationSound(String prefName) {
		// Writes the system default notification URI only when the key is absent. A stored choice,
		// including silent (an empty string), is never overwritten.
		if (!mPrefs.contains(prefName))
			mPrefs.edit().putString(prefName, Settings.System.DEFAULT_NOTIFICATION_URI.toString()).commit();
	}
	
	
	/** Add the value string into index position into array. Returns new array */
	private CharSequence[] arrayInsertValue(CharSequence[] array, CharSequence value, int index) {
		// A null array is treated as empty, so the result then holds only the value.
		int len = array == null ? 0 : array.length;
		CharSequence[] newArray = new CharSequence[len + 1];
		
		int i, n;
		// n trails i by one after the insert point. For example, inserting v at 0 into [a, b]
		// gives [v, a, b]: at i=0 n drops to -1 and comes back to 0, then a and b are copied.
		for (i=0, n=0; i<newArray.length; i++, n++) {
			if (i == index) {
				newArray[i] = value;
				n--;
			} else
				newArray[i] = array[n];
		}

		return newArray;
	}
	
	
	
	//******************************* Preferences Pages Controllers *******************************
	
	/** Base Preferences Page Controller. Implements OnPreferenceChangeListener interface.
	  * Subclasses must override and reassign some methods of this interface to handle events.  
	  */
	public class BasePrefs implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

		/**
		 * The default accepts every change so the new value is stored.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return true;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The default returns false, so the click is not marked as handled.
			return false;
		}		
		
		public void updateControls() {
		}

		public void onActivityDestroy() {
		}
		
		public void onActivityPause() {
		}
		
		/** Initializes Ringtone preference: sets default value, and ringtone title.
		  * Returns RingtonePreference control if one was found, null otherwize.
		  */
		protected RingtonePreference initRingtonePreference(String prefName) {
			// Returns null when the key is not on the loaded page; the reminder controller depends
			// on that. The default sound is written before the summary is read, so a fresh key
			// shows the default sound's title rather than the silent label.
			RingtonePreference pref = (RingtonePreference)findPreference(prefName);
			if (pref != null) {
				pref.setOnPreferenceChangeListener(this);
				
				// Set default notification sound if it not set in prefs
				setDefaultNotificationSound(prefName);				
				setRingtoneSummary(pref, mPrefs.getString(prefName, ""));
			}
			return pref;
		}
	}	

	
	/** Main Preferences Page Controller */
	public class MainPrefs extends BasePrefs {
		private StatePreference mAscendButton; 
		private StatePreference mVolGuardButton; 
		private StatePreference mPowerButton;
		private StatePreference mReminderButton;
		private StatePreference mDayNightButton;
		private CheckBoxPreference mIsForeground; 
	
		public MainPrefs() {
			// Main page controller; it listens to the service switch, the priority checkbox and
			// the theme list. The five state buttons are kept only for refreshing.
			CheckBoxPreference ckService = (CheckBoxPreference)findPreference("pref_general_enablesvc"); 
			ckService.setOnPreferenceChangeListener(this);
			
			mAscendButton = (StatePreference)findPreference("pref_ascend");
			mVolGuardButton = (StatePreference)findPreference("pref_volguard");
			mPowerButton = (StatePreference)findPreference("pref_power");
			mReminderButton = (StatePreference)findPreference("pref_reminder");
			mDayNightButton = (StatePreference)findPreference("pref_daynight");
			mIsForeground = (CheckBoxPreference)findPreference("pref_options_priority");
			mIsForeground.setOnPreferenceChangeListener(this);
			
			// Restart the activity when Theme changed
			ListPreference lvTheme = (ListPreference)findPreference("pref_appearance_theme");
			lvTheme.setOnPreferenceChangeListener(this);
		}
		
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String action = preference.getKey();
			
			// Turning the switch on starts the service. Turning it off stops it through the bound
			// instance, so nothing is stopped while the connection is missing.
			if (action.equals("pref_general_enablesvc")) {
				// Enable service button changed
				if ((Boolean)newValue)
					startService(new Intent(HpPreferencesActivity.this, HandyPhoneService.class));
				else if (mService != null)
					mService.stopService();
			} else if (action.equals("pref_options_priority")) {
				// Service priority changed
				if (mService != null)
					mService.setPriority((Boolean)newValue);
			} else if (action.equals("pref_appearance_theme")) {
				// theme changed. restart the activity
				finish();
				// The page reopens as a new activity, whose onCreate runs setThemeFromPrefs again.
				startActivity(new Intent(HpPreferencesActivity.this, HpPreferencesActivity.class));
			}
			
			return true;
		}

		public void updateControls() {
			super.updateControls();
			
			// important update controls on every preference case
			mAscendButton.updateControl();
			// Each of the five feature buttons is refreshed whenever the main page starts.
			mVolGuardButton.updateControl();
			mPowerButton.updateControl();
			mReminderButton.updateControl();
			mDayNightButton.updateControl();
		}

	}

	
	/** Ascending ring preferences page */
	public class AscendingRingPrefs extends BasePrefs {
		private CheckBoxPreference mckEnabled;
		private ListPreference mlVolumeFrom; 
		private ListPreference mlVolumeTo;
		private Preference mbTestStart;
		private Preference mbTestStop;
		private MediaPlayer mPlayer;
		
		public AscendingRingPrefs() {
			// Ascending-ring page. It keeps the start volume at or below the end volume, and it
			// plays the default ringtone on the ring stream as a test.
			mckEnabled = (CheckBoxPreference)findPreference("pref_ascend_enabled"); 
			mckEnabled.setOnPreferenceChangeListener(this);

			mlVolumeFrom = (ListPreference)findPreference("pref_ascend_vol_from");
			// The start volume gets a leading default item (-1) and defaults to level 1. The end
			// volume has no default item, and its index 99 is clamped to the maximum level.
			setRingLevelsList(mlVolumeFrom, 1, true);
			mlVolumeFrom.setOnPreferenceChangeListener(this);
			
			mlVolumeTo = (ListPreference)findPreference("pref_ascend_vol_to");
			setRingLevelsList(mlVolumeTo, 99, false);		
			mlVolumeTo.setOnPreferenceChangeListener(this);
			
			mbTestStart = findPreference("pref_ascend_test_start");
			mbTestStart.setOnPreferenceClickListener(this);

			mbTestStop = findPreference("pref_ascend_test_stop");
			mbTestStop.setOnPreferenceClickListener(this);
			mbTestStop.setEnabled(false);
			
			// Configure StepTime IntListPreference to allow direct input
			IntListExPreference pref = (IntListExPreference)findPreference("pref_ascend_step_time");
			pref.setDirectInput(true);
			pref.setValueFormat(R.string.pref_ascend_step_time_custfmt);
			pref.setDirectInputMessage(R.string.pref_ascend_step_time_directmsg);
			// Besides the listed choices, a number from 1 to 60 can be typed in.
			pref.setMinMaxValues(1, 60);
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().equals("pref_ascend_enabled")) {
				// Enable checkbox processing and service control
				if (mService != null) {
					// Only when the service is connected; otherwise the value is stored but
					// neither the test nor the feature is touched.
					boolean enabled = (Boolean)newValue;
					
					if (!enabled) // stop testing before
						stopTest();					
					// The SVC_* id passed to serviceControl selects a feature in the service; each
					// page uses its own id.
					mService.serviceControl(HandyPhoneService.SVC_RING_ASCENDER, enabled);
				}
			} else if (preference.getKey().equals("pref_ascend_vol_from")) {
				// Adjust MaxVolume if MinVolume changed (min must be less than max)
				int val = Integer.valueOf((String)newValue);
				// Raising the start above the end drags the end up to match. For example, start 5
				// with end 3 sets end to 5 and shows a toast. The default item (-1) never exceeds
				// a level, so choosing it never adjusts the end.
				if (val > Integer.valueOf(mlVolumeTo.getValue())) {
					mlVolumeTo.setValue((String)newValue);
					Toast.makeText(HpPreferencesActivity.this, 
						R.string.pref_ascend_vol_to_adjusted, Toast.LENGTH_SHORT).show();
				}
			} else if (preference.getKey().equals("pref_ascend_vol_to")) {
				// Adjust MinVolume if MaxVolume changed (max must be greater than min)
				int val = Integer.valueOf((String)newValue);
				// The mirror rule: lowering the end below the start pulls the start down to the
				// new end.
				if (val < Integer.valueOf(mlVolumeFrom.getValue())) {
					mlVolumeFrom.setValue((String)newValue);
					Toast.makeText(HpPreferencesActivity.this, 
						R.string.pref_ascend_vol_from_adjusted, Toast.LENGTH_SHORT).show();
				}
			}
			
			return true;
		}
	
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// "Test Start" and "Test Stop" button pressed
			if (preference.getKey().equals("pref_ascend_test_start"))
				startTest();
			else if (preference.getKey().equals("pref_ascend_test_stop"))
				stopTest();
			
			// Clicks on this page's two test buttons are always reported as handled.
			return true;
		}
		
		private void startTest() {
			// A null player means no playback could be set up, and the buttons stay unchanged.
			mPlayer = Util.getMediaPlayer(HpPreferencesActivity.this, 
				Settings.System.DEFAULT_RINGTONE_URI.toString(),
				AudioManager.STREAM_RING);
			if (mPlayer != null) {
				// The start broadcast goes out before playback begins. Looping keeps the sound
				// going until stopTest releases it.
				sendBroadcast(new Intent("ua.norlero.handyphone.RINGASCENDER_TEST_START"));				
				mPlayer.setLooping(true);
				mPlayer.start();
				
				// Exactly one of the two test buttons is enabled at a time.
				mbTestStart.setEnabled(false);
				mbTestStop.setEnabled(true);
			}
		}
		
		private void stopTest() {
			// Does nothing when no test is playing, so it can be called from pause or disable at
			// any time.
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
				sendBroadcast(new Intent("ua.norlero.handyphone.RINGASCENDER_TEST_STOP"));
				
				mbTestStart.setEnabled(true);
				mbTestStop.setEnabled(false);
			}
		}
		

		@Override
		public void onActivityPause() {
			super.onActivityPause();
			// Leaving the screen always ends a running test.
			stopTest();
		}
	}	
	
	
	/** Volume guard preferences page */
	public class VolGuardPrefs extends BasePrefs {
		private CheckBoxPreference mckEnabled; 
		
		public VolGuardPrefs() {
			// Volume guard page; its only job is to pass the enabled switch to the service.
			mckEnabled = (CheckBoxPreference)findPreference("pref_volguard_enabled"); 
			mckEnabled.setOnPreferenceChangeListener(this);
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The value is always saved; the service is told only if it is connected.
			if (preference.getKey().equals("pref_volguard_enabled") && mService != null) 
				mService.serviceControl(HandyPhoneService.SVC_VOLUME_GUARD, (Boolean)newValue);
			return true;
		}				
	}
	
	
	/** Power events preferences page */
	public class PowerEventsPrefs extends BasePrefs {
		private CheckBoxPreference mckEnabled;
		private RingtonePreference mbtRingtone;
		private ListPreference mlVolume;
		private IntListExPreference mlInterval;

		public PowerEventsPrefs() {
			// Power events page controller. It handles the enable switch, the notification sound
			// summary, and the volume list, which defaults to level 2 after a leading default
			// item.
			mckEnabled = (CheckBoxPreference)findPreference("pref_power_enabled"); 
			mckEnabled.setOnPreferenceChangeListener(this);
			
			mbtRingtone = initRingtonePreference("pref_power_notify_sound");

			mlVolume = (ListPreference)findPreference("pref_power_notify_volume");
			setRingLevelsList(mlVolume, 2, true);

			mlInterval = (IntListExPreference)findPreference("pref_power_battery_interval");
			// In debuggable builds, a 15-second choice is put at the top of the battery interval
			// list.
			if (Util.isDebuggable(getApplicationContext())) {
				mlInterval.setEntries(arrayInsertValue(mlInterval.getEntries(), "15 SEC (DEBUG)", 0));
				mlInterval.setEntryValues(arrayInsertValue(mlInterval.getEntryValues(), "15", 0));
			}
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// When the service is connected, the enable key goes to the service and the sound
			// branch is skipped. The sound key gets its summary refreshed from the new URI string.
			if (preference.getKey().equals("pref_power_enabled") && mService != null)
				mService.serviceControl(HandyPhoneService.SVC_POWER_EVENTS, (Boolean)newValue);
			else if (preference.getKey().equals("pref_power_notify_sound"))
				setRingtoneSummary(mbtRingtone, (String)newValue);			
			
			return true;
		}
	}
	
	
	/** Day/Night preferences page */
	public class DayNightPrefs extends BasePrefs {
		private CheckBoxPreference mckEnabled;
		private TimePickerPreference mtpNightTime;
		private TimePickerPreference mtpDayTime;
		
		public DayNightPrefs() {
			// Day/night page. It keeps the night and day switch times from being equal.
			mckEnabled = (CheckBoxPreference)findPreference("pref_daynight_enabled"); 
			mckEnabled.setOnPreferenceChangeListener(this);

			mtpNightTime = (TimePickerPreference)findPreference("pref_daynight_night_time");
			mtpNightTime.setOnPreferenceChangeListener(this);
			
			mtpDayTime = (TimePickerPreference)findPreference("pref_daynight_day_time");
			mtpDayTime.setOnPreferenceChangeListener(this);
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().equals("pref_daynight_enabled")) { 
				// Enable checkbox processing and service control
				if (mService != null)  
					mService.serviceControl(HandyPhoneService.SVC_DAYNIGHT_MGR, (Boolean)newValue);
			} else if (preference.getKey().equals("pref_daynight_night_time")) {
				// Check night and day values are equal. If so, set day value adjusts to +1 minute
				int val = ((Integer)newValue).intValue();
				if (mtpDayTime.getValue() == val) {
					mtpDayTime.setValue(val + 60000);
					Toast.makeText(HpPreferencesActivity.this, 
						R.string.pref_daynight_day_time_adjusted, Toast.LENGTH_SHORT).show();
				}
			} else if (preference.getKey().equals("pref_daynight_day_time")) {
				// Check day and night values are equal. If so, set night value adjusts to -1 minute
				int val = ((Integer)newValue).intValue();
				// Choosing a day time equal to the night time moves the night time one minute
				// earlier.
				if (mtpNightTime.getValue() == val) {
					mtpNightTime.setValue(val - 60000);
					Toast.makeText(HpPreferencesActivity.this, 
						R.string.pref_daynight_night_time_adjusted, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
	}	

	
	/** Reminder preferences page */
	public class ReminderPrefs extends BasePrefs implements EditTextExPreference.OnDisplayValue {
		private StatePreference mbtCalls;
		private StatePreference mbtSms;
		private StatePreference mbtCalendar;
		private StatePreference mbtLed;
		private RingtonePreference mbtRingtone;
		private RingtonePreference mbtRingtoneCalls;
		private RingtonePreference mbtRingtoneSms;
		private RingtonePreference mbtRingtoneCalendar;
		private IntEditTextExPreference mbtLedOn;
		private IntEditTextExPreference mbtLedOff;
		private Preference mbtLedTest;
		private IntListExPreference mlInterval;
		private String mKeyLedColor;
		private String mKeyLedOnTime;
		private String mKeyLedOffTime;

		public ReminderPrefs() {
			// Enable checkbox pref can be in other pages. Don't break in this case.
			CheckBoxPreference chBox = (CheckBoxPreference)findPreference("pref_reminder_enabled");
			if (chBox != null)
				chBox.setOnPreferenceChangeListener(this);
			
			mbtCalls = (StatePreference)findPreference("pref_reminder_calls");
			mbtSms = (StatePreference)findPreference("pref_reminder_sms");
			mbtCalendar = (StatePreference)findPreference("pref_reminder_calendar");
			mbtLed = (StatePreference)findPreference("pref_reminder_led");

			// initRingtonePreference returns null for sound keys not on this page; these nulls
			// then decide which LED keys are used.
			mbtRingtone = initRingtonePreference("pref_reminder_sound");
			mbtRingtoneCalls = initRingtonePreference("pref_reminder_calls_sound");
			mbtRingtoneSms = initRingtonePreference("pref_reminder_sms_sound");
			mbtRingtoneCalendar = initRingtonePreference("pref_reminder_calendar_sound");
			
			// Setup LED ontime/offtime format and set actual formatters for edit controls
			mKeyLedColor = "pref_reminder_led_color";
			mKeyLedOnTime = "pref_reminder_led_ontime";
			mKeyLedOffTime = "pref_reminder_led_offtime";
			String prefName = null;
			// The first sound preference found, in the order calls, SMS, calendar, names the page.
			// Its LED settings then use per-type keys; for example, the SMS page uses
			// "pref_reminder_sms_led_ontime". Locale.US keeps the key text independent of the
			// device locale. Otherwise the general LED keys are kept.
			if (mbtRingtoneCalls != null) prefName = "calls";
			else if (mbtRingtoneSms != null) prefName = "sms";
			else if (mbtRingtoneCalendar != null) prefName = "calendar";
			
			if (prefName != null) {
				mKeyLedColor = String.format(Locale.US, "pref_reminder_%s_led_color", prefName);
				mKeyLedOnTime = String.format(Locale.US, "pref_reminder_%s_led_ontime", prefName);
				mKeyLedOffTime = String.format(Locale.US, "pref_reminder_%s_led_offtime", prefName);
			}

			mbtLedOn = (IntEditTextExPreference)findPreference(mKeyLedOnTime);
			mbtLedOff = (IntEditTextExPreference)findPreference(mKeyLedOffTime);
			// The on-time and off-time fields are expected on the same page, so only the on-time
			// one is checked.
			if (mbtLedOn != null) {
				mbtLedOn.setOnFormatTextHandler(this);
				mbtLedOff.setOnFormatTextHandler(this);
			}
			
			// Setup LED Test Button onclick handler
			mbtLedTest = findPreference("pref_reminder_led_test");			
			if (mbtLedTest != null)
				mbtLedTest.setOnPreferenceClickListener(this);
			
			// Configure Interval IntList preference to allow direct input
			mlInterval = (IntListExPreference)findPreference("pref_reminder_interval");
			
			if (mlInterval != null) {
				mlInterval.setDirectInput(true);
				mlInterval.setValueFormat(R.string.pref_reminder_interval_custfmt);
				mlInterval.setDirectInputMessage(R.string.pref_reminder_interval_directmsg);
				// Direct input allows any positive interval.
				mlInterval.setMinMaxValues(1, Integer.MAX_VALUE);
				// Debuggable builds get an extra 5-second choice at the top of the list.
				if (Util.isDebuggable(getApplicationContext())) {
					mlInterval.setEntries(arrayInsertValue(mlInterval.getEntries(), "5 SEC (DEBUG)", 0));
					mlInterval.setEntryValues(arrayInsertValue(mlInterval.getEntryValues(), "5", 0));
				}
			}
			
			// If android is less than Ice Cream (API14), disable Calendar preference	
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && mbtCalendar != null) {
				// Below API 14 the calendar reminder is switched off, disabled, and removed from
				// its dependency so the parent preference cannot re-enable it. Its summary
				// explains the requirement.
				mbtCalendar.setValue(false);
				mbtCalendar.setEnabled(false);
				mbtCalendar.setDependency(null);
				mbtCalendar.setSummary(R.string.text_supported_in_A4);
			}
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Each sound key refreshes the summary of its own control. Those controls exist
			// whenever their key is on the loaded page.
			if (preference.getKey().equals("pref_reminder_enabled")) {
				// Enable checkbox processing and service control
				if (mService != null) 					
					mService.serviceControl(HandyPhoneService.SVC_REMINDER, (Boolean)newValue);
			} else if (preference.getKey().equals("pref_reminder_sound"))
				setRingtoneSummary(mbtRingtone, (String)newValue);
			else if (preference.getKey().equals("pref_reminder_calls_sound"))
				setRingtoneSummary(mbtRingtoneCalls, (String)newValue);
			else if (preference.getKey().equals("pref_reminder_sms_sound"))
				setRingtoneSummary(mbtRingtoneSms, (String)newValue);
			else if (preference.getKey().equals("pref_reminder_calendar_sound"))
				setRingtoneSummary(mbtRingtoneCalendar, (String)newValue);
				
			return true;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getKey().equals("pref_reminder_led_test")) {
				// Test-button on color led preferences click
				ALog.d(String.format("Test LED notification %s.", mKeyLedColor));
				
				// Defaults apply when a key was never stored: color -1, 500 ms on and 1000 ms off.
				showLedNotification(
					mPrefs.getInt(mKeyLedColor, -1), 
					mPrefs.getInt(mKeyLedOnTime, 500), 
					mPrefs.getInt(mKeyLedOffTime, 1000));
			}
			return true;
		}
		
		public void updateControls() {
			super.updateControls();
			
			// important update controls on every preference case
			if (mbtCalls != null) {
				// The calls button stands for the group; the SMS and calendar buttons are expected
				// on the same page.
				mbtCalls.updateControl();
				mbtSms.updateControl();
				mbtCalendar.updateControl();
			}
			
			if (mbtLed != null)
				mbtLed.updateControl();
		}
		
		
		/** Formats LED on/off times as seconds; other values as plain text */
		@SuppressLint("DefaultLocale")
		public CharSequence onDisplayValue(Preference preference, Object value) {
			// Used as the display formatter for the LED time fields. Milliseconds are shown as
			// seconds with one decimal; for example, 1500 becomes "1.5" followed by the short
			// seconds label. The default locale sets the decimal separator.
			if (preference == mbtLedOn || preference == mbtLedOff) {
				// LED ontime/offtime preferences
				float val = ((Integer)value).intValue();
				return String.format("%.1f %s", val / 1000.0F, getString(R.string.short_seconds));
			}
			
			// Any other preference shows its value's plain string form.
			return value.toString();
		}
		
		/** Shows a test notification with the given LED settings */
		private void showLedNotification(int color, int ontime, int offtime) {
			Context context = HpPreferencesActivity.this;
			
			// Forcing the alpha byte to 0xFF makes the LED color opaque; for example, 0x00FF00
			// becomes 0xFF00FF00. Tapping the notification sends the TEST_LED broadcast, and
			// auto-cancel removes the notification.
			NotificationCompat.Builder notify = new NotificationCompat.Builder(HpPreferencesActivity.this)
				.setSmallIcon(R.drawable.ic_notify_missedevent)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setLights(0xFF000000 | color, ontime, offtime)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(PendingIntent.getBroadcast(context, 0, 
					new Intent("ua.norlero.handyphone.TEST_LED"), 0))
				.setContentTitle(context.getString(R.string.pref_reminder_led_test))
				.setContentText(context.getString(R.string.reminder_led_test));
			
			NotificationManager notMgr = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is fixed, so repeated tests replace the previous test notification.
			notMgr.notify(AppGlob.ID_NOTIFY_TEST, notify.build());
		}
	}	
	
	
	/** PrefPageInfo saves xml preference resource name and its id. This information
	  * is used to load prefs page and to associate it with preferences page controller 
	  */
	private class PrefPageInfo {
		/**
		 * Compared with the intent data string in onCreate to pick the page.
		 */
		String name;
		/**
		 * Used both to load the XML and to choose the controller class.
		 */
		int resourceId;
		
		public PrefPageInfo(String name, int resourceId) {
			this.name = name;
			this.resourceId = resourceId;
		}
	}
}
