/*
 * Runs the app's background features as sub-services held in a fixed table. onStartCommand, or
 * onCreate on API 9 to 13 when the enable preference is set, calls startService. startService
 * reads each feature's enable flag and passes it to serviceControl, which creates, starts or stops
 * the HpSubService instance in that slot. stopService stops every slot, leaves foreground mode and
 * ends the service. Clients in the same process get the instance through LocalBinder and can call
 * serviceControl, setPriority and isStarted directly.
 */
package ua.norlero.handyphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import ua.norlero.util.ALog;

public class HandyPhoneService extends Service {

	//Service controls
    public static final int SVC_RING_ASCENDER = 1;
    public static final int SVC_DAYNIGHT_MGR = 2;
    public static final int SVC_POWER_EVENTS = 3;
    public static final int SVC_REMINDER = 4;
    public static final int SVC_VOLUME_GUARD = 5;
	
	/**
	 * One table slot per sub-service; svcInstance is null whenever that sub-service is not
	 * running.
	 */
	private class ServiceInfo {
		public ServiceInfo(int id
				, Class<? extends HpSubService> cl) {
			svcId = id;
			svcClass = cl;
		}
		int svcId;
		Class<? extends HpSubService> svcClass;
		HpSubService svcInstance = null; 
	}
	
	// ALERT!!! First service must start with SVC_RING_ASCENDER and incremented by 1 with every increment of service id
	private ServiceInfo[] mServices = {
		new ServiceInfo(SVC_RING_ASCENDER,HpRingAscender.class),
		new ServiceInfo(SVC_DAYNIGHT_MGR,HpDayNightManager.class),
		new ServiceInfo(SVC_POWER_EVENTS,HpPowerEvents.class),
		new ServiceInfo(SVC_REMINDER,HpReminder.class),
		new ServiceInfo(SVC_VOLUME_GUARD,HpVolumeGuard.class)
		};

	private SharedPreferences mPrefs;
    private boolean mServiceStarted;
    
    private PhoneStateHandler mPhoneStateHandler;

    /**
     * Created once per service object, so every onBind returns the same binder.
     */
    private IBinder mBinder = new LocalBinder();

    // Binder for clients in the same process
    public class LocalBinder extends Binder {
        HandyPhoneService getService() {
            return HandyPhoneService.this;
        }
    }

    public boolean isStarted() { return mServiceStarted; }
    
    public void stopService() {
    	// Repeated calls are no-ops until the service is started again.
    	if( !mServiceStarted) return;

    	setPriority(false);
    	stopAll();
    	stopSelf();
		// The flag is cleared only after stopAll, because serviceControl returns at once when the
		// service is not started and would then stop nothing.
		mServiceStarted = false;        	                        	        
		ALog.d("Service stopped.");
    }

	public void setPriority(boolean highPriority) {
		if( highPriority) {
			startForeground(AppGlob.ID_NOTIFY_FOREGROUND, getServiceNotification());
		}
		else {
			// true also removes the foreground notification.
			stopForeground(true);
		}
    }

    @Override
     public void onCreate() {
         super.onCreate();
         
        ALog.setContext(this);
        ALog.setLogFileName("HandyPhone.log");

        PreferencesUpdater.update(this);
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        mPhoneStateHandler = new PhoneStateHandler(this);
        
         ALog.d("HandyPhone service created.");
         
       // FROYO is API 8 and ICE_CREAM_SANDWICH is API 14, so this covers API 9 to 13 only.
       if( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
         mPrefs.getBoolean(AppGlob.KEY_PREF_GENERAL_ENABLESVC, false)) {
        	 // Below ICS the enabled service is started on creation
        	 startService();
         }
     }

     @Override
     public void onDestroy() {
    	 
        // Safe to reach without a prior start because stopService checks mServiceStarted first.
        stopService();

        mPhoneStateHandler = null;
        mPrefs = null;
        
     	ALog.d("HandyPhone service destroyed.");
         
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		startService();
		// START_STICKY has the system recreate the service after it is killed; startService reads
		// only preferences, so a redelivered null intent does no harm.
		return START_STICKY; 
    }

