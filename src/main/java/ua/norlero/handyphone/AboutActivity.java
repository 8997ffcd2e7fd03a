/*
 * Shows the app version and the debug-log controls, with the saved theme applied before the layout
 * is built. onCreate fills in the version and the debug toggle state. The toggle writes the debug
 * preference and switches ALog's file and preference logging. The send and remove buttons act on
 * the file whose name ALog reports. getLogFile counts a missing or zero-length file as no log, and
 * updateUI uses that to enable or disable the remove button.
 */
package ua.norlero.handyphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import ua.norlero.util.ALog;

public class AboutActivity extends Activity {
	
	private SharedPreferences mPrefs;
	
	private View mbtRemoveLog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String theme = mPrefs.getString(AppGlob.KEY_PREF_APPEARANCE_THEME, "");
		if( theme != "") {
			// The preference holds a style resource name that is looked up at run time; an id of 0
			// means no such style, and then the default theme stays.
			int id = getResources().getIdentifier(theme, "style", getPackageName());
			if( id != 0) setTheme(id);
		}
			
		// setTheme has to run before super.onCreate and setContentView, or the views would be
		// built with the old theme.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// On API 14 and later the about image is hidden.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			ImageView v = (ImageView)findViewById(R.id.ic_about_app);
			v.setVisibility(View.GONE);
		}

		// If the package lookup throws, the label shows this placeholder instead of a version.
		String ver = "???";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(this.getPackageName(), 0);
			ver = pinfo.versionName;
		} catch (Exception e) {}
		
		TextView tv = (TextView)findViewById(R.id.str_app_version);
		tv.setText(getString(R.string.app_version, ver));
		
		ToggleButton bt = (ToggleButton)findViewById(R.id.bt_debug_mode);
		bt.setChecked(mPrefs.getBoolean(AppGlob.PREF_DEBUG_MODE, false));
		
		mbtRemoveLog = findViewById(R.id.bt_remove_debug_log);
		
		setLogFileText();
	}
	
	private void setLogFileText() {
		TextView tv = (TextView)findViewById(R.id.str_debug_mode_explain);
		String logfile = ALog.getFullLogFileName();
		if( logfile == null) logfile = "<unknown>";
		tv.setText(getString(R.string.debug_mode_explain, logfile));
	}
	
	@Override
	// To enable/disable Remove Log buttons
	protected void onResume() {
		super.onResume();
		
		// Runs on every return to the screen, including right after onCreate, so the remove button
		// reflects the log file's current state.
		updateUI();
	}
	
	public void onDebugModeClick(View view) {
		ToggleButton bt = (ToggleButton) view;
		// commit writes synchronously, so the value is already saved when ALog is switched below;
		// updateUI is not called here, so the remove button keeps its state until the next
		// onResume.
		mPrefs.edit().putBoolean(AppGlob.PREF_DEBUG_MODE, bt.isChecked()).commit();
		ALog.setLogToFile(bt.isChecked());
		ALog.setPreferencesLogging(bt.isChecked());
		// Redraws the explanation with the file name ALog reports after the switch.
		setLogFileText();
	}
	
	public void onSendDebugLogClick(View view) {
		File f = getLogFile(ALog.getFullLogFileName());
		if( f == null) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.send_log_alert_no_data)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
		else {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{AppGlob.DEVELOPER_EMAIL});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_log_subject));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.send_log_body));
			// The log file is attached through a file URI, and a chooser lets the user pick the
			// sending app.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			startActivity(Intent.createChooser(intent, getString(R.string.send_log_chooser)));
		}
	}
	
	public void onRemoveDebugLogClick(View view) {
        new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(R.string.remove_log_query)
        .setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After deletion getLogFile finds no content, so updateUI disables the remove
				// button.
				ALog.deleteLogFile();
				updateUI();
			}
        })
        .setNegativeButton(android.R.string.no, null).show();
	}
	
	// Call this method every time when debug log file is re/moved
	private void updateUI() {
		File f = getLogFile(ALog.getFullLogFileName());
		mbtRemoveLog.setEnabled(f != null);
	}
	
	//Returns null if file is not found or empty
	private File getLogFile(String fileName) {
		if( fileName == null) return null;
		File f = new File(fileName);
		// File.length() returns 0 for a file that does not exist, so this one test covers both a
		// missing file and an empty one.
		if( f.length() == 0) return null;
		return f;
	}
	
}
