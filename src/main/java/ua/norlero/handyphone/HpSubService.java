package ua.norlero.handyphone;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

/**
 * Base of the sub-services that HandyPhoneService creates with newInstance(), hands itself to with
 * setService() and then starts and stops.
 */
public abstract class HpSubService {

	/**
	 * Must be set by setService() before start(); every getter below returns null until start()
	 * runs.
	 */
	private HandyPhoneService mService;
	private SharedPreferences mPrefs;
	private AlarmManager mAlarmMgr;
	private AudioManager mAudioMgr;
	private NotificationManager mNotificationMgr;

	public void setService(HandyPhoneService service) {
		mService = service;
	}

	public HandyPhoneService getService() {
		return mService;
	}

	public SharedPreferences getPrefs() {
		return mPrefs;
	}

	public AlarmManager getAlarmMgr() {
		return mAlarmMgr;
	}

	public AudioManager getAudioMgr() {
		return mAudioMgr;
	}

	public NotificationManager getNotificationMgr() {
		return mNotificationMgr;
	}

	/**
	 * Subclasses call this first; it looks up what they use from the service.
	 */
	public void start() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
		mAlarmMgr = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		mAudioMgr = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
		mNotificationMgr = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Subclasses unregister what they registered in start().
	 */
	public abstract void stop();
}
