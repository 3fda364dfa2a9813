/*
 * Lets the user pick a day on a scrolling calendar and returns it as the GregorianCalendar extra
 * EXTRA_DATE with RESULT_OK. Tapping a day replaces the calendar with that date in large text. A
 * Handler then finishes the activity after one second. Tapping the text within that second cancels
 * the timer and rebuilds the calendar with the tapped day marked. The highlight color, Sunday
 * color, first weekday and the date pattern for the large text all travel as intent extras.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.views.CalendarViewActivityLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date picker activity.
 * 
 * Extras:
 *   EXTRA_DATE: GregorianCalendar: Initial selected date, set to EXTRA_DATE in result.
 */
public class DatePickerActivity extends WearActivityBase {

    public static final String EXTRA_DATE = "EXTRA_DATE";
    private static final String EXTRA_COLOR = "EXTRA_COLOR";
    private static final String EXTRA_SUNDAY_COLOR = "EXTRA_SUNDAY_COLOR";
    private static final String EXTRA_WEEK_START = "EXTRA_WEEK_START";
    private static final String EXTRA_SELECTED_FORMAT = "EXTRA_SELECTED_FORMAT";

    /**
     * Uses 0 for both colors, so the theme color and the layout's own Sunday color apply, and
     * weeks start on Sunday.
     */
    public static void show(Activity from, int intentCode, GregorianCalendar initialDate, String selectedFormat) {
        show(from, intentCode, initialDate, 0, 0, Calendar.SUNDAY, selectedFormat);
    }

    public static void show(Activity from, int intentCode,
            GregorianCalendar initialDate, int color, int sundayColor, int firstDayOfWeek, String selectedFormat) {
        Intent intent = new Intent(from, DatePickerActivity.class);
        intent.putExtra(EXTRA_DATE, initialDate);
        intent.putExtra(EXTRA_WEEK_START, firstDayOfWeek);
        intent.putExtra(EXTRA_SELECTED_FORMAT, selectedFormat);
        // Zero means no color was chosen: the extra is left out so showCalendar falls back to its
        // default.
        if (color != 0) {
            intent.putExtra(EXTRA_COLOR, color);
        }
        if (sundayColor != 0) {
            intent.putExtra(EXTRA_SUNDAY_COLOR, sundayColor);
        }
        from.startActivityForResult(intent, intentCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        hidePurchaseButton();

        GregorianCalendar initiallySelected = (GregorianCalendar)getIntent().getSerializableExtra(EXTRA_DATE);
        showCalendar(initiallySelected);
    }


    /**
     * Rebuilds the whole layout on each call. This lets returning from the picked-date view show a
     * fresh calendar that is scrolled to and marks the new date.
     */
    private void showCalendar(final GregorianCalendar initiallySelected) {

        final CalendarViewActivityLayout layout = new CalendarViewActivityLayout(this);
        setContentView(layout);
        
        layout.setOnDateClickListener(new CalendarViewActivityLayout.OnDateClickListener() {
            @Override
            public void onDateLongClick(GregorianCalendar date) {
            }
            @Override
            public void onDateClick(GregorianCalendar date) {
                VibrationAndSound.playTouchFeedback(DatePickerActivity.this);
                showPickedDate(date);
            }
        });
        
        if (getIntent().hasExtra(EXTRA_SUNDAY_COLOR))
            layout.setSundayColor(getIntent().getIntExtra(EXTRA_SUNDAY_COLOR, 0));
        layout.setZoom(7, 2, getIntent().getIntExtra(EXTRA_WEEK_START, Calendar.SUNDAY));
        // The marked day uses EXTRA_COLOR, or the theme's action color when it is absent.
        layout.markDay(initiallySelected, getIntent().getIntExtra(EXTRA_COLOR,
            AndroidHelper.getThemeColor(this, R.attr.app_theme_action)));
        layout.scrollTo(initiallySelected);
    }

    
    private void showPickedDate(final GregorianCalendar date) {
        
        // shows the picked date in big text that the user can click to change the selection
        
        final Runnable runnable = new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DATE, date);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        // The same Handler and Runnable instances are kept so the click below can remove exactly
        // the pending callback.
        final Handler handler = new Handler();
        TextView text = new TextView(this);
        text.setTextColor(AndroidHelper.getThemeColor(this, R.attr.app_theme_text_dark));
        text.setGravity(Gravity.CENTER);
        text.setTypeface(Typeface.create("sans-serif-condensed-light", 0));
        text.setTextSize(48f);
        // With no pattern, the locale's short date format is used. A pattern such as "EEE d" would
        // show the weekday abbreviation and the day number.
        String format = getIntent().getStringExtra(EXTRA_SELECTED_FORMAT);
        DateFormat selectedFormat = format != null ? new SimpleDateFormat(format) :
                SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        text.setText(selectedFormat.format(date.getTime()));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the callback first matters, otherwise the pending runnable would still
                // finish with this date after the calendar is back.
                handler.removeCallbacks(runnable);
                showCalendar(date);
            }
        });
        setContentView(text);
        
        // The result is delivered 1000 ms after the tap unless the text is clicked first.
        handler.postDelayed(runnable, 1000);
    }

}
