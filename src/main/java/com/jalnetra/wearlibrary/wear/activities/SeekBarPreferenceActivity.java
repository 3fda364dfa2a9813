/*
 * Edits one integer setting on a seek bar and returns the chosen value with its preference key.
 * show passes the key, label, unit, current value, range and step in the intent and stores the
 * optional unit converter in a static field. onCreate maps the range onto the seek bar's
 * zero-based progress and updates the shown value as the bar moves. A save action in the action
 * drawer returns EXTRA_PREF_KEY and EXTRA_CURRENT_VALUE with RESULT_OK.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.SeekBarPreference;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;

public class SeekBarPreferenceActivity extends WearActivityBase {

	private static final String LOG_TAG = SeekBarPreferenceActivity.class.getName();
	public static final String EXTRA_PREF_KEY = "EXTRA_PREF_KEY";
	public static final String EXTRA_CURRENT_VALUE = "EXTRA_CURRENT_VALUE";
	private static final String EXTRA_PREF_DESCRIPTION = "EXTRA_PREF_DESCRIPTION";
	private static final String EXTRA_PREF_UNIT = "EXTRA_PREF_UNIT";
	private static final String EXTRA_MAX_VALUE = "EXTRA_MAX_VALUE";
	private static final String EXTRA_MIN_VALUE = "EXTRA_MIN_VALUE";
	private static final String EXTRA_STEP_VALUE = "EXTRA_STEP_VALUE";

	/**
	 * Passed outside the intent and read by the next onCreate, so it holds whatever the latest
	 * show call gave, possibly null, and is shared by all instances.
	 */
	private static SeekBarPreference.UnitConverter passedUnitConverter;

	/**
	 * A field because the seek bar listener updates it and the save action reads it after onCreate
	 * returns.
	 */
	private int currentValue;

	public static void show(Activity activity, String prefKey, String prefDescription, String unit,
			SeekBarPreference.UnitConverter converter, int currentValue, int maxValue, int minValue, int stepValue, int requestCode) {

		Intent intent = new Intent(activity, SeekBarPreferenceActivity.class);

		intent.putExtra(EXTRA_PREF_KEY, prefKey);
		intent.putExtra(EXTRA_PREF_DESCRIPTION, prefDescription);
		intent.putExtra(EXTRA_PREF_UNIT, unit);
		intent.putExtra(EXTRA_CURRENT_VALUE, currentValue);
		intent.putExtra(EXTRA_MAX_VALUE, maxValue);
		intent.putExtra(EXTRA_MIN_VALUE, minValue);
		intent.putExtra(EXTRA_STEP_VALUE, stepValue);
		passedUnitConverter = converter;

		activity.startActivityForResult(intent, requestCode);

	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		getLayoutInflater();
		
        LayoutInflater inflater2 = LayoutInflater.from(this);
		final View v = inflater2.inflate(R.layout.seek_bar_pref_view, null);
		
		this.setContentView(v);
	
		final String prefKey = getIntent().getStringExtra(EXTRA_PREF_KEY);
		String prefDescription = getIntent().getStringExtra(EXTRA_PREF_DESCRIPTION);
		final String unit = getIntent().getStringExtra(EXTRA_PREF_UNIT);
		final SeekBarPreference.UnitConverter unitConverter = passedUnitConverter;
		currentValue = getIntent().getIntExtra(EXTRA_CURRENT_VALUE, 0);
		// Defaults when extras are missing: range 0 to 10, step 1, current 0.
		final int maxValue = getIntent().getIntExtra(EXTRA_MAX_VALUE, 10);
		final int minValue = getIntent().getIntExtra(EXTRA_MIN_VALUE, 0);
		final int stepValue = getIntent().getIntExtra(EXTRA_STEP_VALUE, 1);
		
		v.setBackgroundColor(AndroidHelper.getThemeColor(SeekBarPreferenceActivity.this, R.attr.app_theme_background));
	
		final TextView prefTitleView = ((TextView) v.findViewById(R.id.pref_title_view));
		prefTitleView.setText(prefDescription);
		
		final TextView prefValueView = ((TextView) v.findViewById(R.id.pref_value_view));
		
		// The label shows the converted value with the unit appended directly, while the raw value
		// is what gets returned.
		prefValueView.setText(String.valueOf(convert(unitConverter, currentValue)) + unit);
		
		SeekBar seekBar = ((SeekBar) v.findViewById(R.id.pref_seek_bar));
		// Progress starts at 0, so the range is shifted by minValue: min 5, max 30 and current 15
		// give max 25 and progress 10.
		seekBar.setMax(maxValue-minValue);
		seekBar.setProgress(currentValue-minValue);
		
		getDrawer().addAction().setAction(R.drawable.action_check, R.string.settings_seek_bar_save, new ActivityActionDrawerItem.OnActionListener() {
			
			@Override
			public boolean onInterceptDelay() {
				return false;
			}
			
			@Override
			public void onClick() {
				Intent intent = new Intent();	
				intent.putExtra(EXTRA_PREF_KEY, prefKey);
				intent.putExtra(EXTRA_CURRENT_VALUE, currentValue);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Snaps down to a multiple of the step counted from minValue: with min 5 and step
				// 5, progress 13 becomes 10 and the value 15. stepValue must not be 0.
				progress = progress/stepValue * stepValue;
				currentValue = minValue + progress;
				prefValueView.setText(String.valueOf(convert(unitConverter, currentValue)) + unit);
			}
		});
		
		// show the action drawer hint
		getDrawer().peekActionMenu();
	}
	
	private int convert(SeekBarPreference.UnitConverter unitConverter, int val) {
		// Without a converter the raw value is shown.
		if(unitConverter != null)
			return unitConverter.convert(val);
		else
			return val;
	}
}
