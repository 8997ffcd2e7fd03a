/*
 * Robolectric tests for the power and battery notices. They feed plug, unplug and battery-status
 * intents to the running service, then check the toast, the sound played, the notification volume
 * and the repeating full-battery alarm. setUp registers a sound that plays for one second, enables
 * the feature with notify volume 3 and a 60 second battery interval, and sets the notification
 * stream to 5, so the notice volume can be told apart from the user's. registerSound and SOUND are
 * shared with the reminder tests.
 */
package ua.norlero.handyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.norlero.handyphone.HandyPhoneStart.send;
import static ua.norlero.handyphone.HandyPhoneStart.sent;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HpPowerEventsTest {

	/**
	 * The shadow media player is told it can play this content URI; the same string is stored as
	 * the chosen sound, so the two must match.
	 */
	static final String SOUND = "content://media/internal/audio/media/7";

	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** Makes the sound playable for one second and records each player made */
	static void registerSound(List<ShadowMediaPlayer> players) {
		// Registers 1000 ms of media with no preparation delay for the URI, so a player given
		// SOUND can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(SOUND)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The listener is static and is replaced on each call; every MediaPlayer created after
		// this adds its shadow to the list, so a test can count the sounds started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/**
	 * A battery-changed broadcast that carries only the status extra; other extras such as the
	 * level are absent.
	 */
	private static Intent battery(int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	@Before
	public void setUp() {
		registerSound(players);
		prefs.edit().putBoolean(AppGlob.KEY_PREF_POWER_ENABLED, true).putString(AppGlob.KEY_PREF_POWER_NOTIFY_SOUND, SOUND)
			.putInt(AppGlob.KEY_PREF_POWER_NOTIFY_VOLUME, 3).putInt(AppGlob.KEY_PREF_POWER_BATTERY_INTERVAL, 60).commit();
		// Stream volume 5 differs from the notify volume 3, so a test can tell whether the notice
		// volume is applied or the old one is restored.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
	}

	@Test
	public void plugShowsANoticeAndPlaysTheSoundAtItsVolumePastTheGuard() {
		// The volume guard is on, so the notice has to set its volume past it.
		prefs.edit().putBoolean(AppGlob.KEY_PREF_VOLGUARD_ENABLED, true).commit();
		HandyPhoneStart.startService();
		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(app.getString(R.string.power_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(1, players.size());
		// While the sound plays, the notification stream is at the notice volume 3, and a reported
		// change to that level leaves it there.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		HpVolumeGuardTest.changeVolume(audio, AudioManager.STREAM_NOTIFICATION, 3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		// Once the one-second sound is over, the volume 5 is restored and the guard is re-enabled,
		// so a later change to 1 is put back to 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertNotNull(sent(HpVolumeGuard.INTENT_ENABLE));
		HpVolumeGuardTest.changeVolume(audio, AudioManager.STREAM_NOTIFICATION, 1);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void onlyBatteryAndNightKeepThePlugQuiet() {
		// With only-battery set, a disconnect shows no toast; once it is cleared, audible mode off
		// still lets the toast show.
		prefs.edit().putBoolean(AppGlob.KEY_PREF_POWER_ONLY_BATTERY, true).commit();
		HandyPhoneStart.startService();
		send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertNull(ShadowToast.getLatestToast());

		prefs.edit().putBoolean(AppGlob.KEY_PREF_POWER_ONLY_BATTERY, false)
			.putInt(AppGlob.PREF_AUDIBLE_MODE, AppGlob.AUDIBLE_MODE_OFF).commit();
		send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals(app.getString(R.string.power_disconnected), ShadowToast.getTextOfLatestToast());
		// Audible mode off keeps the player list empty even though the toast appeared.
		assertEquals(0, players.size());
	}

	@Test
	public void fullBatteryIsRemindedOfUntilItIsNoLongerFull() {
		HandyPhoneStart.startService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// A full status shows a toast and sets an alarm that repeats every 60000 ms, from the
		// interval of 60 seconds.
		send(battery(BatteryManager.BATTERY_STATUS_FULL));
		assertEquals(app.getString(R.string.battery_full), ShadowToast.getTextOfLatestToast());
		assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());
		// A repeated full status starts nothing new
		send(battery(BatteryManager.BATTERY_STATUS_FULL));
		assertEquals(1, ShadowToast.shownToastCount());

		// Firing the alarm shows the full-battery notice a second time; a discharging status then
		// cancels the alarm.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		HandyPhoneStart.idle();
		assertEquals(2, ShadowToast.shownToastCount());
		send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
