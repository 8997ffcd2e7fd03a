/*
 * Counts unanswered calls, incoming SMS and calendar event reminders per kind, but only for kinds
 * whose enabled preference is on, and lists the counts in one notification. Tapping or removing
 * that notification sends the stop broadcast back here. Each counted event restarts a repeating
 * wakeup alarm. Each alarm plays the newest kind's sound, vibrates and wakes the screen as set,
 * and ends the reminding once the set duration has passed. One receiver takes the telephony, SMS,
 * calendar and app broadcasts, so start() must run before any of them arrives.
 */
package ua.norlero.handyphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import ua.norlero.util.ALog;
import ua.norlero.util.Util;

/**
 * Counts missed calls, received SMS and calendar reminders, shows them in one notification and
 * reminds of them with sound, vibration and screen wake at an interval until the notification is
 * tapped or cleared, or the reminding duration ends.
 */
public class HpReminder extends HpSubService {

	/**
	 * The alarm and stop actions come back to this receiver through getPendingIntent; the force
	 * action restarts reminding only while some count is above zero.
	 */
	public static final String INTENT_FORCE_REMINDER = "ua.norlero.handyphone.REMINDER_FORCE_REMINDER";
	public static final String INTENT_REMINDER_ALARM = "ua.norlero.handyphone.REMINDER_ALARM";
	public static final String INTENT_REMINDER_STOP = "ua.norlero.handyphone.REMINDER_STOP";
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	// Event kinds: their preference names and notification texts
	private static final int KIND_CALLS = 0;
	private static final int KIND_SMS = 1;
	private static final int KIND_CALENDAR = 2;
	/**
	 * Indexed by the KIND_ constants, like KIND_TEXTS and mCounts; its length sets how many
	 * counters exist, so a new kind needs entries in both arrays and a term in getPendingCount.
	 */
	private static final String[] KIND_NAMES = {"calls", "sms", "calendar"};
	private static final int[] KIND_TEXTS = {R.string.reminder_notify_calls,
		R.string.reminder_notify_sms, R.string.reminder_notify_calendar};

	private BroadcastReceiver mReceiver;
	/**
	 * Events counted since the last stop broadcast; only that broadcast zeroes them, so the
	 * duration ending keeps the counts shown.
	 */
	private int[] mCounts = new int[KIND_NAMES.length];
	/**
	 * Kind of the newest counted event; its per-kind sound and LED keys win over the common ones,
	 * and it starts as 0, the calls kind.
	 */
	private int mLastKind;
	private boolean mRinging;		// a call rings and is not answered yet
	/**
	 * Taken from elapsedRealtime, so changing the wall clock does not move the duration check.
	 */
	private long mRemindStartTime;

	@Override
	public void start() {
		super.start();

		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceive(context, intent);
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(SMS_RECEIVED);
		filter.addAction(INTENT_FORCE_REMINDER);
		filter.addAction(INTENT_REMINDER_ALARM);
		filter.addAction(INTENT_REMINDER_STOP);
		getService().registerReceiver(mReceiver, filter);

		// Calendar reminders carry the event's content uri
		IntentFilter calendarFilter = new IntentFilter(CalendarContract.ACTION_EVENT_REMINDER);
		// An intent carrying a content uri does not match a filter without data, so the calendar
		// action needs this second filter with the scheme.
		calendarFilter.addDataScheme("content");
		getService().registerReceiver(mReceiver, calendarFilter);

		ALog.d("Reminder started.");
	}

	@Override
	public void stop() {
		// The alarm and notification are removed before unregistering, as the alarm would
		// otherwise keep firing while no receiver handles it; start() must run again before
		// another stop().
		stopReminding();
		getNotificationMgr().cancel(AppGlob.ID_NOTIFY_REMINDER);
		getService().unregisterReceiver(mReceiver);
		mReceiver = null;
		ALog.d("Reminder stopped.");
	}

