/*
 * Shows an on or off label in the row widget for a boolean kept in shared preferences under the
 * preference key plus "_enabled", not under the key itself. setValue writes that flag and
 * refreshes the label.
 */
package ua.norlero.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ua.norlero.handyphone.R;

public class StatePreference extends Preference 
{
    private String mOnLabel;
    private String mOffLabel;
    
    private TextView mWidget;

    public StatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_ex);
        mOnLabel = context.getString(R.string.statepref_on);
        mOffLabel = context.getString(R.string.statepref_off);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The widget is kept so that setValue can refresh the label later; until the first bind it
        // is null, and updateControl does nothing.
        mWidget = (TextView) view.findViewById(R.id.preference_widget_ex);
        updateControl();
    }
    
    public void updateControl()
    {
        if ( mWidget != null )
        {
            // A missing flag reads as off.
            boolean isOn = getSharedPreferences().getBoolean(getKey()+"_enabled", false);
            mWidget.setText( (isOn) ? mOnLabel 
                                    : mOffLabel);
        }
    }
    
    public void setValue(boolean enable) {
        getSharedPreferences()
            .edit()
            .putBoolean(getKey()+"_enabled", enable)
            .commit();
        updateControl();
    }
}