    private void startService() {
    	
    	// A second onStartCommand call does not restart the sub-services.
    	if( mServiceStarted) return;
    	
    	// Set before the serviceControl calls below, since serviceControl ignores requests while
    	// the flag is false.
    	mServiceStarted = true;

    	ALog.setLogToFile(mPrefs.getBoolean(AppGlob.PREF_DEBUG_MODE, false));
		ALog.setPreferencesLogging(mPrefs.getBoolean(AppGlob.PREF_DEBUG_MODE, false));
		
    	serviceControl(SVC_RING_ASCENDER, mPrefs.getBoolean(AppGlob.KEY_PREF_ASCEND_ENABLED, false));
    	serviceControl(SVC_POWER_EVENTS, mPrefs.getBoolean(AppGlob.KEY_PREF_POWER_ENABLED, false));
    	serviceControl(SVC_VOLUME_GUARD, mPrefs.getBoolean(AppGlob.KEY_PREF_VOLGUARD_ENABLED, false));
    	serviceControl(SVC_REMINDER, mPrefs.getBoolean(AppGlob.KEY_PREF_REMINDER_ENABLED, false));
    	serviceControl(SVC_DAYNIGHT_MGR, mPrefs.getBoolean(AppGlob.KEY_PREF_DAYNIGHT_ENABLED, false));
    	    	
		// This only raises priority; lowering it is done by setPriority(false) in stopService or
		// by a bound client.
		if( mPrefs.getBoolean(AppGlob.KEY_PREF_OPTIONS_PRIORITY, false)) setPriority(true);
		
		ALog.d("HandyPhone service started.");
    }

    private Notification getServiceNotification() {
    	
	     // Tapping the ongoing notification opens HpPreferencesActivity.
	     return	 new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_handyphone)
		        .setWhen(System.currentTimeMillis())
		        .setOngoing(true)
		        .setContentIntent(PendingIntent.getActivity(this, 0,		        
	        		    new Intent(this, HpPreferencesActivity.class), 0))
		        .setContentTitle(getString(R.string.app_name))
		        .setContentText(getString(R.string.text_priority_service))
		        .build();
    	}
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    public void serviceControl(int svc, boolean enable) {
    	// Ids map to slots by subtracting one: for example, SVC_POWER_EVENTS (3) maps to index 2,
    	// the HpPowerEvents slot; ids out of range are ignored without a message.
    	int svcIdx = svc - 1;
    	if( !mServiceStarted || svcIdx < 0 || svcIdx >= mServices.length) return;
    	ServiceInfo si = mServices[svcIdx];
    	if( enable) {
    		// Enabling a sub-service that is already running, or disabling one that is not,
    		// changes nothing.
    		if( si.svcInstance == null) {
				try{
	    			// Needs a public no-arg constructor. Any failure is logged and the service
	    			// keeps running without that sub-service; its slot is cleared, so a later
	    			// enable tries again.
	    			si.svcInstance = si.svcClass.newInstance();
	    			// The back-reference is set before start so the sub-service can reach the
	    			// service during start.
	    			si.svcInstance.setService(this);
	    			si.svcInstance.start();
				}
				catch (Exception e) {
					si.svcInstance = null;
					ALog.d("Exception: " + e.getMessage());
					e.printStackTrace();
				}
    		}
    	}
    	else {
    		if( si.svcInstance != null) {
    			si.svcInstance.stop();
    			// Clearing the slot makes the next enable build a fresh instance.
    			si.svcInstance = null;
    		}
    	}
    }
    
    private void stopAll() {
    	// Walks ids 1 to mServices.length, which relies on the ordering rule stated above the
    	// table.
    	for(int i=0; i < mServices.length; i++) {
    		serviceControl(i+1, false);
    	}
    }

	public PhoneStateHandler getPhoneStateHandler() {
		return mPhoneStateHandler;
	}

}
