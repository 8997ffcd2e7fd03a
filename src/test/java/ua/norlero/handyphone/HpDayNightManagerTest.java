/*
 * Robolectric tests for switching between day and night modes. Each test stores day and night
 * times relative to the current clock, starts the service through HandyPhoneStart, and checks the
 * audible-mode preference, the ringer mode and the alarms set for the next switch. Times are
 * stored as milliseconds from midnight, so timeFromNow builds them from the wall clock, and the
 * alarm checks allow a minute of slack. Alarms are found by the action of the intent they carry,
 * and firing one is followed by HandyPhoneStart.idle before anything is asserted.
 */
package ua.norlero.handyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.norlero.handyphone.HandyPhoneStart.sent;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HpDayNightManagerTest {

	/**
	 * One day and one hour in milliseconds; an int is enough, since a day is 86,400,000, well
	 * below Integer.MAX_VALUE.
	 */
	private static final int DAY = 86400000;
	private static final int HOUR = 3600000;

	/**
	 * JUnit makes a new instance for each test, so these fields are built again every time, and
	 * Robolectric gives each test a fresh application whose preferences start empty.
	 */
	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * A shadow of the real alarm manager, so the scheduled alarms can be listed and fired by hand.
	 */
	private ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** Milliseconds from midnight, now and offset by some hours */
	private static int timeFromNow(int hours) {
		Calendar c = Calendar.getInstance();
		// Seconds are dropped, so the value is the start of the current minute; the alarm checks
		// allow 60000 ms for this and for the clock moving on.
		int now = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60000;
		// Adding DAY before the modulo keeps negative offsets in range: at 01:00 with hours = -2,
		// (3600000 - 7200000 + 86400000) % 86400000 = 82800000, which is 23:00.
		return (now + hours * HOUR + DAY) % DAY;
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries the given action, or null if
	 * none matches.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		return null;
	}

	@Test
	public void nightBeginsQuietAndDayBringsBackSoundRingerModeAndReminder() {
		// Night began two hours ago and day comes in two hours, so the service starts inside the
		// night span.
		prefs.edit().putBoolean(AppGlob.KEY_PREF_DAYNIGHT_ENABLED, true)
			.putInt(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME, timeFromNow(2))
			.putInt(AppGlob.KEY_PREF_DAYNIGHT_NIGHT_TIME, timeFromNow(-2))
			.putInt(AppGlob.KEY_PREF_DAYNIGHT_NIGHT_RINGERMODE, AudioManager.RINGER_MODE_VIBRATE)
			.putInt(AppGlob.KEY_PREF_DAYNIGHT_DAY_RINGERMODE, AudioManager.RINGER_MODE_NORMAL)
			.putBoolean(AppGlob.KEY_PREF_DAYNIGHT_FORCE_REMINDER, true).commit();
		HandyPhoneStart.startService();
		// Starting inside the night span turns the audible mode off and applies the night ringer
		// mode.
		assertEquals(AppGlob.AUDIBLE_MODE_OFF, prefs.getInt(AppGlob.PREF_AUDIBLE_MODE, -1));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// An approve-change intent with scope 1 goes to the volume guard along with the ringer
		// change, and the forced reminder is held back at night.
		assertEquals(1, sent(HpVolumeGuard.INTENT_APPROVE_CHANGE).getIntExtra(HpVolumeGuard.EXTRA_APPROVE_CHANGE_SCOPE, 0));
		assertNull(sent(HpReminder.INTENT_FORCE_REMINDER));

		ShadowAlarmManager.ScheduledAlarm day = alarmFor("ua.norlero.handyphone.DAY_MODE");
		// The day alarm repeats daily, and its first trigger is two hours ahead, give or take a
		// minute.
		assertEquals(AlarmManager.INTERVAL_DAY, day.getIntervalMs());
		assertEquals(2 * HOUR, day.getTriggerAtMs() - System.currentTimeMillis(), 60000);
		// Firing the day alarm switches to day: audible mode on, the day ringer mode, and, because
		// force-reminder is set, the force-reminder intent is now sent.
		alarms.fireAlarm(day);
		HandyPhoneStart.idle();
		assertEquals(AppGlob.AUDIBLE_MODE_ON, prefs.getInt(AppGlob.PREF_AUDIBLE_MODE, -1));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertNotNull(sent(HpReminder.INTENT_FORCE_REMINDER));
	}

	@Test
	public void dayBetweenTheTimesAndChangedTimesAreRescheduled() {
		// Day began two hours ago and night is three hours away, so the start lands in the day
		// span.
		prefs.edit().putBoolean(AppGlob.KEY_PREF_DAYNIGHT_ENABLED, true)
			.putInt(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME, timeFromNow(-2))
			.putInt(AppGlob.KEY_PREF_DAYNIGHT_NIGHT_TIME, timeFromNow(3)).commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		HandyPhoneStart.startService();
		assertEquals(AppGlob.AUDIBLE_MODE_ON, prefs.getInt(AppGlob.PREF_AUDIBLE_MODE, -1));
		// -1 leaves the ringer mode alone
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// A time already past today is set for tomorrow
		assertEquals(22 * HOUR, alarmFor("ua.norlero.handyphone.DAY_MODE").getTriggerAtMs() - System.currentTimeMillis(), 60000);

		// Changing a stored time while the service runs moves its alarm without a restart: the
		// night alarm goes from three hours ahead to one.
		prefs.edit().putInt(AppGlob.KEY_PREF_DAYNIGHT_NIGHT_TIME, timeFromNow(1)).commit();
		assertEquals(HOUR, alarmFor("ua.norlero.handyphone.NIGHT_MODE").getTriggerAtMs() - System.currentTimeMillis(), 60000);
	}
}
