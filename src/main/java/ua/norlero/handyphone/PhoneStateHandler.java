/*
 * Wraps the TelephonyManager looked up from the service and returns its call state; HpReminder
 * plays a sound only when this is idle.
 */
package ua.norlero.handyphone;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Tells the sub-services the phone's current call state.
 */
public class PhoneStateHandler {

	private TelephonyManager mTelephonyMgr;

	public PhoneStateHandler(HandyPhoneService service) {
		mTelephonyMgr = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public int getCurrentCallState() {
		return mTelephonyMgr.getCallState();
	}
}
