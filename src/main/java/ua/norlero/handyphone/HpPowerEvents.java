package ua.norlero.handyphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import ua.norlero.util.ALog;
import ua.norlero.util.Util;

/**
 * Watches plug, unplug and battery-full events and shows a notice, optionally waking the screen
 * and playing a sound, with a repeating reminder while the battery stays full.
 */
public class HpPowerEvents extends HpSubService 
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final String INTENT_BATTERY_REMINDER 
		= "ua.norlero.handyphone.POWER_BATTERY_REMINDER";
	
	private BroadcastReceiver mReceiver;	// Broadcast receiver for intents
	private int mLastBatteryStatus;			// Last get battery status

	/**
	 * Set up this sub-service
	 */
	@Override
	public void start() {
		super.start();

		// When service is start, battery reminder is always stop
		getAlarmMgr().cancel(getPendingIntent(INTENT_BATTERY_REMINDER));
		
		// Create the broadcast receiver for intents with overridden method
		// that called onBroadcastReceive
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceive(context, intent);
			}			
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(INTENT_BATTERY_REMINDER);
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current status at once and
		// primes mLastBatteryStatus.
		getService().registerReceiver(mReceiver, filter);

		// Register preference change listener
		getPrefs().registerOnSharedPreferenceChangeListener(this);

		ALog.d("Power Events started.");		
	}

	/**
	 * De-initialization for this monitor
	 */
	@Override
	public void stop() {
		// Cancel the alarm before unregistering the receiver that would handle it.
		stopBatteryReminder();
		getPrefs().unregisterOnSharedPreferenceChangeListener(this);
		getService().unregisterReceiver(mReceiver);
		mReceiver = null;
		ALog.d("Power Events stopped.");
	}
	
	/**
	 * Process incoming intents 
	 */
	public void onBroadcastReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(action.equals(Intent.ACTION_POWER_CONNECTED)) {			
			ALog.d("ACTION_POWER_CONNECTED received.");
			onPowerConnected();
		} else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			ALog.d("ACTION_POWER_DISCONNECTED received.");
			onPowerDisconnected();
		} else if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			onBatteryChanged(intent);
		} else if(action.equals(INTENT_BATTERY_REMINDER)) {
			onBatteryReminder();
		}
	}

	/**
	 * Process ACTION_BATTERY_CHANGED intent
	 */
	private void onBatteryChanged(Intent intent) {
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);

		// Only the transition into FULL starts the reminder and shows the notice; repeated FULL
		// broadcasts, which keep arriving while status is unchanged, are ignored by the next
		// check.
		if(status == BatteryManager.BATTERY_STATUS_FULL) {
			if(status != mLastBatteryStatus) {
				ALog.d("ACTION_BATTERY_CHANGED (BATTERY_STATUS_FULL) received.");
				startBatteryReminder();
				// Show a notification only for first detection.
				makePowerNotification(getService().getString(R.string.battery_full));
			}			
		}
		else if(mLastBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
			// Stop battery reminder (only is was started)
			stopBatteryReminder();
		}
		
		// Kept for every status so the next broadcast can detect entering or leaving FULL; starts
		// at 0, which never equals BATTERY_STATUS_FULL, so the first FULL after start counts as
		// new.
		mLastBatteryStatus = status;
	}
	
	/**
	 * Start battery reminder with period from user's preferences
	 */
	private void startBatteryReminder() {
		// Get reminder interval in msec
		int interval = getPrefs().getInt("pref_power_battery_interval", 0) * 1000;
		// If interval is NOT zero then start reminder 
		if(interval != 0) {
			// The preference is in seconds; 60 gives 60000 ms, first firing one interval from now
			// and then every interval. An interval of 0 sets no alarm.
			getAlarmMgr().setRepeating(AlarmManager.RTC_WAKEUP, 
					System.currentTimeMillis() + interval, interval,
					getPendingIntent(INTENT_BATTERY_REMINDER));
			ALog.d("Full battery reminder started. Interval %d sec.", interval / 1000);
		}
	}
	
	/**
	 * Stop battery reminder even it's already stopped
	 */
	private void stopBatteryReminder() {
		getAlarmMgr().cancel(getPendingIntent(INTENT_BATTERY_REMINDER));
		ALog.d("Full battery reminder stopped.");
	}

	/**
	 * Process the battery reminder
	 */
	private void onBatteryReminder() {
		ALog.d("POWER_BATTERY_REMINDER received.");
		makePowerNotification(getService().getString(R.string.battery_full));
	}
	
	/**
	 * Process ACTION_POWER_CONNECTED intent
	 */
	private void onPowerConnected() {
		// With pref_power_only_battery set, plug and unplug events stay silent; only full-battery
		// notices are shown.
		if(!getPrefs().getBoolean("pref_power_only_battery", false))
			makePowerNotification(getService().getString(R.string.power_connected));
	}
	
	/**
	 * Process ACTION_POWER_DISCONNECTED intent
	 */
	private void onPowerDisconnected() {
		if(!getPrefs().getBoolean("pref_power_only_battery", false))
			makePowerNotification(getService().getString(R.string.power_disconnected));		
	}
	
	/**
	 * Make a text notification and wake screen is it's needed
	 */
	private void makePowerNotification(String message) {
		Toast.makeText(getService(), message, Toast.LENGTH_LONG).show();
		wakeScreen();
		playNotifySound();
	}
	
	/**
	 * Wake screen is it's need by user's preferences
	 */
	private void wakeScreen() {
		if(getPrefs().getBoolean("pref_power_wake_screen", false))
			Util.wakeScreen(getService(), "HandyPhone");
	}
	
	/**
	 * Play a notify sound
	 */
	private void playNotifySound() {
		// Sound plays only when the silent-mode preference holds AUDIBLE_MODE_ON, its default, and
		// no call is ringing or active.
		if(getPrefs().getInt("pref_silent_mode", AppGlob.AUDIBLE_MODE_ON) == AppGlob.AUDIBLE_MODE_ON
				&& getService().getPhoneStateHandler().getCurrentCallState() == TelephonyManager.CALL_STATE_IDLE)
		{
			String uri = getPrefs().getString("pref_power_notify_sound", "");
			if(!"".equals(uri)) {
				// The notification stream is used for this sound
				AudioManager am = (AudioManager) 
						getService().getSystemService(Context.AUDIO_SERVICE);
				int saveLevel = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				
				// Set user defined volume 
				final int vol = getPrefs().getInt("pref_power_notify_volume", 2);
				// A volume of 0 or less leaves the stream level and VolumeGuard untouched.
				if(vol > 0) {
					// Disable VolumeGuard while the volume is changed
					getService().sendBroadcast(
							new Intent("ua.norlero.handyphone.VOLGUARD_DISABLE"));
					am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, vol, 0);
				}
				
				Util.playNotifySound(getService(), uri, new MediaPlayer.OnCompletionListener() {
					private int volLevel;
					{
						// -1 marks that the volume was not changed, so completion neither restores
						// it nor re-enables VolumeGuard; this keeps the disable and enable
						// broadcasts paired.
						volLevel = (vol <= 0) ? -1 : saveLevel;
					}
					public void onCompletion(MediaPlayer mp) {
						// The player is released before the volume is restored, on every
						// completion.
						mp.release();
						if(volLevel >= 0) {
							am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volLevel, 0);
							getService().sendBroadcast(
									new Intent("ua.norlero.handyphone.VOLGUARD_ENABLE"));
						}
					}					
				});			
			}
		}
	}
	
	/**
	 * Make a PendingIntent
	 * @param intent action's name
	 * @return PendingIntent
	 */
	private PendingIntent getPendingIntent(String intent) {
		// Request code 0, a plain action intent and no flags give the same PendingIntent each
		// time, so cancel() here matches the alarm set in startBatteryReminder.
		return PendingIntent.getBroadcast(getService(), 0, new Intent(intent), 0);
	}
	
	/**
	 * Process when user's preferences is changed 
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		String msg = "Preference " + key + " is changed.";
		if(key.equals("pref_power_battery_interval")) {
			ALog.d(msg);
			// Restart the reminder with the new interval
			if(mLastBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) 
			{
				stopBatteryReminder();
				startBatteryReminder();
			}
		}
	}
}
