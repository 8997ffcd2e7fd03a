/*
 * A preference that holds a time of day as milliseconds since midnight in one persisted int.
 * Clicking opens a TimePickerDialog built from the stored value; onTimeSet converts the picked
 * hour and minute back to milliseconds, offers the result to the change listener, and persists it.
 * The row widget shows the time formatted in UTC, so the local zone offset does not shift it.
 * While the dialog is open, the preference is registered with the PreferenceManager so that
 * onActivityDestroy can close the dialog, and onDismiss undoes that registration.
 */
package ua.norlero.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.TimeZone;

import ua.norlero.handyphone.R;

public class TimePickerPreference extends Preference implements
               TimePickerDialog.OnTimeSetListener,
               DialogInterface.OnDismissListener,
               PreferenceManager.OnActivityDestroyListener
{
    private TimePickerDialog mDialog;
    private TextView mWidget;
    
    /**
     * 86,400,000 ms; used to move an out-of-range value back into a single day.
     */
    private static final int DAY_MILLIS = 24*60*60*1000;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_ex);
    }
    
    public int getValue()
    {
        return getPersistedInt(0);
    }
    
    // time in UTC msec
    public void setValue(int time)
    {
        // The value moves by at most one day: -3,600,000, an hour before midnight, becomes
        // 82,800,000, which shows as 23:00.
        if ( time < 0 )
            time += DAY_MILLIS;
        else
        if ( time > DAY_MILLIS )
            time -= DAY_MILLIS;
        
        persistInt(time);
        updateControl();
    }
    
    public void updateControl() {
        if ( mWidget != null )
        {
            DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
            // UTC formatting shows the stored offset unchanged; formatting in a zone at UTC+2
            // would show 34,200,000 as 11:30 instead of 9:30.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mWidget.setText( df.format(getPersistedInt(0)) );
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        mWidget = (TextView) view.findViewById(R.id.preference_widget_ex);
        updateControl();
    }

    @Override
    protected void onClick() {
        // Example: 34,200,000 ms gives 34200 s, so hour is 34200/3600 = 9 and minute is (34200 %
        // 3600)/60 = 30.
        int time = getValue()/1000;
        int hour = time/3600;
        int minute = (time%3600)/60;
        mDialog = new TimePickerDialog(getContext(), this, hour, minute,
                android.text.format.DateFormat.is24HourFormat(getContext()));
        mDialog.setOnDismissListener(this);
        registerOnActivityDestroyListener();
        mDialog.show();
        
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // A default attribute that is not an integer reads as 0, which is midnight.
        return Integer.valueOf( typedArray.getInt(index, 0) );
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValueObj) {
        Integer defaultValue = (Integer)defaultValueObj;
        // Nothing needs doing when restoring, since getValue reads the persisted int directly.
        if ( !restorePersistedValue && defaultValue != null ) {
            setValue(defaultValue);
        }
    }
    
    @Override
    public void onActivityDestroy() {
        if ( mDialog != null && mDialog.isShowing() ) {
            mDialog.dismiss();
        }
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // calc value and persist
        int newValue = (hourOfDay*3600+minute*60)*1000;
        // For 9:30 the value is (9*3600+30*60)*1000 = 34,200,000. A listener that returns false
        // keeps the old value.
        if ( callChangeListener(newValue) ) {
            setValue(newValue);
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after both OK and cancel; clearing the dialog lets onActivityDestroy skip it.
        mDialog = null;
        unregisterOnActivityDestroyListener();
    }

    protected void registerOnActivityDestroyListener()
    {
        PreferenceManager prefMgr = getPreferenceManager();
        try
        {
            @SuppressWarnings("rawtypes")
            Class spClass = prefMgr.getClass();
            // A reflection failure is only logged, and the dialog still shows.
            Method method = spClass.getDeclaredMethod(
                            "registerOnActivityDestroyListener",
                            PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(prefMgr, this);
        }
        catch (Exception e)
        {
            ALog.d("registerOnActivityDestroyListener: "+e.toString());
        }
    }
    
    protected void unregisterOnActivityDestroyListener()
    {
        PreferenceManager prefMgr = getPreferenceManager();
        try
        {
            @SuppressWarnings("rawtypes")
            Class spClass = prefMgr.getClass();
            Method method = spClass.getDeclaredMethod(
                "unregisterOnActivityDestroyListener",
                PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(prefMgr, this);
        }
        catch (Exception e)
        {
            ALog.d("unregisterOnActivityDestroyListener: " + e.toString());
        }
    }
}
