/*
 * Holds the range, step and unit for an integer preference, read from XML attributes or set in
 * code, and shows the persisted value as its summary. An optional UnitConverter maps the stored
 * number to the displayed one. The class registers nothing itself, so onPreferenceChange only has
 * an effect if a caller sets this object as a change listener.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.jalnetra.wearlibrary.R;

public class SeekBarPreference extends Preference implements Preference.OnPreferenceChangeListener {

    private int minValue;
    private int maxValue;
    private int stepValue;
    private String unit = "";
    private UnitConverter converter;

    public static interface UnitConverter {
        /**
         * Map the stored value to the displayed value
         */
        public int convert(int value);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekBarPreference(Context context) {
        super(context);
        init(null);
    }

    /**
     * With XML attributes, the defaults are 0 to 10 in steps of 1, and the unit becomes null when
     * its attribute is absent. Without attributes, all three numbers stay 0 and the unit stays "".
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
            minValue = a.getInt(R.styleable.SeekBarPreference_min, 0);
            maxValue = a.getInt(R.styleable.SeekBarPreference_max, 10);
            stepValue = a.getInt(R.styleable.SeekBarPreference_step, 1);
            unit = a.getString(R.styleable.SeekBarPreference_unit);
        }
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getStepValue() {
        return stepValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public String getUnit() {
        return unit;
    }

    public UnitConverter getUnitConverter() {
        return converter;
    }

    public void setUnit(String unit, UnitConverter converter) {
        this.unit = unit;
        this.converter = converter;
    }

    @Override
    public CharSequence getSummary() {
        int i = getPersistedInt(0);
        if (converter != null) {
            i = converter.convert(i);
        }
        return i + " " + unit;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (getKey().equals(preference.getKey())) {
            return true;
        } else {
            return false;
        }
    }
}
