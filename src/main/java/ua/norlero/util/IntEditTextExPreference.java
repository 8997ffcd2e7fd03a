package ua.norlero.util;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class IntEditTextExPreference extends EditTextExPreference
{
    public IntEditTextExPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected Object getValue()
    {
        // Integer.decode accepts "0x"/"#" hex and leading-zero octal forms, so "010" reads as 8;
        // an empty or missing text reads as 0, as persistString stores it; a non-numeric text
        // throws NumberFormatException.
        Object text = super.getValue();
        return (text == null || text.equals("")) ? 0 : Integer.decode(text.toString());
    }

    @Override
    protected boolean persistString(String value)
    {
        // Stored as an int rather than a string; an empty field is saved as 0 instead of failing
        // to parse.
        return super.persistInt((value.equals("")) ? 0
                : Integer.decode(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        // The string default is turned into an int default, and the stored int is handed back as
        // text so the string-based parent keeps working.
        return String.valueOf(super.getPersistedInt((defaultReturnValue == null) ? 0
                : Integer.decode(defaultReturnValue)));
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView,
            EditText editText)
    {
        // Set before the parent adds the field, so the numeric keyboard is already in place when
        // the dialog is built.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        super.onAddEditTextToDialogView(dialogView, editText);
    }
}
