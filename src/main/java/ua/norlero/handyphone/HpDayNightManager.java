/*
 * Switches the phone between day and night settings at two daily times. On start it works out
 * which period the clock is in, applies that mode, and sets a daily repeating alarm for each time.
 * The alarms' broadcasts reach a receiver registered here and call the matching switch. Each
 * switch writes the audible flag and can set the ringer mode, telling HpVolumeGuard the change is
 * approved. Changes to either time reschedule its alarm. stop cancels both alarms, unregisters the
 * receiver and the listener, and leaves the phone in day mode.
 */
package ua.norlero.handyphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.Calendar;

import ua.norlero.util.ALog;

public class HpDayNightManager extends HpSubService implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Sentinel returned when no ringer mode is stored for a period.
	 */
	private static final int RINGER_MODE_NOT_SWITCH = -1;
	
	private static final String INTENT_DAY_MODE = "ua.norlero.handyphone.DAY_MODE";
	private static final String INTENT_NIGHT_MODE = "ua.norlero.handyphone.NIGHT_MODE";
	
	private BroadcastReceiver mReceiver; 
	
	@Override
	public void start() {
		super.start();

		// Registered on the service's context, so it must be unregistered in stop with the same
		// object.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceive(context, intent);
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_NIGHT_MODE);
		intentFilter.addAction(INTENT_DAY_MODE);

		getService().registerReceiver(mReceiver, intentFilter);

		getPrefs().registerOnSharedPreferenceChangeListener(this);
		
		boolean isDay = false;
		
		// Set current mode
		int dayTime = getPrefs().getInt(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME, 25200000);
		// Defaults are milliseconds from midnight: 25200000 is 7:00 for day and 82800000 is 23:00
		// for night.
		int nightTime = getPrefs().getInt(AppGlob.KEY_PREF_DAYNIGHT_NIGHT_TIME, 82800000);
		int currentTime = getMillisFromMidnight();
		// Outside both times the later event was the last one, between them the earlier one was
		if( currentTime > dayTime && currentTime > nightTime || currentTime < dayTime && currentTime < nightTime) {
			// Example with 7:00 and 23:00: at 3:00 (10800000) the time is below both, so isDay is
			// 25200000 > 82800000, false, and night mode applies; at 12:00 it lies between them,
			// so isDay is 7:00 < 23:00, true.
			isDay = dayTime > nightTime;
		}
		else {
			isDay = dayTime < nightTime;
		}
		
		if( isDay) switchDayMode();
		else switchNightMode();

		// Set alarms
		setSchedule(INTENT_DAY_MODE, dayTime);
		// Both alarms repeat daily from their next occurrence, whatever mode was just applied.
		setSchedule(INTENT_NIGHT_MODE, nightTime);
		
		ALog.d("DayNight Manager started.");
	}

	@Override
	public void stop() {

		// getPendingIntent rebuilds an equal intent (same action, request code 0), so these
		// cancels match the alarms set in setSchedule.
		getAlarmMgr().cancel(getPendingIntent(INTENT_DAY_MODE));
		getAlarmMgr().cancel(getPendingIntent(INTENT_NIGHT_MODE));

		getPrefs().unregisterOnSharedPreferenceChangeListener(this);

		getService().unregisterReceiver(mReceiver);
		mReceiver = null;
		
		// Leaves the phone in day mode: audible on, the day ringer mode applied if one is set, and
		// the forced reminder if enabled.
		switchDayMode();
		
		ALog.d("DayNight Manager stopped.");
	}

	public void onBroadcastReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ALog.d(action + " is received.");
		if( action.equals(INTENT_NIGHT_MODE)) {
			switchNightMode();
		}
		else if( action.equals(INTENT_DAY_MODE)) {
			switchDayMode();
		}
	}
	
	private void switchNightMode() {
		// Set audible mode off and switch ringer mode
		getPrefs().edit().putInt(AppGlob.PREF_AUDIBLE_MODE, AppGlob.AUDIBLE_MODE_OFF).commit();
		switchSoundProfile(AppGlob.KEY_PREF_DAYNIGHT_NIGHT_RINGERMODE);
		ALog.d("Switched to Night Mode.");
	}
	
	private void switchDayMode() {
		// Set audible mode on and switch ringer mode
		getPrefs().edit().putInt(AppGlob.PREF_AUDIBLE_MODE, AppGlob.AUDIBLE_MODE_ON).commit();
		switchSoundProfile(AppGlob.KEY_PREF_DAYNIGHT_DAY_RINGERMODE);
		// The forced reminder is sent only on day switches, including the one in stop.
		if( getPrefs().getBoolean(AppGlob.KEY_PREF_DAYNIGHT_FORCE_REMINDER, false)) {
			getService().sendBroadcast(new Intent("ua.norlero.handyphone.REMINDER_FORCE_REMINDER"));
		}
		ALog.d("Switched to Day Mode.");
	}
	
	private void switchSoundProfile(String prefKey) {
		int ringerMode = getPrefs().getInt(prefKey, RINGER_MODE_NOT_SWITCH);
		// With no ringer mode stored for this period, neither the ringer nor the guard is touched.
		if( ringerMode != RINGER_MODE_NOT_SWITCH) {
			getAudioMgr().setRingerMode(ringerMode);

			// Update Ringer Mode Guard
			Intent intent = new Intent("ua.norlero.handyphone.VOLGUARD_APPROVE_CHANGE");
			intent.putExtra("ua.norlero.handyphone.VOLGUARD_EXTRA_APPROVE_CHANGE_SCOPE"
					, HpVolumeGuard.SCOPE_RINGER_MODE);
			getService().sendBroadcast(intent);

			ALog.d("Ringer Mode is switched to %d.", ringerMode);
		}
	}

	private PendingIntent getPendingIntent(String intent) {
		// The two alarms differ only by action string, which is enough for PendingIntent to keep
		// them apart.
		return PendingIntent.getBroadcast(getService(), 0
    		, new Intent(intent), 0);
	}
	
	private void setSchedule(String event, int millisFromMidnight) {
		Calendar date = Calendar.getInstance();
		// Example: 25200000 ms is 25200 s, giving hour 7 and minute 0; any seconds part is
		// dropped.
		int seconds = millisFromMidnight / 1000;
		date.set(Calendar.HOUR_OF_DAY, seconds / 3600);
		date.set(Calendar.MINUTE, (seconds % 3600) / 60);
		date.set(Calendar.SECOND, 0);
		// A time already past today is moved to tomorrow, so setRepeating is not handed a past
		// first trigger.
		if( date.getTimeInMillis() < System.currentTimeMillis()) 
			date.add(Calendar.DAY_OF_MONTH, 1);
		getAlarmMgr().setRepeating(AlarmManager.RTC_WAKEUP
				, date.getTimeInMillis() 
				, AlarmManager.INTERVAL_DAY
				, getPendingIntent(event));
		// Logs only the last part of the action, such as DAY_MODE, with the time in 24-hour form.
		ALog.d(String.format("%1$s is (re)scheduled to %2$tk:%2$tM."
				, event.substring(event.lastIndexOf('.') + 1), date));
	}
	
	private int getMillisFromMidnight() {
		Calendar c = Calendar.getInstance();
		// Example: 14:30:15 gives (50400 + 1800 + 15) * 1000 = 52215000.
		return ((c.get(Calendar.HOUR_OF_DAY)*3600
				+ c.get(Calendar.MINUTE) * 60
				+ c.get(Calendar.SECOND)) * 1000);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		String msg = "Preference " + key + " is changed.";
		if( key.equals(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME)) {
			ALog.d(msg);
			// setRepeating with an equal PendingIntent replaces the earlier alarm; the current
			// mode is not reapplied, and a missing value reads as 0, midnight.
			setSchedule(INTENT_DAY_MODE, sharedPreferences.getInt(key, 0));
		}
		else if( key.equals(AppGlob.KEY_PREF_DAYNIGHT_NIGHT_TIME)) {
			ALog.d(msg);
			setSchedule(INTENT_NIGHT_MODE, sharedPreferences.getInt(key, 0));
		}
	}

}
