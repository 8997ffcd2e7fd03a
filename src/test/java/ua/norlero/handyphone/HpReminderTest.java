/*
 * Robolectric tests for the missed-event reminder. setUp enables it for calls, SMS and calendar
 * with a 60 second interval, a playable sound and LED lights, then starts the service. Events
 * arrive as broadcasts, and the tests read the reminder notification's text and lights, the
 * repeating alarm, and how many media players firing the alarm made. They also cover silence at
 * night, the duration limit, forced restarts and clearing the notification.
 */
package ua.norlero.handyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.norlero.handyphone.HandyPhoneStart.send;
import static ua.norlero.handyphone.HpRingAscenderTest.phoneState;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HpReminderTest {

	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/**
	 * Ringing followed by idle, with no offhook between them, counts as a missed call.
	 */
	private void missedCall() {
		send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		send(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
	}

	/**
	 * Fires whichever alarm is next and then calls HandyPhoneStart.idle; an alarm must be
	 * scheduled, because peekNextScheduledAlarm returns null when none is.
	 */
	private void fireAlarm() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		HandyPhoneStart.idle();
	}

	/**
	 * Null when no reminder notification is shown, which several tests assert.
	 */
	private Notification notification() {
		return shadowOf(notifications).getNotification(AppGlob.ID_NOTIFY_REMINDER);
	}

	/**
	 * Throws a NullPointerException when no notification is shown, so it is only called after an
	 * event.
	 */
	private String text() {
		return notification().extras.getString(Notification.EXTRA_TEXT);
	}

	@Before
	public void setUp() {
		HpPowerEventsTest.registerSound(players);
		// Only the SMS page gets a stored colour, 0x0000FF; calls keep their page default.
		prefs.edit().putBoolean(AppGlob.KEY_PREF_REMINDER_ENABLED, true)
			.putBoolean(AppGlob.KEY_PREF_REMINDER_CALLS_ENABLED, true).putBoolean(AppGlob.KEY_PREF_REMINDER_SMS_ENABLED, true)
			.putBoolean(AppGlob.KEY_PREF_REMINDER_CALENDAR_ENABLED, true).putInt(AppGlob.KEY_PREF_REMINDER_INTERVAL, 60)
			.putString(AppGlob.KEY_PREF_REMINDER_SOUND, HpPowerEventsTest.SOUND)
			.putBoolean(AppGlob.KEY_PREF_REMINDER_LED_ENABLED, true).putInt("pref_reminder_sms_led_color", 0x0000FF).commit();
		HandyPhoneStart.startService();
	}

	@Test
	public void missedEventsAreShownAndRemindedOfWithSound() {
		missedCall();
		assertEquals("Calls: 1", text());
		// The calls page's default colour
		assertEquals(0xFF00FF00, notification().ledARGB);
		// The alarm repeats every 60000 ms, from the interval of 60, and firing it once makes
		// exactly one player.
		assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());
		fireAlarm();
		assertEquals(1, players.size());

		// Each kind is counted on its own and the text lists every count; two calendar alerts with
		// different URIs count as two.
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		send(new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://com.android.calendar/calendar_alerts/1")));
		send(new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://com.android.calendar/calendar_alerts/2")));
		assertEquals("Calls: 1, SMS: 1, Calendar: 2", text());
	}

	@Test
	public void answeredCallsAndDisabledKindsAreNotCounted() {
		// Going offhook between ringing and idle means the call was answered, so it is not
		// counted; SMS is disabled before the SMS arrives, so there is neither a notification nor
		// an alarm.
		send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		send(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		prefs.edit().putBoolean(AppGlob.KEY_PREF_REMINDER_SMS_ENABLED, false).commit();
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertNull(notification());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void nightKeepsTheReminderSilent() {
		// With audible mode off the notification still appears, but firing the alarm makes no
		// player.
		prefs.edit().putInt(AppGlob.PREF_AUDIBLE_MODE, AppGlob.AUDIBLE_MODE_OFF).commit();
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		// The newest event's kind gives the lights
		assertEquals(0xFF0000FF, notification().ledARGB);
		fireAlarm();
		assertEquals(0, players.size());
	}

	@Test
	public void durationStopsTheRemindingAndForceStartsItAgain() {
		// With duration 5, an alarm fired after 4 minutes still reminds, but one fired after 5
		// stops: the text gains a suffix and the alarm is cancelled.
		prefs.edit().putInt(AppGlob.KEY_PREF_REMINDER_DURATION, 5).commit();
		missedCall();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		fireAlarm();
		assertEquals("Calls: 1", text());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		fireAlarm();
		assertEquals("Calls: 1 (reminding stopped)", text());
		assertNull(alarms.peekNextScheduledAlarm());

		// While events are still counted, the force intent restarts reminding, drops the suffix
		// and sets the 60 second alarm again.
		send(new Intent(HpReminder.INTENT_FORCE_REMINDER));
		assertEquals("Calls: 1", text());
		assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void clearingTheNotificationEndsTheReminding() throws Exception {
		missedCall();
		// Sending the delete intent stands for the user clearing the notification: the alarm is
		// cancelled and the counts are dropped.
		notification().deleteIntent.send();
		HandyPhoneStart.idle();
		assertNull(notification());
		assertNull(alarms.peekNextScheduledAlarm());
		// Nothing is pending any more
		send(new Intent(HpReminder.INTENT_FORCE_REMINDER));
		assertNull(notification());
	}
}
