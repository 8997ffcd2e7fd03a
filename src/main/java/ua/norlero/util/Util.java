/*
 * Static helpers: a debuggable-build check, notification sound playback built on getMediaPlayer, a
 * short screen wake lock, and readable names for telephony call states.
 */
package ua.norlero.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

public class Util
{
    public static boolean isDebuggable(Context ctx) {
        boolean result = false;
        try {
            // Any failure in the package lookup leaves the result false.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            result = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
       } catch (Exception e) {}
       return result;
    }

    public static MediaPlayer playNotifySound(final Context context, final String uri,
        final MediaPlayer.OnCompletionListener completionListener)
    {
        ALog.d("Playing sound: " + uri);
        // A null player means the uri was empty or could not be prepared; nothing plays, and null
        // is returned.
        MediaPlayer mp = Util.getMediaPlayer(context, uri, AudioManager.STREAM_NOTIFICATION);
        if ( mp != null ) {
            // Without a caller listener, the player releases itself when playback completes; a
            // caller that passes its own listener takes over releasing it.
            mp.setOnCompletionListener( (completionListener == null) ?
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                }
                : completionListener );
            mp.start();
        }
        return mp;
    }

    public static MediaPlayer playNotifySound(Context context, String uri)
    {
        return playNotifySound(context, uri, null);
    }
    
    public static MediaPlayer getMediaPlayer(Context context, String uri, int streamType)
    {
        MediaPlayer mp = null;
        // An empty uri means no sound, and null is returned without creating a player.
        if ( !"".equals(uri) )
        {
            mp = new MediaPlayer();
            try
            {
                mp.setDataSource(context, Uri.parse(uri));
                mp.setAudioStreamType(streamType);
                // prepare runs synchronously, so the player is ready to start when the method
                // returns. On any failure the player is released and null is returned, so callers
                // never receive a half-configured player.
                mp.prepare();
            }
            catch (Exception e)
            {
                ALog.d( e.getMessage() );
                mp.release();
                mp = null;
            }
        }
        return mp;
    }

    @SuppressLint("Wakelock")
    public static void wakeScreen(Context context, String tag) 
    {
       final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
       // Below Honeycomb the bright lock replaces the dim one. ACQUIRE_CAUSES_WAKEUP turns the
       // screen on instead of only keeping it on.
       int flags = PowerManager.SCREEN_DIM_WAKE_LOCK;
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
           flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
               
       PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.ACQUIRE_CAUSES_WAKEUP | flags, tag);
       // The timed acquire releases the lock by itself after 8000 ms, so callers do not release
       // it.
       wl.acquire(8000L); // 8 sec
    }
    
    public static String getCallStateName(int state)
    {
        String res = null;
        switch (state)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                res = "IDLE";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                res = "RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                res = "OFFHOOK";
                break;
        }
        
        // Any other state returns null.
        return res;
    }
}
