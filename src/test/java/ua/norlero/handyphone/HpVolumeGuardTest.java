/*
 * Robolectric tests for the volume guard. With the guard enabled, ring volume 5 and notification
 * volume 4, each change is made on the audio manager and then announced with the broadcast the
 * system would send, and the tests check whether the guard puts it back. They cover which streams
 * are guarded, the disable and enable intents, ringer-mode protection and approved changes;
 * changeVolume is also used by the power-event tests.
 */
package ua.norlero.handyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.norlero.handyphone.HandyPhoneStart.send;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HpVolumeGuardTest {

	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A volume change as the system reports it */
	static void changeVolume(AudioManager audio, int stream, int volume) {
		// Sets the volume before sending the broadcast that names the stream, so the guard reacts
		// to a value that has already changed.
		audio.setStreamVolume(stream, volume, 0);
		send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
	}

	/**
	 * The same pattern for the ringer mode, using the ringer-mode-changed broadcast.
	 */
	private void changeRingerMode(int mode) {
		audio.setRingerMode(mode);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
	}

	@Before
	public void setUp() {
		prefs.edit().putBoolean(AppGlob.KEY_PREF_VOLGUARD_ENABLED, true).commit();
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
	}

	@Test
	public void changedVolumesArePutBackWithANotification() {
		HandyPhoneStart.startService();
		// A change from 5 to 2 is put back to 5, and a notification opens the volguard page
		// through the data of its content intent.
		changeVolume(audio, AudioManager.STREAM_RING, 2);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		Notification n = shadowOf(notifications).getNotification(AppGlob.ID_NOTIFY_VOLUME_CHANGED);
		assertEquals(app.getString(R.string.volguard_notify_ticker), n.tickerText);
		assertEquals("volguard", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// The notification stream is guarded as well: 7 goes back to 4.
		changeVolume(audio, AudioManager.STREAM_NOTIFICATION, 7);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// Other streams are not guarded
		changeVolume(audio, AudioManager.STREAM_MUSIC, 1);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void disabledGuardLetsChangesPassAndEnableKeepsTheNewValues() {
		HandyPhoneStart.startService();
		// While the guard is disabled, changes pass and no notification is made; enabling it again
		// keeps the current 2 as the guarded value, so a change to 6 goes back to 2.
		send(new Intent(HpVolumeGuard.INTENT_DISABLE));
		changeVolume(audio, AudioManager.STREAM_RING, 2);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertNull(shadowOf(notifications).getNotification(AppGlob.ID_NOTIFY_VOLUME_CHANGED));
		send(new Intent(HpVolumeGuard.INTENT_ENABLE));
		changeVolume(audio, AudioManager.STREAM_RING, 6);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void ringerModeIsKeptOnlyWhenProtectedAndApprovedChangesStay() {
		HandyPhoneStart.startService();
		// Ringer-mode changes pass while protection is off.
		changeRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Volumes follow the ringer mode while it is not normal
		changeVolume(audio, AudioManager.STREAM_RING, 0);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));

		// With protection on, a switch to silent is put back to normal.
		prefs.edit().putBoolean(AppGlob.KEY_PREF_VOLGUARD_PROTECT_RINGER_MODE, true).commit();
		changeRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// The mode is set without a broadcast, then approve-change with scope 1 is sent before the
		// broadcast, so vibrate is kept.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		send(new Intent(HpVolumeGuard.INTENT_APPROVE_CHANGE).putExtra(HpVolumeGuard.EXTRA_APPROVE_CHANGE_SCOPE, 1));
		changeRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}
}
