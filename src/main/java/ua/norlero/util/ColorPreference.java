/*
 * A list preference whose entry values are color strings read with Integer.decode, so hex and
 * decimal forms compare by number. onBindView paints the current color as an opaque widget
 * background. The dialog lists entries through ColorArrayAdapter, each with a color mark and a
 * check on mCurIndex. A tap records the index, reports a positive click and dismisses, and
 * onDialogClosed then stores the entry value at that index if the change listener allows it.
 */
package ua.norlero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import ua.norlero.handyphone.R;

/**
 * A list preference whose values are colors; shows a color mark for the
 * current value and for each entry of the selection dialog.
 */
public class ColorPreference extends IntListExPreference {

	/**
	 * Index of the checked entry; set when the dialog is built and on each tap, and -1 when the
	 * current value matches no entry.
	 */
	private int mCurIndex;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPreference(Context context) {
		this(context, null);
	}

	protected void onBindView(View view) {
		super.onBindView(view);
		TextView widgetView = (TextView) view.findViewById(R.id.preference_widget_ex);
		if (widgetView != null) {
			widgetView.setText(null);
			widgetView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.color_box, 0, 0, 0);
			// Alpha is forced opaque: "0xFF0000" decodes to 0x00FF0000, which becomes 0xFFFF0000,
			// opaque red.
			widgetView.setBackgroundColor(0xFF000000 | Integer.decode(getValue()));
		}
	}

	@Override
	protected void onPrepareDialogBuilder (AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		mCurIndex = findIndexOfValue(getValue()); 
		builder.setSingleChoiceItems(new ColorArrayAdapter(), mCurIndex, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCurIndex = which;
						// Records the positive button as the one pressed, so the dismiss that
						// follows reports positiveResult true to onDialogClosed.
						ColorPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						dialog.dismiss();
					}
				});
	}
	
	protected void onDialogClosed(boolean positiveResult) {
	    super.onDialogClosed(positiveResult);
	    CharSequence[] values = getEntryValues();
	    if (positiveResult && (mCurIndex >= 0) && (values != null)) {
	    	String value = values[mCurIndex].toString();
	        // The change listener can veto the new value.
	        if (callChangeListener(value)) {
	            setValue(value);
	        }
	    }
	}
	

	@Override
	public int findIndexOfValue(String value) {
		// Compares numerically, so "0xFF", "#FF" and "255" match the same entry; the search runs
		// from the end, so among duplicates the last one wins.
		int ivalue = Integer.decode(value);
		CharSequence[] values;
		if ((values = getEntryValues()) != null) {
			for (int i = values.length - 1 ; i >= 0; i--) {
				if (Integer.decode(values[i].toString()) == ivalue) return i;
			}
		}		
		return -1;
	}

	private class ColorArrayAdapter extends ArrayAdapter<CharSequence> {

		public ColorArrayAdapter() {
			super(ColorPreference.this.getContext(), R.layout.preference_color_select,
					android.R.id.text1, getEntries());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = super.getView(position, convertView, parent);
			CheckedTextView cview = (CheckedTextView)item.findViewById(android.R.id.text1);	
			// The check follows mCurIndex, the dialog's own selection.
			cview.setChecked((position == mCurIndex));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				cview.setTextColor(Color.BLACK); 
			}
			CharSequence[] colors = getEntryValues();
			ImageView colorMark = (ImageView) item
					.findViewById(R.id.preference_color_mark);
			colorMark.setBackgroundColor(Integer.decode(colors[position].toString()) | 0xFF000000);
			return item;
		}

	}

}
