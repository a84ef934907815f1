/*
 * A dialog preference that stores one integer chosen on a seek bar between a minimum and a
 * maximum. An optional checkbox, when ticked, stores DISABLED_VALUE instead. Bounds and default
 * come from XML attributes at construction, and the dialog view reloads the persisted value each
 * time it is built. Listeners keep iCurrentValue in step with the bar and the checkbox, and the
 * value is persisted only when the dialog closes with a positive result. The checkbox appears only
 * when setCheckBoxText has set non-empty text.
 */
package com.briravex.objects;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.contactphotosupdater.R;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	/**
	 * A sentinel stored while the checkbox is ticked; the value text shows iMinValue in its place.
	 */
	public static final int DISABLED_VALUE = -12345;
	
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res/com.briravex.objects.seekbar";
	private static final String ATTR_MIN_VALUE = "minValue";
	private static final String ATTR_MAX_VALUE = "maxValue";
	private static final String ATTR_DEFAULT_VALUE = "defaultValue";
    
	private static final int DEFAULT_MIN_VALUE = 0;
	private static final int DEFAULT_MAX_VALUE = 100;
	private static final int DEFAULT_CURRENT_VALUE = 100;
	
	private TextView iMinValueText, iMaxValueText;
	private TextView iValueText;
	private int iMinValue, iMaxValue, iDefaultValue, iCurrentValue;
	private String iCheckBoxText;
	private boolean iIsChecked;
	private SeekBar iSeekBar;
	private CheckBox iCheckBox;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// minValue and maxValue come from the custom namespace and defaultValue from the android
		// one. Missing attributes fall back to 0, 100 and 100.
		iMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
		iMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
		iDefaultValue = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
		iCheckBoxText = "";
	}

	@Override 
	protected View onCreateDialogView() {
        iCurrentValue = getPersistedInt(iDefaultValue);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_slider, null);
        iMinValueText = (TextView)view.findViewById(R.id.min_value);
        iMinValueText.setText(Integer.toString(iMinValue));
        iMaxValueText = (TextView)view.findViewById(R.id.max_value);
        iMaxValueText.setText(Integer.toString(iMaxValue));
        iValueText = (TextView)view.findViewById(R.id.current_value);
        iValueText.setText(Integer.toString(iCurrentValue == DISABLED_VALUE ? iMinValue : iCurrentValue));
        iSeekBar = (SeekBar)view.findViewById(R.id.seek_bar);
        // The bar works in offsets from iMinValue. With min 10 and max 50 it spans 0 to 40, and a
        // stored 25 sets progress 15.
        iSeekBar.setMax(iMaxValue - iMinValue);
        iSeekBar.setProgress(iCurrentValue - iMinValue);
        iSeekBar.setOnSeekBarChangeListener(this);
        iCheckBox = (CheckBox)view.findViewById(R.id.checkbox);
        iCheckBox.setText(iCheckBoxText);
        iCheckBox.setOnClickListener(this);
        iCheckBox.setVisibility(iCheckBoxText.equals("") ? View.GONE : View.VISIBLE);
        iCheckBox.setChecked(iCurrentValue == SeekBarPreference.DISABLED_VALUE);
        // Running the click handler once applies the initial checked state: it disables the bar
        // and the text and keeps the sentinel when the stored value is DISABLED_VALUE.
        if (iCheckBox.getVisibility() == View.VISIBLE) this.onClick(iCheckBox);
        return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// A ticked checkbox takes precedence over the slider position, and the change listener
			// receives the same value that was persisted.
			int value = iCheckBox.isChecked() ? DISABLED_VALUE : iCurrentValue;
			if (shouldPersist()) persistInt(value);
			notifyChanged();
			callChangeListener(value);
		}
	}


	@Override
	public void onClick(View view) {
		iSeekBar.setEnabled(! iCheckBox.isChecked());
		iValueText.setEnabled(! iCheckBox.isChecked());
		iIsChecked = iCheckBox.isChecked();
		// Unticking recomputes the value from the bar's current position, so the sentinel is not
		// kept.
		iCurrentValue = iCheckBox.isChecked() ? DISABLED_VALUE : iMinValue + iSeekBar.getProgress();
		iValueText.setText(Integer.toString(iCurrentValue == DISABLED_VALUE ? iMinValue : iCurrentValue));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Reverses the offset used in onCreateDialogView, so progress 15 with min 10 gives 25.
		iCurrentValue = iMinValue + progress;
		iValueText.setText(Integer.toString(iCurrentValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
	
	public int getDefaultValue() { return iDefaultValue; }
	/**
	 * These setters change only the fields. The bar's range and labels take the new values the
	 * next time the dialog view is built.
	 */
	public void setDefaultValue(int defaultValue) { iDefaultValue = defaultValue; }
	public int getMaxValue() { return iMaxValue; }
	public void setMaxValue(int maxValue) { iMaxValue = maxValue; }
	public int getMinValue() { return iMinValue; }
	public void setMinValue(int minValue) { iMinValue = minValue; }
	public void setCheckBoxText(int resource) { setCheckBoxText(getContext().getResources().getString(resource)); }
	/**
	 * Empty text hides the checkbox the next time the dialog view is built.
	 */
	public void setCheckBoxText(String text) { iCheckBoxText = text; }
	/**
	 * Reflects the checkbox as of the last click or dialog build, not the persisted value.
	 */
	public boolean isChecked() { return iIsChecked; }
}
