/*
 * Robolectric tests for the settings screens. HpPreferencesActivity is launched through
 * HandyPhoneStart.launch, either as the main screen (null) or as a sub page named by a string, and
 * its rows are clicked or given values through their own change listeners. setUp creates a service
 * instance without starting it, so a test can hand it the start intent the screen sends and then
 * check its foreground and stopped state. Other tests cover defaults written on first run, the
 * state text on page rows, theme restarts, the bounds of the volume lists, keeping day and night
 * times apart, ringtone summaries and the LED test notification.
 */
package ua.norlero.handyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.norlero.handyphone.HandyPhoneStart.click;
import static ua.norlero.handyphone.HandyPhoneStart.idle;
import static ua.norlero.handyphone.HandyPhoneStart.launch;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ua.norlero.util.StatePreference;
import ua.norlero.util.TimePickerPreference;

@RunWith(RobolectricTestRunner.class)
public class HpPreferencesActivityTest {

	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Built fresh for each test in setUp; it runs only once a test calls onStartCommand on it.
	 */
	private HandyPhoneService service;

	@Before
	public void setUp() {
		service = HandyPhoneStart.createService().get();
	}

	/** A user's choice, passed to the page's own listener */
	private static boolean change(Preference pref, Object value) {
		// Calls the listener that the activity attached to the row and returns whether it accepted
		// the value; the row's stored value is not set, so tests call setValue themselves after an
		// accepted change.
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	@Test
	public void mainScreenRunsTheServiceAndOpensItsPages() {
		HpPreferencesActivity a = launch(null);
		// The first run writes the defaults of every page
		assertEquals(25200000, prefs.getInt(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME, 0));
		assertTrue(prefs.getBoolean(AppGlob.KEY_PREF_REMINDER_CALLS_ENABLED, false));

		// Clicking the enable row makes the activity start HandyPhoneService; the test passes that
		// intent to its own instance by hand.
		click(a, AppGlob.KEY_PREF_GENERAL_ENABLESVC);
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals(HandyPhoneService.class.getName(), started.getComponent().getClassName());
		service.onStartCommand(started, 0, 1);
		// With the service running, the priority row puts it in the foreground under the
		// foreground notification id.
		click(a, AppGlob.KEY_PREF_OPTIONS_PRIORITY);
		assertEquals(AppGlob.ID_NOTIFY_FOREGROUND, shadowOf(service).getLastForegroundNotificationId());
		// A second click on the enable row stops the service, which stops itself.
		click(a, AppGlob.KEY_PREF_GENERAL_ENABLESVC);
		assertFalse(service.isStarted());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// The page row's widget text follows the page's enabled key, and updateControl reads it
		// again after the preference changes.
		StatePreference power = (StatePreference) a.findPreference(AppGlob.KEY_PREF_POWER);
		TextView state = (TextView) power.getView(null, null).findViewById(R.id.preference_widget_ex);
		assertEquals("Off", state.getText());
		prefs.edit().putBoolean(AppGlob.KEY_PREF_POWER_ENABLED, true).commit();
		power.updateControl();
		assertEquals("On", state.getText());
		// Clicking a page row opens the activity again with the page name as the intent data.
		click(a, AppGlob.KEY_PREF_POWER);
		assertEquals("power", shadowOf(a).getNextStartedActivity().getDataString());

		// Some rows open system screens instead; this one opens the sound settings.
		click(a, "pref_system_sound");
		assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// The About screen is reached through the options menu.
		shadowOf(a).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void themeChoiceRestartsTheScreenInThatStyle() {
		HpPreferencesActivity a = launch(null);
		ListPreference theme = (ListPreference) a.findPreference(AppGlob.KEY_PREF_APPEARANCE_THEME);
		// Once the theme is accepted and stored, the activity is finishing and has started a new
		// one; the test builds that one from the started intent to read its theme.
		assertTrue(change(theme, "AppThemeDark"));
		theme.setValue("AppThemeDark");
		assertTrue(a.isFinishing());
		HpPreferencesActivity b = Robolectric.buildActivity(HpPreferencesActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals(R.style.AppThemeDark, (int) shadowOf(b).callGetThemeResId());
	}

	@Test
	public void subPagesOpenWithTheirControlsAndSwitchTheirSubServices() {
		// Every sub page name must give a screen with at least one row.
		for (String page : new String[] {"ascend", "volguard", "power", "reminder", "reminder_calls",
				"reminder_sms", "reminder_calendar", "reminder_led", "daynight"})
			assertTrue(page, launch(page).getPreferenceScreen().getPreferenceCount() > 0);

		// With the service started on a null intent, toggling the guard's enabled row registers,
		// then unregisters, a receiver for approve-change.
		service.onStartCommand(null, 0, 1);
		HpPreferencesActivity a = launch("volguard");
		click(a, AppGlob.KEY_PREF_VOLGUARD_ENABLED);
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(HpVolumeGuard.INTENT_APPROVE_CHANGE)));
		click(a, AppGlob.KEY_PREF_VOLGUARD_ENABLED);
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(HpVolumeGuard.INTENT_APPROVE_CHANGE)));
	}

	@Test
	public void volumeListsRunFromDefaultToMaximumAndKeepStartBelowEnd() {
		// The ring stream maximum sets the length of both lists.
		int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getStreamMaxVolume(AudioManager.STREAM_RING);
		HpPreferencesActivity a = launch("ascend");
		ListPreference from = (ListPreference) a.findPreference(AppGlob.KEY_PREF_ASCEND_VOL_FROM);
		ListPreference to = (ListPreference) a.findPreference(AppGlob.KEY_PREF_ASCEND_VOL_TO);
		// The from list has max + 1 entries, with index 0 for the current volume (-1) and index
		// max for Maximum; the to list has max entries, so it has no -1 option.
		assertEquals("Current volume", from.getEntries()[0]);
		assertEquals("-1", from.getEntryValues()[0]);
		assertEquals("Maximum", from.getEntries()[max]);
		assertEquals(String.valueOf(max), from.getEntryValues()[max]);
		assertEquals(max, to.getEntryValues().length);
		// The defaults are from 1 and to max.
		assertEquals("1", from.getValue());
		assertEquals(String.valueOf(max), to.getValue());

		// Raising the start above the end drags the end up (end 3, start 5 gives end 5 and a
		// toast); lowering the end below the start drags the start down (start 4, end 2 gives
		// start 2).
		to.setValue("3");
		assertTrue(change(from, "5"));
		assertEquals("5", to.getValue());
		assertEquals(a.getString(R.string.pref_ascend_vol_to_adjusted), ShadowToast.getTextOfLatestToast());
		from.setValue("4");
		assertTrue(change(to, "2"));
		to.setValue("2");
		assertEquals("2", from.getValue());
		// The default volume never raises the end volume
		assertTrue(change(from, "-1"));
		assertEquals("2", to.getValue());

		// Power notification volume defaults to level 2; debug builds offer a 15 second reminder
		a = launch("power");
		assertEquals("2", ((ListPreference) a.findPreference(AppGlob.KEY_PREF_POWER_NOTIFY_VOLUME)).getValue());
		assertEquals("15", ((ListPreference) a.findPreference(AppGlob.KEY_PREF_POWER_BATTERY_INTERVAL)).getEntryValues()[0]);
	}

	@Test
	public void equalDayAndNightTimesAreMovedApartAcrossMidnight() {
		HpPreferencesActivity a = launch("daynight");
		TimePickerPreference night = (TimePickerPreference) a.findPreference(AppGlob.KEY_PREF_DAYNIGHT_NIGHT_TIME);
		TimePickerPreference day = (TimePickerPreference) a.findPreference(AppGlob.KEY_PREF_DAYNIGHT_DAY_TIME);
		// Setting night to 07:00, equal to the default day time, pushes day a minute later:
		// 25200000 + 60000 = 25260000, which is 07:01.
		night.onTimeSet(null, 7, 0);
		assertEquals(25200000 + 60000, day.getValue());
		assertEquals(25200000, night.getValue());
		assertEquals("Day time is moved one minute later", ShadowToast.getTextOfLatestToast());
		// With night at 00:00, setting day to 00:00 makes them equal again, so night moves a
		// minute earlier: 0 - 60000 wraps to 86400000 - 60000.
		night.setValue(0);
		day.onTimeSet(null, 0, 0);
		// One minute before midnight wraps to 23:59
		assertEquals(86340000, night.getValue());
		assertEquals("Night time is moved one minute earlier", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneSummariesNameTheChosenSound() {
		HpPreferencesActivity a = launch("reminder");
		// With no sound chosen the summary names the default sound; an empty string chosen reads
		// as Silent.
		assertEquals("Selected: Default sound", a.findPreference(AppGlob.KEY_PREF_REMINDER_SOUND).getSummary());
		assertTrue(change(a.findPreference(AppGlob.KEY_PREF_REMINDER_SOUND), ""));
		assertEquals("Selected: Silent", a.findPreference(AppGlob.KEY_PREF_REMINDER_SOUND).getSummary());
		// Debug builds offer a 5 second interval
		assertEquals("5", ((ListPreference) a.findPreference(AppGlob.KEY_PREF_REMINDER_INTERVAL)).getEntryValues()[0]);
	}

	@Test
	public void ledTestShowsTheLightsOfItsPage() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		HpPreferencesActivity a = launch("reminder_sms");
		click(a, AppGlob.KEY_PREF_REMINDER_LED_TEST);
		Notification n = shadowOf(nm).getNotification(AppGlob.ID_NOTIFY_TEST);
		// The SMS page's test lights use that page's default colour, 0xFF0000FF, and blink 500 ms
		// on and 1000 ms off.
		assertEquals(0xFF0000FF, n.ledARGB);
		assertEquals(Arrays.asList(500, 1000), Arrays.asList(n.ledOnMS, n.ledOffMS));

		a = launch("reminder_led");
		// A colour stored as RGB without alpha, 0xFF0000, comes out with full alpha as 0xFFFF0000.
		prefs.edit().putInt(AppGlob.KEY_PREF_REMINDER_LED_COLOR, 0xFF0000).commit();
		click(a, AppGlob.KEY_PREF_REMINDER_LED_TEST);
		assertNotNull(n = shadowOf(nm).getNotification(AppGlob.ID_NOTIFY_TEST));
		assertEquals(0xFFFF0000, n.ledARGB);

		// An emptied on time, confirmed in the row's own dialog, shows as zero
		EditTextPreference onTime = (EditTextPreference) a.findPreference(AppGlob.KEY_PREF_REMINDER_LED_ONTIME);
		// Clicking the row opens its edit dialog; the text is cleared and confirmed with the
		// positive button, and idle lets the change be handled before the row's view is read.
		click(a, AppGlob.KEY_PREF_REMINDER_LED_ONTIME);
		onTime.getEditText().setText("");
		((AlertDialog) onTime.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		TextView shown = (TextView) onTime.getView(null, null).findViewById(R.id.preference_widget_ex);
		assertEquals("0.0 sec", shown.getText().toString());
	}
}
