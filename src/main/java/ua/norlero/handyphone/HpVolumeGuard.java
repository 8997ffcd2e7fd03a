/*
 * Records the ring and notification volumes and the ringer mode, then listens for volume and
 * ringer mode change broadcasts and sets back any value that differs, posting a notification that
 * opens the guard's settings page. Other sub-services pause it with INTENT_DISABLE and resume it
 * with INTENT_ENABLE, which records the current values anew. INTENT_APPROVE_CHANGE accepts a
 * change as the new value to keep. The ringer mode is put back only while its protect preference
 * is on.
 */
package ua.norlero.handyphone;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import ua.norlero.util.ALog;

/**
 * Keeps the ring and notification volumes, and optionally the ringer mode, as they were when it
 * started or last approved, and puts back any other change with a notification.
 */
public class HpVolumeGuard extends HpSubService {

	/**
	 * The flag set by disable is a plain boolean, so one enable resumes guarding after any number
	 * of disables.
	 */
	public static final String INTENT_DISABLE = "ua.norlero.handyphone.VOLGUARD_DISABLE";
	public static final String INTENT_ENABLE = "ua.norlero.handyphone.VOLGUARD_ENABLE";
	public static final String INTENT_APPROVE_CHANGE = "ua.norlero.handyphone.VOLGUARD_APPROVE_CHANGE";
	public static final String EXTRA_APPROVE_CHANGE_SCOPE = "ua.norlero.handyphone.VOLGUARD_EXTRA_APPROVE_CHANGE_SCOPE";
	/** Approve scope of the ringer mode alone; any other scope approves every value */
	public static final int SCOPE_RINGER_MODE = 1;

	// Hidden system broadcast of a stream volume change
	private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
	private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

	private BroadcastReceiver mReceiver;
	/**
	 * Blocks only the putting back; approvals and enable are still handled while paused.
	 */
	private boolean mPaused;
	private int mRingVolume;
	private int mNotifyVolume;
	/**
	 * Recorded even while protection is off, so turning protection on later keeps the mode from
	 * the last record or approval.
	 */
	private int mRingerMode;

	@Override
	public void start() {
		super.start();

		// Recorded before the receiver is registered, so the first change broadcast is compared
		// with the start values.
		rememberAll();

		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceive(context, intent);
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(VOLUME_CHANGED_ACTION);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(INTENT_DISABLE);
		filter.addAction(INTENT_ENABLE);
		filter.addAction(INTENT_APPROVE_CHANGE);
		getService().registerReceiver(mReceiver, filter);

		ALog.d("Volume Guard started.");
	}

	@Override
	public void stop() {
		getService().unregisterReceiver(mReceiver);
		mReceiver = null;
		getNotificationMgr().cancel(AppGlob.ID_NOTIFY_VOLUME_CHANGED);
		ALog.d("Volume Guard stopped.");
	}

	public void onBroadcastReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ALog.d(action + " is received.");
		if (action.equals(INTENT_DISABLE)) {
			// Nothing is recorded while paused; changes made meanwhile are kept by the new record
			// taken on enable, not reverted.
			mPaused = true;
		} else if (action.equals(INTENT_ENABLE)) {
			rememberAll();
			mPaused = false;
		} else if (action.equals(INTENT_APPROVE_CHANGE)) {
			// A missing extra reads as 0, which is not SCOPE_RINGER_MODE, so it records all three
			// values.
			if (intent.getIntExtra(EXTRA_APPROVE_CHANGE_SCOPE, 0) == SCOPE_RINGER_MODE)
				mRingerMode = getAudioMgr().getRingerMode();
			else
				rememberAll();
		} else if (!mPaused && action.equals(VOLUME_CHANGED_ACTION)) {
			// Volumes follow the ringer mode while it is not normal
			if (getAudioMgr().getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
			// A missing stream type reads as -1 and matches neither stream, so it and streams
			// other than ring and notification are left alone.
			int stream = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
			if (stream == AudioManager.STREAM_RING)
				guardVolume(stream, mRingVolume);
			else if (stream == AudioManager.STREAM_NOTIFICATION)
				guardVolume(stream, mNotifyVolume);
		} else if (!mPaused && action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
			// Setting the mode back brings another change broadcast, but by then the mode equals
			// mRingerMode, so nothing more happens.
			if (getPrefs().getBoolean(AppGlob.KEY_PREF_VOLGUARD_PROTECT_RINGER_MODE, false)
					&& getAudioMgr().getRingerMode() != mRingerMode) {
				getAudioMgr().setRingerMode(mRingerMode);
				showNotification();
				ALog.d("Ringer mode is set back to %d.", mRingerMode);
			}
		}
	}

	private void guardVolume(int stream, int volume) {
		// Example: ring recorded at 5, user raises it to 6; it is set back to 5, and the broadcast
		// that follows sees 5 and does nothing.
		if (getAudioMgr().getStreamVolume(stream) != volume) {
			getAudioMgr().setStreamVolume(stream, volume, 0);
			showNotification();
			ALog.d("Volume of stream %d is set back to %d.", stream, volume);
		}
	}

	private void rememberAll() {
		mRingVolume = getAudioMgr().getStreamVolume(AudioManager.STREAM_RING);
		mNotifyVolume = getAudioMgr().getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		mRingerMode = getAudioMgr().getRingerMode();
	}

	private void showNotification() {
		// Tapping the notification opens the volume guard's settings page
		Intent intent = new Intent(getService(), HpPreferencesActivity.class)
			.setData(Uri.parse("volguard"))
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The single id makes repeated changes replace one notification, and stop() cancels it by
		// that id.
		getNotificationMgr().notify(AppGlob.ID_NOTIFY_VOLUME_CHANGED,
			new NotificationCompat.Builder(getService())
				.setSmallIcon(R.drawable.ic_notify_volchanged)
				.setTicker(getService().getString(R.string.volguard_notify_ticker))
				.setContentTitle(getService().getString(R.string.volguard_notify_title))
				.setContentText(getService().getString(R.string.volguard_notify_text))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(getService(), 0, intent, 0))
				.build());
	}
}