	public void onBroadcastReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ALog.d(action + " is received.");
		if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// A call that rang and went back to idle without being answered is missed
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && mRinging)
				onEvent(KIND_CALLS);
			// Only RINGING sets the flag; OFFHOOK clears it, so RINGING then IDLE counts one
			// missed call, while RINGING, OFFHOOK, IDLE counts none.
			mRinging = TelephonyManager.EXTRA_STATE_RINGING.equals(state);
		} else if (action.equals(SMS_RECEIVED)) {
			onEvent(KIND_SMS);
		} else if (action.equals(CalendarContract.ACTION_EVENT_REMINDER)) {
			onEvent(KIND_CALENDAR);
		} else if (action.equals(INTENT_REMINDER_ALARM)) {
			onReminderAlarm();
		} else if (action.equals(INTENT_FORCE_REMINDER)) {
			if (getPendingCount() > 0) {
				startReminding();
				showNotification(false);
			}
		} else if (action.equals(INTENT_REMINDER_STOP)) {
			// The notification is tapped or cleared
			stopReminding();
			// mLastKind is kept, so its LED and sound keys still apply until a new event arrives.
			mCounts = new int[KIND_NAMES.length];
			getNotificationMgr().cancel(AppGlob.ID_NOTIFY_REMINDER);
		}
	}

	private void onEvent(int kind) {
		// The key is built per kind, for example pref_reminder_sms_enabled; if it is absent or
		// false the event is dropped with no count, notification or alarm.
		if (!getPrefs().getBoolean(getKindKey(kind, "enabled"), false)) return;
		mCounts[kind]++;
		mLastKind = kind;
		showNotification(false);
		// Every event restarts the alarm and the duration clock, so the duration runs from the
		// newest event, not the first.
		startReminding();
	}

	private void onReminderAlarm() {
		remind();
		// The duration is in minutes; 0 reminds until the notification is cleared
		long duration = getPrefs().getInt(AppGlob.KEY_PREF_REMINDER_DURATION, 0) * 60000L;
		if (duration > 0 && SystemClock.elapsedRealtime() - mRemindStartTime >= duration) {
			stopReminding();
			// The counts stay, and the notification is rebuilt with the stopped wording; a force
			// broadcast can start reminding again.
			showNotification(true);
		}
	}

	private void startReminding() {
		// Seconds to ms, so the default 60 gives 60000. The first alarm fires one interval from
		// now, and an alarm set again with an equal PendingIntent replaces the earlier one.
		int interval = getPrefs().getInt(AppGlob.KEY_PREF_REMINDER_INTERVAL, 60) * 1000;
		mRemindStartTime = SystemClock.elapsedRealtime();
		getAlarmMgr().setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + interval, interval,
				getPendingIntent(INTENT_REMINDER_ALARM));
		ALog.d("Reminding started. Interval %d sec.", interval / 1000);
	}

	private void stopReminding() {
		getAlarmMgr().cancel(getPendingIntent(INTENT_REMINDER_ALARM));
		ALog.d("Reminding stopped.");
	}

	private void remind() {
		// Sounds play only by day and while no call is ringing or active
		if (getPrefs().getInt(AppGlob.PREF_AUDIBLE_MODE, AppGlob.AUDIBLE_MODE_ON) == AppGlob.AUDIBLE_MODE_ON
				&& getService().getPhoneStateHandler().getCurrentCallState() == TelephonyManager.CALL_STATE_IDLE) {
			// The newest kind's sound key is read first, with the common reminder sound as its
			// default.
			String uri = getPrefs().getString(getKindKey(mLastKind, "sound"),
					getPrefs().getString(AppGlob.KEY_PREF_REMINDER_SOUND, ""));
			Util.playNotifySound(getService(), uri);
		}
		if (getPrefs().getBoolean(AppGlob.KEY_PREF_REMINDER_VIBRATE, false))
			((Vibrator) getService().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
		if (getPrefs().getBoolean(AppGlob.KEY_PREF_REMINDER_WAKE_SCREEN, false))
			Util.wakeScreen(getService(), "HandyPhone");
	}

	private void showNotification(boolean stopped) {
		StringBuilder text = new StringBuilder();
		// Zero counts are skipped and the rest are joined with commas in kind order; counts {2, 0,
		// 1} give the calls text with 2, then the calendar text with 1.
		for (int i = 0; i < mCounts.length; i++) {
			if (mCounts[i] == 0) continue;
			if (text.length() > 0) text.append(", ");
			text.append(getService().getString(KIND_TEXTS[i], mCounts[i]));
		}
		String content = stopped
				? getService().getString(R.string.reminder_notify_stopped, text) : text.toString();

		// Tapping or clearing the notification ends the reminding
		PendingIntent stopIntent = getPendingIntent(INTENT_REMINDER_STOP);
		// The same stop PendingIntent serves tap and removal, so either one zeroes the counts and
		// cancels the alarm.
		NotificationCompat.Builder notify = new NotificationCompat.Builder(getService())
			.setSmallIcon(getPrefs().getBoolean(AppGlob.KEY_PREF_REMINDER_NOICON, false)
					? R.drawable.invisible_dot : R.drawable.ic_notify_missedevent)
			.setContentTitle(getService().getString(R.string.reminder_notify_title))
			.setContentText(content)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(stopIntent)
			.setDeleteIntent(stopIntent)
			.setAutoCancel(true);

		// The color gets full alpha ORed in, so the default 0xFFFFFF becomes 0xFFFFFFFF; on and
		// off times are in ms, 500 and 1000 by default.
		if (getPrefs().getBoolean(AppGlob.KEY_PREF_REMINDER_LED_ENABLED, false)) {
			// The newest event's kind gives the lights, else the common LED settings
			notify.setLights(0xFF000000 | getKindInt("led_color", AppGlob.KEY_PREF_REMINDER_LED_COLOR, 0xFFFFFF),
					getKindInt("led_ontime", AppGlob.KEY_PREF_REMINDER_LED_ONTIME, 500),
					getKindInt("led_offtime", AppGlob.KEY_PREF_REMINDER_LED_OFFTIME, 1000));
		}
		// One id for every update, so each call replaces the single reminder notification.
		getNotificationMgr().notify(AppGlob.ID_NOTIFY_REMINDER, notify.build());
	}

	private int getKindInt(String name, String commonKey, int defValue) {
		// Two-level lookup: the newest kind's key, else the common key, else defValue.
		return getPrefs().getInt(getKindKey(mLastKind, name), getPrefs().getInt(commonKey, defValue));
	}

	private String getKindKey(int kind, String name) {
		// Example: KIND_SMS with "sound" gives pref_reminder_sms_sound.
		return "pref_reminder_" + KIND_NAMES[kind] + "_" + name;
	}

	private int getPendingCount() {
		return mCounts[KIND_CALLS] + mCounts[KIND_SMS] + mCounts[KIND_CALENDAR];
	}

	private PendingIntent getPendingIntent(String intent) {
		// Request code 0 and the bare action make each call equal to the last for the same action,
		// which lets stopReminding cancel the alarm that startReminding set.
		return PendingIntent.getBroadcast(getService(), 0, new Intent(intent), 0);
	}
}
