/*
 * Extends the list preference with a value label in the row widget, an optional value format, and
 * a free-entry path. When direct input is enabled, the list dialog gets a neutral button that only
 * sets a flag; the onDismiss of the list dialog then opens a DirectInputDialog. That input dialog
 * reports its own dismissal back to the same onDismiss, which checks the text, reopens the dialog
 * if the text is rejected, or stores the value. While the input dialog exists, the preference
 * registers with the PreferenceManager so that onActivityDestroy can dismiss it.
 */
package ua.norlero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;

import ua.norlero.handyphone.R;

public class ListExPreference extends ListPreference
{
    /**
     * Format applied to the raw value when the value matches no list entry; getValue yields a
     * String, so the format receives a string argument.
     */
    private String mValueFormat;
    private boolean mIsDirectInput;
    private String mDirectInputMessage;
    
    /**
     * Set by the neutral button and used up in onDismiss; it carries the request from the closing
     * list dialog to the opening input dialog.
     */
    private boolean mShowDirectInputDialog;
    /**
     * Non-null only while the free-entry dialog exists; onDismiss uses it to tell which of the two
     * dialogs closed.
     */
    private DirectInputDialog mInputDialog;

    public ListExPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_ex);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        TextView widgetView = (TextView) view
                .findViewById(R.id.preference_widget_ex);
        if (widgetView != null)
        {
            // getEntry is null when the value matches no entry, for example a typed custom value.
            // The raw value is then shown instead; with the format "%s min" and the value "45",
            // the label reads "45 min".
            CharSequence entry = getEntry();
            if ( entry != null ) {
                // ok
            }
            else
            if ( mValueFormat == null ) {
                entry = getValue();
            }
            else {
                entry = String.format(mValueFormat, getValue());
            }
            widgetView.setText(entry);
        }
    }

    /**
     * Persist the preferences value to the SharedPreferences
     * store and notify the activity of the change.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        // notifyChanged makes bound views rebind, so onBindView refreshes the widget label.
        notifyChanged();
    }

    @Override
    public void setDefaultValue(Object defaultValue)
    {
        super.setDefaultValue(defaultValue);
        // Restore the persisted value if one is present, otherwise
        // apply the new default value.

        if (shouldPersist() && getSharedPreferences().contains(getKey()))
        {
            // Passing true makes the base class load the stored value, so no default argument is
            // needed here.
            onSetInitialValue(true, null);
        }
        else
        if (defaultValue != null) {
            onSetInitialValue(false, defaultValue);
        }
    }

    public void setValueFormat(String format) {
        mValueFormat = format;
    }
    
    public void setValueFormat(int id) {
        setValueFormat( getContext().getString(id) );
    }

    public void setDirectInput(boolean enable) {
        mIsDirectInput = enable;
    }

    public void setDirectInputMessage(String message) {
        mDirectInputMessage = message;
    }
    
    public void setDirectInputMessage(int id) {
        setDirectInputMessage( getContext().getString(id));
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        if ( mIsDirectInput ) {
            // The click only raises the flag; the list dialog then closes by itself, and onDismiss
            // opens the input dialog.
            builder.setNeutralButton(R.string.label_custom_value, 
                new DialogInterface.OnClickListener() {
        
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mShowDirectInputDialog = true;
                    }
                });
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // A null mInputDialog means the dismissed dialog is the list dialog.
        if ( mInputDialog == null ) {
            super.onDismiss(dialog);
            if ( mShowDirectInputDialog ) {
                mShowDirectInputDialog = false;
                mInputDialog = new DirectInputDialog();
                mInputDialog.create();
                // This subclass hook runs after create and before show, so it can adjust the edit
                // text before the user sees it.
                onDirectInputDialog(mInputDialog);
                registerOnActivityDestroyListener();
                // Sends the input dialog's dismissal back to this method, where it lands in the
                // else branch.
                mInputDialog.getDialog().setOnDismissListener(this);
                mInputDialog.show();
            }
        }
        else {
            if (mInputDialog.isOk()) {
                String value = mInputDialog.getValue();
                // Rejected text reopens the same dialog with the text kept. show resets the OK
                // flag, so a later cancel is not read as OK.
                if ( !validateDirectInput(value) ) {
                    mInputDialog.show();
                    return;
                }
                setValue(value);
            }
            // Reached after OK with valid text and after cancel alike, because the cancel button
            // has no listener and mIsOk stays false.
            unregisterOnActivityDestroyListener();
            mInputDialog = null;
        }
    }
    
    @Override
    public void onActivityDestroy()
    {
        super.onActivityDestroy();
         
        if ( mInputDialog != null ) {
            AlertDialog dialog = mInputDialog.getDialog();
            // Dismissing here also fires onDismiss, which unregisters the listener and clears
            // mInputDialog.
            if ( dialog.isShowing() ) {
                dialog.dismiss();
            }
        }
    }
    
    protected void onDirectInputDialog(DirectInputDialog dialog) {
    }
    
    /**
     * Hook for subclasses; the base accepts any text, including an empty one.
     */
    protected boolean validateDirectInput(String value) {
        return true;
    }
    
    public class DirectInputDialog implements DialogInterface.OnClickListener
    {
        // dialog to get value from user
        private AlertDialog mDialog;
        private EditText mEditText;
        private boolean mIsOk = false;
        
        public void create() {
            Context context = getContext();
            
            mEditText = new EditText(context, null);
            // Starts from the current stored value, so the user edits that value rather than
            // retyping it.
            mEditText.setText( ListExPreference.this.getValue() );
            
            AlertDialog.Builder builder = new  AlertDialog.Builder(context)
            .setTitle( getTitle() )
            .setMessage( mDirectInputMessage )
            .setPositiveButton(android.R.string.ok, this)
            .setNegativeButton(android.R.string.cancel, null)
            .setView(mEditText);
            
            mDialog = builder.create();
        }
        
        public void show() {
            mIsOk = false;
            mDialog.show();
        }

        public AlertDialog getDialog()
        {
            return mDialog;
        }
        
        public EditText getEditText()
        {
            return mEditText;
        }
        
        public String getValue() {
            return mEditText.getText().toString();
        }

        public boolean isOk()
        {
            return mIsOk;
        }

        /**
         * Only the OK button uses this listener, so any click that reaches here means OK.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            mIsOk = true;
        }
    }
    
    protected void registerOnActivityDestroyListener()
    {
        PreferenceManager prefMgr = getPreferenceManager();
        try
        {
            @SuppressWarnings("rawtypes")
            Class spClass = prefMgr.getClass();
            // The method is looked up by name with getDeclaredMethod and made accessible, so it
            // can be reached even if it is not public. Any failure is only logged, and the input
            // dialog still opens.
            Method method = spClass.getDeclaredMethod(
                            "registerOnActivityDestroyListener",
                            PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(prefMgr, this);
        }
        catch (Exception e)
        {
            ALog.d("registerOnActivityDestroyListener: " + e.toString());
        }
    }
    
    protected void unregisterOnActivityDestroyListener()
    {
        PreferenceManager prefMgr = getPreferenceManager();
        try
        {
            @SuppressWarnings("rawtypes")
            Class spClass = prefMgr.getClass();
            // Mirror of the registration, called from onDismiss once the input dialog is finished.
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
