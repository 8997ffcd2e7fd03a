/*
 * Robolectric tests of HandyPhoneService covering which sub-services run, live switching by id,
 * starting at boot only when enabled, and the preference update done on service creation. A
 * sub-service counts as running while the application holds a receiver matching one of its
 * actions.
 */
package ua.norlero.handyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.norlero.handyphone.HandyPhoneStart.send;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HandyPhoneServiceTest {

	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private boolean running(String action) {
		// Power events are seen through ACTION_POWER_CONNECTED and the volume guard through
		// INTENT_APPROVE_CHANGE.
		return shadowOf(app).hasReceiverForIntent(new Intent(action));
	}

	@Test
	public void serviceRunsTheEnabledSubServicesAndSwitchesThemLive() {
		prefs.edit().putBoolean(AppGlob.KEY_PREF_POWER_ENABLED, true).commit();
		ServiceController<HandyPhoneService> controller = HandyPhoneStart.createService();
		HandyPhoneService service = controller.get();
		assertFalse(running(Intent.ACTION_POWER_CONNECTED));
		// The enabled power sub-service registers on startCommand, not on create, as the
		// assertions before and after show.
		controller.startCommand(0, 1);
		assertTrue(running(Intent.ACTION_POWER_CONNECTED));
		assertFalse(running(HpVolumeGuard.INTENT_APPROVE_CHANGE));

		service.serviceControl(HandyPhoneService.SVC_VOLUME_GUARD, true);
		assertTrue(running(HpVolumeGuard.INTENT_APPROVE_CHANGE));
		service.serviceControl(HandyPhoneService.SVC_POWER_EVENTS, false);
		assertFalse(running(Intent.ACTION_POWER_CONNECTED));
		// Unknown ids are ignored
		service.serviceControl(0, true);
		service.serviceControl(6, true);

		// Destroying the service must unregister the running sub-services and report that it
		// stopped itself.
		controller.destroy();
		assertFalse(running(HpVolumeGuard.INTENT_APPROVE_CHANGE));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// A stopped service starts nothing
		service.serviceControl(HandyPhoneService.SVC_VOLUME_GUARD, true);
		assertFalse(running(HpVolumeGuard.INTENT_APPROVE_CHANGE));
	}

	@Test
	public void bootStartsTheServiceOnlyWhenItIsEnabled() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		prefs.edit().putBoolean(AppGlob.KEY_PREF_GENERAL_ENABLESVC, true).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(HandyPhoneService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void updateAddsNewDefaultsAndKeepsTheUsersValues() {
		// A user value stored before creation survives, while the day time key, which had no
		// value, gets the page's default.
		prefs.edit().putInt(AppGlob.KEY_PREF_REMINDER_INTERVAL, 300).commit();
		HandyPhoneStart.createService();
		assertEquals(300, prefs.getInt(AppGlob.KEY_PREF_REMINDER_INTERVAL, 0));
		assertEquals(25200000, prefs.getInt(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME, 0));
		// Once the version is saved the defaults are not written again
		prefs.edit().remove(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME).commit();
		// The version saved by the first creation now equals the installed one, so the removed key
		// stays absent.
		HandyPhoneStart.createService();
		assertFalse(prefs.contains(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME));
	}
}
