/*
 * Robolectric tests for ascending ring volume. setUp makes the volume climb from 1 to 3 in 2
 * second steps while the ring stream starts at 6, so the climb and the restore of the user's
 * volume can be told apart. Time is driven by idling the main looper, and phone-state broadcasts
 * built by phoneState start and end the ringing; phoneState is shared with the reminder tests. The
 * tests check the stepped volumes, the disabling and re-enabling of the volume guard, vibration,
 * the page's test buttons and silent mode.
 */
package ua.norlero.handyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.norlero.handyphone.HandyPhoneStart.click;
import static ua.norlero.handyphone.HandyPhoneStart.send;
import static ua.norlero.handyphone.HandyPhoneStart.sent;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HpRingAscenderTest {

	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	static Intent phoneState(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	/**
	 * Moves the main looper clock on by the given seconds, running any posted steps due in that
	 * time, then reads the ring volume; with 0 it only runs what is already due.
	 */
	private int ringVolumeAfter(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return audio.getStreamVolume(AudioManager.STREAM_RING);
	}

	@Before
	public void setUp() {
		prefs.edit().putBoolean(AppGlob.KEY_PREF_ASCEND_ENABLED, true)
			.putInt(AppGlob.KEY_PREF_ASCEND_VOL_FROM, 1).putInt(AppGlob.KEY_PREF_ASCEND_VOL_TO, 3)
			.putInt(AppGlob.KEY_PREF_ASCEND_STEP_TIME, 2).commit();
		audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
	}

	@Test
	public void ringingStepsTheVolumeUpAndHangingUpRestoresIt() {
		prefs.edit().putBoolean(AppGlob.KEY_PREF_ASCEND_ENABLE_VIBRO, true).commit();
		HandyPhoneStart.startService();
		// Ringing disables the volume guard, so the stepped changes are not put back, and starts
		// vibrating because the vibro option is on.
		send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		assertNotNull(sent(HpVolumeGuard.INTENT_DISABLE));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// Measured from the start of ringing, the volume is 1 at 1 s, 2 at 2 s and 3 at 4 s, and
		// it stays at the end volume 3 for a further 10 s.
		assertEquals(1, ringVolumeAfter(1));
		assertEquals(2, ringVolumeAfter(1));
		assertEquals(3, ringVolumeAfter(2));
		assertEquals(3, ringVolumeAfter(10));

		// Going offhook restores 6 at once, re-enables the guard and stops the vibration.
		send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		assertEquals(6, ringVolumeAfter(0));
		assertNotNull(sent(HpVolumeGuard.INTENT_ENABLE));
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void pageTestStartAndStopReachTheAscender() {
		// The test button plays the default ringtone, so the shadow player needs media for that
		// URI; 60000 ms keeps it playing through the test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// From -1 and to 7: the climb begins at the current 6 and reaches 7 after one 2 second
		// step.
		prefs.edit().putInt(AppGlob.KEY_PREF_ASCEND_VOL_FROM, -1).putInt(AppGlob.KEY_PREF_ASCEND_VOL_TO, 7).commit();
		HandyPhoneStart.startService();
		HpPreferencesActivity a = HandyPhoneStart.launch("ascend");
		click(a, AppGlob.KEY_PREF_ASCEND_TEST_START);
		// The start row stays disabled while the test runs.
		assertFalse(a.findPreference(AppGlob.KEY_PREF_ASCEND_TEST_START).isEnabled());
		// -1 starts from the volume the phone has
		assertEquals(6, ringVolumeAfter(0));
		assertEquals(7, ringVolumeAfter(2));
		// Stop restores 6 at once, and since 4 more seconds leave it at 6, no further steps
		// follow.
		click(a, AppGlob.KEY_PREF_ASCEND_TEST_STOP);
		assertEquals(6, ringVolumeAfter(0));
		assertEquals(6, ringVolumeAfter(4));
	}

	@Test
	public void silentModeRingsSoftlyOnlyWhenForced() {
		// In silent mode without the force option, ringing leaves the ringer silent and does not
		// disable the guard.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		HandyPhoneStart.startService();
		send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertNull(sent(HpVolumeGuard.INTENT_DISABLE));
		send(phoneState(TelephonyManager.EXTRA_STATE_IDLE));

		// With force set, ringing sends approve-change with scope 1, switches to normal and climbs
		// (2 after 2 s); going idle puts silent back.
		prefs.edit().putBoolean(AppGlob.KEY_PREF_ASCEND_FORCE, true).commit();
		send(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(1, sent(HpVolumeGuard.INTENT_APPROVE_CHANGE).getIntExtra(HpVolumeGuard.EXTRA_APPROVE_CHANGE_SCOPE, 0));
		assertEquals(2, ringVolumeAfter(2));
		send(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}
}
