/*
 * A preference whose value is a float between a minimum and a maximum, edited with a seek bar that
 * always runs from 0 to 100. The limits, step, start value and display format come from XML
 * attributes read in the constructors. updateView maps the current value onto bar progress.
 * onProgressChanged maps progress back to a value, snaps it to the step and clamps it to the
 * limits. It then either stores the value or, if the change listener refuses it, moves the bar
 * back. onSetInitialValue loads the persisted float or stores the supplied default.
 */
package com.dalnono.prontoapp.android.view.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.util.DebugLog;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Namespace of the standard defaultValue and max attributes.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	
	/**
	 * Namespace of the custom min, interval and formatValue attributes.
	 */
	private static final String DALNONO_SETTINGS_NS ="http://com.dalnono.prontoapp.android.view.settings";
	private SeekBar mSeekBar;
	private TextView mPrefValue;
	private float currentValue;
	private float realMaxValue = 100;
	private float realMinValue = 0;
	/**
	 * Step size that new values are snapped to.
	 */
	private float realInterval = 1;
	/**
	 * String.format pattern for the displayed value, "%.2f" when the attribute is absent.
	 */
	private String formatValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreferenceAttrbutes(context,attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPreferenceAttrbutes(context,attrs);
	}
	
	private void initPreferenceAttrbutes(Context context,AttributeSet attrs){
	    // defaultValue and max are read as ints, min and interval as floats; the start value is 6
	    // when no default is given.
	    currentValue = attrs.getAttributeIntValue(ANDROID_NS,"defaultValue", 6);
	    realMaxValue = attrs.getAttributeIntValue(ANDROID_NS,"max", 100);
	    realMinValue = attrs.getAttributeFloatValue(DALNONO_SETTINGS_NS,"min", 0);
	    realInterval = attrs.getAttributeFloatValue(DALNONO_SETTINGS_NS,"interval", 1);
	    formatValue = attrs.getAttributeValue(DALNONO_SETTINGS_NS,"formatValue") != null ? attrs.getAttributeValue(DALNONO_SETTINGS_NS,"formatValue") : "%.2f";
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
	    RelativeLayout layout = null;
	    try {
	        LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        layout = (RelativeLayout)mInflater.inflate(R.layout.seekbar_preference, parent, false);
	    }
	    catch(Exception e) {
	    	DebugLog.err("Error creating seek bar preference", e);
	    }
	    // If inflation failed, layout is null and updateView logs the resulting error, so this
	    // returns null instead of throwing.
	    updateView(layout);
	    return layout;
	}

	
	protected void updateView(View view) {
	    try {
	        RelativeLayout layout = (RelativeLayout)view;
	        mSeekBar = (SeekBar) view.findViewById(R.id.seekBarPref);
	        mSeekBar.setOnSeekBarChangeListener(this);
	        // The bar always has 0..100 positions; the arithmetic below scales them to the real
	        // range.
	        mSeekBar.setMax(100);
	        mPrefValue = ((TextView)layout.findViewById(R.id.seekBarPrefValue));
	        mPrefValue.setText(String.format(formatValue, currentValue));
	        
	        // Example: min 0, max 10, value 2.5 gives progress round(250 / 10) = 25.
	        mSeekBar.setProgress(Math.round((100 * (currentValue - realMinValue)) / (realMaxValue - realMinValue)));
	    } catch(Exception e) {
	    	DebugLog.err("Error updating seek bar preference", e);
	    }
	}
	
	public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
		// Example: min 0, max 10, interval 0.5, progress 37 gives 0 + 10 * 37 / 100 = 3.7; then
		// 3.7 / 0.5 = 7.4 rounds to 7, and 7 * 0.5 = 3.5.
		float newValue = realMinValue + (realMaxValue - realMinValue)*progress/100;
		newValue = Math.round(newValue / realInterval) * realInterval;
		
		// Snapping can step past a limit when the range is not a multiple of the interval, so the
		// value is clamped afterwards.
		if(newValue > realMaxValue) newValue = realMaxValue;
		else if(newValue < realMinValue) newValue = realMinValue;
		
		if(callChangeListener(newValue)) {
			currentValue = newValue;
	        mPrefValue.setText(String.format(formatValue, newValue));
			persistFloat(newValue);
		} else {
			// For a refused change, the bar goes back to the position of the last accepted value.
			seek.setProgress(Math.round(100*(currentValue - realMinValue)/(realMaxValue - realMinValue)));
		}
	}
	
	public void onStartTrackingTouch(SeekBar seek) {}
	
	public void onStopTrackingTouch(SeekBar seek) {
		// The display is refreshed once the drag ends, not on each progress step.
		notifyChanged();
	}

	@Override 
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
	    if(restore){
	        try {
	            // Uses the attribute default when nothing is stored yet.
	            currentValue=getPersistedFloat(currentValue);
	        } catch(Exception e) {
	            DebugLog.err("Error onSetInitialValue", e);
	        }
	    } else {
	        // With no stored value, the default becomes both the stored value and the current
	        // value.
	        this.persistFloat((Float)defaultValue);
	        currentValue=(Float)defaultValue;
	    }
	}
}
