/*
 * A list preference whose value is stored as an int, while the list machinery still works with
 * strings: persistString decodes the text to an int, and getPersistedString turns the stored int
 * back into text. The free-entry dialog gets a numeric keyboard, and typed values can be limited
 * to a range set through setMinMaxValues.
 */
package ua.norlero.util;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class IntListExPreference extends ListExPreference
{
    private int mMinValue = 0;
    private int mMaxValue = 0;

    public IntListExPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The range check applies only when minValue is below maxValue, so the initial 0 and 0 leaves
     * it off.
     */
    public void setMinMaxValues(int minValue, int maxValue)
    {
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    @Override
    protected boolean persistString(String value)
    {
        // As in the edit-text variant, an empty string is saved as 0 instead of failing to parse.
        return super.persistInt((value.equals("")) ? 0 : Integer.decode(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        return String.valueOf(super.getPersistedInt((defaultReturnValue == null) ? 0
                : Integer.decode(defaultReturnValue)));
    }

    @Override
    protected void onDirectInputDialog(ListExPreference.DirectInputDialog dialog)
    {
        super.onDirectInputDialog(dialog);
        dialog.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected boolean validateDirectInput(String value)
    {
      boolean res = super.validateDirectInput(value);
      // Example: with a range of 1 to 10, "5" passes and "11" fails. "0x5" also fails, because
      // parseInt reads only decimal, unlike the decode used when persisting.
      if ( res && mMinValue < mMaxValue ) {
          res = false;
          try {
              int val = Integer.parseInt(value);
              res = ( val >= mMinValue && val <= mMaxValue );
          }
          catch(Exception e) {
          }
      }
      return res;
    }
}
