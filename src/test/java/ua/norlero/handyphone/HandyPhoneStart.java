package ua.norlero.handyphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start of HandyPhone on its host, Robolectric. It does Android's part and no more: creates
 * the service that the screen binds, launches the launcher activity with the manifest's launcher
 * intent and prints what the screen shows. Run it with: mvn -q test -Dtest=HandyPhoneStart
 */
@RunWith(RobolectricTestRunner.class)
public class HandyPhoneStart {

	/** Creates HandyPhoneService and hands its binder to whoever binds it, as Android would */
	static ServiceController<HandyPhoneService> createService() {
		Application app = RuntimeEnvironment.getApplication();
		// Created but not started; startService() adds the start command.
		ServiceController<HandyPhoneService> controller = Robolectric.buildService(HandyPhoneService.class).create();
		// Without this, bindService() from the screen would find no binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, HandyPhoneService.class), controller.get().onBind(null));
		return controller;
	}

	/** Creates and starts the service, as the screen or the boot receiver does */
	static HandyPhoneService startService() {
		// Flags 0 and start id 1, as the first start command.
		return createService().startCommand(0, 1).get();
	}

	/** Opens the settings screen on a page, as a state button or a notification does */
	static HpPreferencesActivity launch(String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HpPreferencesActivity.class);
		// A null page opens the screen's main page.
		if (page != null) intent.setData(Uri.parse(page));
		return Robolectric.buildActivity(HpPreferencesActivity.class, intent).setup().get();
	}

	/** Taps a preference of the screen */
	static void click(HpPreferencesActivity activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		idle();
	}

	/** Sends a broadcast and lets the receivers run */
	static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	/** The last broadcast sent with that action, or null */
	static Intent sent(String action) {
		Intent last = null;
		// Scans every broadcast sent so far, so a later send with the same action wins.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction())) last = intent;
		return last;
	}

	static void idle() {
		// Runs what the main looper has queued, where receivers and clicks do their work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		createService();
		// Uses the manifest's launcher intent so the launched activity is the one the manifest
		// names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		HpPreferencesActivity activity = (HpPreferencesActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(HpPreferencesActivity.class),
				launch).setup().get();
		System.out.println("== " + activity.getTitle());
		print(activity.getPreferenceScreen(), "");
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			StringBuilder line = new StringBuilder(indent).append(pref.getTitle());
			if (pref instanceof CheckBoxPreference)
				line.append(((CheckBoxPreference) pref).isChecked() ? " [x]" : " [ ]");
			// The widget beside the title shows a state or value
			View view = pref.getView(null, null);
			// Preferences without this widget give null and print no bracket.
			TextView widget = (TextView) view.findViewById(R.id.preference_widget_ex);
			if (widget != null)
				line.append(" [").append(widget.getText()).append("]");
			TextView summary = (TextView) view.findViewById(android.R.id.summary);
			if (summary != null && summary.getVisibility() == View.VISIBLE)
				line.append(" - ").append(summary.getText());
			System.out.println(line);
			if (pref instanceof PreferenceGroup)
				print((PreferenceGroup) pref, indent + "    ");
		}
	}
}
