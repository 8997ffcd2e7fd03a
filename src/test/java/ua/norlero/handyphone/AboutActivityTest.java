/*
 * Robolectric tests of the About screen that click its buttons and check the shown version, alert
 * dialogs, started activities, the debug mode preference and the log file. Each test marks
 * external storage mounted and creates the service through HandyPhoneStart before opening the
 * activity.
 */
package ua.norlero.handyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import ua.norlero.util.ALog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutShowsTheVersionAndSendsOrRemovesTheDebugLog() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The settings screen has the service, which names the log file
		HandyPhoneStart.createService();
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.str_app_version)).getText());
		// Before debug mode is on no log exists, so remove is disabled and send only shows the
		// no-data alert.
		assertFalse(a.findViewById(R.id.bt_remove_debug_log).isEnabled());

		a.findViewById(R.id.bt_send_debug_log).performClick();
		assertEquals(a.getString(R.string.send_log_alert_no_data),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		a.findViewById(R.id.bt_debug_mode).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(AppGlob.PREF_DEBUG_MODE, false));
		File log = new File(ALog.getFullLogFileName());
		// Turning debug mode on writes to the log file, so send now starts an activity whose
		// EXTRA_INTENT is ACTION_SEND with the file's uri.
		assertTrue(log.length() > 0);
		a.findViewById(R.id.bt_send_debug_log).performClick();
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));

		a.findViewById(R.id.bt_debug_mode).performClick();
		// After debug mode is turned off the file remains, so a fresh activity enables remove.
		a = Robolectric.setupActivity(AboutActivity.class);
		assertTrue(a.findViewById(R.id.bt_remove_debug_log).isEnabled());
		a.findViewById(R.id.bt_remove_debug_log).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.remove_log_query), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion runs on the main looper, so it is idled before the file and button are
		// checked.
		HandyPhoneStart.idle();
		assertFalse(log.exists());
		assertFalse(a.findViewById(R.id.bt_remove_debug_log).isEnabled());
	}

	@Test
	public void debugModeWithoutAFolderForTheLogLeavesItClosed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HandyPhoneStart.createService();
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		// A file stands where the log's folder goes
		File folder = new File(ALog.getFullLogFileName()).getParentFile();
		// A plain file replaces the log's folder, so the log cannot be created under it.
		assertTrue(folder.delete() && folder.createNewFile());
		a.findViewById(R.id.bt_debug_mode).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(AppGlob.PREF_DEBUG_MODE, false));
		// The preference is on while file logging reports off; the last click turns debug mode off
		// again.
		assertFalse(ALog.checkFileLogging());
		a.findViewById(R.id.bt_debug_mode).performClick();
	}
}
