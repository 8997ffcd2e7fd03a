package ua.norlero.util;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ua.norlero.handyphone.R;

public class EditTextExPreference extends EditTextPreference {

    private OnDisplayValue mOnFormatTextHandler;
	
    public EditTextExPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
            // Adds the widget that shows the current value beside the title.
            setWidgetLayoutResource(R.layout.preference_widget_ex);

	}

	protected void onBindView(View view) {
		super.onBindView(view);
        TextView widgetView = (TextView) view.findViewById(R.id.preference_widget_ex);
        if (widgetView != null) {
            widgetView.setText(getDisplayValue());
        }
	}
	
	/**
	 * Subclasses override this to supply their own typed value. The display and formatter receive
	 * whatever it returns.
	 */
	protected Object getValue() {
		return getText();
	}
	
	/**
	 * Without a handler this shows the value's text, or nothing while the value is null.
	 */
	protected CharSequence getDisplayValue() {
		Object value = getValue();
		return mOnFormatTextHandler != null ? 
				mOnFormatTextHandler.onDisplayValue(EditTextExPreference.this, value) :
					value != null ? value.toString() : "";
	}

    /**
     * Sets the callback to be invoked for format text value
     *
     * @param handler The callback to be invoked
     */
	public void setOnFormatTextHandler(OnDisplayValue handler) {
		mOnFormatTextHandler = handler;
	}

    /**
     * Applies the default to the UI immediately when it is set from code. A value already stored
     * in preferences takes priority over the default.
     */
    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // If no value exists in shared preferences then update UI
        if (shouldPersist() && getSharedPreferences().contains(getKey())) {
            onSetInitialValue(true, null);
        } else if (defaultValue != null)  {
            onSetInitialValue(false, defaultValue);
        }
    }

    public interface OnDisplayValue {

		/**
		 * Called when Preference value formatting is required to be set on
         * the corresponding View when binding a {@link android.preference.Preference} to the view.
         *
         * @param preference The Preference whose value formatting should be changed
         * @param value The Preference new value
         * @return Text for preference display
         */
        CharSequence onDisplayValue(Preference preference, Object value);

    }
    
}
