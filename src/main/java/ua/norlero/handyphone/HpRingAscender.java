package ua.norlero.handyphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import ua.norlero.util.ALog;

/**
 * Starts an incoming ring soft and raises the ring volume one level every step time up to the
 * end volume; the volume (and a forced ringer mode) is put back when the ring ends.
 */
public class HpRingAscender extends HpSubService {

	public static final String INTENT_TEST_START = "ua.norlero.handyphone.RINGASCENDER_TEST_START";
	public static final String INTENT_TEST_STOP = "ua.norlero.handyphone.RINGASCENDER_TEST_STOP";

	/**
	 * The preference is in seconds and is multiplied by 1000 in scheduleStep().
	 */
	private static final int DEFAULT_STEP_TIME = 5;	// seconds, as the page's default
	private static final int NOT_SAVED = -1;

	private BroadcastReceiver mReceiver;
	private Handler mHandler;
	private boolean mAscending;
	private int mSavedVolume;
	private int mSavedRingerMode = NOT_SAVED;	// set only when the ringer mode was forced
	private int mVolumeTo;

	// Raises the ring volume one level until the end volume is reached
	private Runnable mStep = new Runnable() {
		public void run() {
			int vol = getAudioMgr().getStreamVolume(AudioManager.STREAM_RING);
			// Once the end volume is reached no step is posted again. The ascent stays on, holding
			// the saved volume, until stopAscent(). From 1 to 7 at 5 s, it takes 6 steps, or 30 s.
			if (vol < mVolumeTo) {
				getAudioMgr().setStreamVolume(AudioManager.STREAM_RING, vol + 1, 0);
				ALog.d("Ring volume is raised to %d.", vol + 1);
				scheduleStep();
			}
		}
	};

	@Override
	public void start() {
		super.start();

		mHandler = new Handler();
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceive(context, intent);
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(INTENT_TEST_START);
		filter.addAction(INTENT_TEST_STOP);
		getService().registerReceiver(mReceiver, filter);

		ALog.d("Ring Ascender started.");
	}

	@Override
	public void stop() {
		// Restores the volume and ringer mode if a ring is ascending when the sub-service stops.
		stopAscent();
		getService().unregisterReceiver(mReceiver);
		mReceiver = null;
		ALog.d("Ring Ascender stopped.");
	}

	public void onBroadcastReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ALog.d(action + " is received.");
		if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			// Only the ringing state starts an ascent; answering or hanging up ends it
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(
					intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
				startAscent();
			else
				stopAscent();
		} else if (action.equals(INTENT_TEST_START)) {
			startAscent();
		} else if (action.equals(INTENT_TEST_STOP)) {
			stopAscent();
		}
	}

	private void startAscent() {
		// Repeated RINGING broadcasts must not save the already lowered volume again as the one to
		// restore.
		if (mAscending) return;
		AudioManager am = getAudioMgr();

		// Vibrate and silent modes are kept unless a soft ring is forced
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_NORMAL
				&& !getPrefs().getBoolean(AppGlob.KEY_PREF_ASCEND_FORCE, false)) {
			ALog.d("Ringer mode is %d, no ascent.", ringerMode);
			return;
		}

		mAscending = true;
		// Saved before any change below, so the volume from before the ring is the one put back.
		mSavedVolume = am.getStreamVolume(AudioManager.STREAM_RING);
		// Sent before the volume or ringer mode is touched, so the guard does not set them back.
		getService().sendBroadcast(new Intent(HpVolumeGuard.INTENT_DISABLE));

		if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
			mSavedRingerMode = ringerMode;
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			approveRingerMode();
		}

		// -1 starts from the volume the phone has
		int volFrom = getPrefs().getInt(AppGlob.KEY_PREF_ASCEND_VOL_FROM, 1);
		mVolumeTo = getPrefs().getInt(AppGlob.KEY_PREF_ASCEND_VOL_TO,
				am.getStreamMaxVolume(AudioManager.STREAM_RING));
		if (volFrom >= 0)
			am.setStreamVolume(AudioManager.STREAM_RING, volFrom, 0);

		if (getPrefs().getBoolean(AppGlob.KEY_PREF_ASCEND_ENABLE_VIBRO, false))
			getVibrator().vibrate(new long[] {0, 1000, 1000}, 0);

		scheduleStep();
		ALog.d("Ascent started from %d to %d.", volFrom, mVolumeTo);
	}

	private void stopAscent() {
		// Called on every non-ringing state, so it must do nothing when no ascent runs.
		if (!mAscending) return;
		mAscending = false;
		// Removed before the restore, so a pending step cannot raise the volume again afterwards.
		mHandler.removeCallbacks(mStep);
		getVibrator().cancel();

		AudioManager am = getAudioMgr();
		am.setStreamVolume(AudioManager.STREAM_RING, mSavedVolume, 0);
		if (mSavedRingerMode != NOT_SAVED) {
			am.setRingerMode(mSavedRingerMode);
			mSavedRingerMode = NOT_SAVED;
		}
		// The guard takes the restored values as they are now
		getService().sendBroadcast(new Intent(HpVolumeGuard.INTENT_ENABLE));
		ALog.d("Ascent stopped, ring volume %d restored.", mSavedVolume);
	}

	private void scheduleStep() {
		mHandler.postDelayed(mStep,
				getPrefs().getInt(AppGlob.KEY_PREF_ASCEND_STEP_TIME, DEFAULT_STEP_TIME) * 1000L);
	}

	// Tells the volume guard that the ringer mode change is ours
	private void approveRingerMode() {
		Intent intent = new Intent(HpVolumeGuard.INTENT_APPROVE_CHANGE);
		intent.putExtra(HpVolumeGuard.EXTRA_APPROVE_CHANGE_SCOPE, HpVolumeGuard.SCOPE_RINGER_MODE);
		getService().sendBroadcast(intent);
	}

	private Vibrator getVibrator() {
		return (Vibrator) getService().getSystemService(Context.VIBRATOR_SERVICE);
	}
}
