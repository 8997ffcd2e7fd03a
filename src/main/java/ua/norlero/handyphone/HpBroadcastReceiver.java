/*
 * On boot completion, starts HandyPhoneService only if the general enable preference is true.
 * Screen on and off broadcasts are only logged.
 */
package ua.norlero.handyphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ua.norlero.util.ALog;

public class HpBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if( action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			ALog.d("ACTION_BOOT_COMPLETED received.");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			if( prefs.getBoolean(AppGlob.KEY_PREF_GENERAL_ENABLESVC, false)) {
				// startService leads to onStartCommand, which runs the sub-services chosen by
				// their preferences.
				context.startService(new Intent(context, HandyPhoneService.class));
			}
			
		}
		else if ( action.equals(Intent.ACTION_SCREEN_OFF)) {
			ALog.d("ACTION_SCREEN_OFF received.");
		}
		else if ( action.equals(Intent.ACTION_SCREEN_ON)) {
			ALog.d("ACTION_SCREEN_ON received.");
		}
	}
}
