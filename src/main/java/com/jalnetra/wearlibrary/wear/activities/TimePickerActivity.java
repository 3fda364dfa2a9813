/*
 * Shows a two-step clock-face picker for a time of day and returns it as a GregorianCalendar. The
 * first dial has twelve hour bullets plus a centre label that switches between the hours 0–11 and
 * 12–23. Tapping an hour switches the layout to a second dial of twelve five-minute bullets.
 * Picking a minute shows the chosen time for one second and then calls onTimePicked. The activity
 * overrides that hook to copy the year, month and day of the calendar it was given, set the picked
 * hour and minute, and finish with RESULT_OK.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.views.AmbientView;
import com.jalnetra.wearlibrary.wear.views.WearLinearLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerActivity extends WearActivityBase {
	public static final String EXTRA_DATE = "EXTRA_DATE";
	private static final String EXTRA_COLOR = "EXTRA_COLOR";
	
	/**
	 * Passes color 0, which means the theme's action color is kept for the bullets.
	 */
	public static void show(Activity activity, int requestCode, GregorianCalendar gregorianCalendar) {
		show(activity, requestCode, gregorianCalendar, 0);
	}
	
	public static void show(Activity activity, int requestCode, GregorianCalendar gregorianCalendar, int color) {
		Intent intent = new Intent(activity, TimePickerActivity.class);
		intent.putExtra(EXTRA_DATE, gregorianCalendar);
		intent.putExtra(EXTRA_COLOR, color);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The result calendar is built from this calendar's date fields plus the picked hour and
		// minute; the five-argument GregorianCalendar constructor leaves the seconds at zero.
		final GregorianCalendar calendar = (GregorianCalendar) getIntent().getSerializableExtra(EXTRA_DATE);
		int color = getIntent().getIntExtra(EXTRA_COLOR, 0);
		
		TimePickerLayout layout = new TimePickerLayout(this) {
			@Override
			protected void onTimePicked(int hour, int minute) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DATE, new GregorianCalendar(
						calendar.get(GregorianCalendar.YEAR),
						calendar.get(GregorianCalendar.MONTH),
						calendar.get(GregorianCalendar.DAY_OF_MONTH),
						hour,
						minute));
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		setContentView(layout);
		hidePurchaseButton();
		// setTime preselects the given hour and rounds its minute down to a multiple of five, so
		// the matching bullets are drawn in bold.
		layout.setTime(calendar);

		// Zero is the "no color" marker; any other color also derives the pressed shade.
		if (color != 0)
			layout.setBulletColor(color);
	}
	
	/**
	 * The layout holds the current selection and which dial is shown, and rebuilds its whole view
	 * tree on every refresh.
	 */
	private static class TimePickerLayout extends WearLinearLayout implements AmbientView {
		/**
		 * am chooses whether the hour dial shows 0–11 (true) or 12–23.
		 */
		private boolean am;
		private int hour,
					minute;
		/**
		 * When true, refresh draws the hour dial; when false, it draws the minute dial.
		 */
		private boolean showHours;
		private int bulletColor,
					bulletColorPressed;
		private Typeface typeFaceNormal;
		private Typeface typeFaceBold;
		
		public TimePickerLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}
		
		public TimePickerLayout(Context context) {
			super(context);
			init();
		}

		public TimePickerLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		private void init() {
			setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
			typeFaceNormal = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
			typeFaceBold = Typeface.create("sans-serif-condensed-light", Typeface.BOLD);
			bulletColor = AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action);
			bulletColorPressed = AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_pressed);
			// -1 matches no bullet, so nothing is bold until setTime is called or an hour is
			// tapped.
			hour = -1;
			minute = -1;
			am = true;
			showHours = true;
			refresh();
		}
		
		/**
		 * The pressed shade keeps the hue and saturation and scales the brightness by 0.8, so a
		 * brightness of 1.0 becomes 0.8.
		 */
		public void setBulletColor(int color) {
			bulletColor = color;
			float[] hsv = new float[3];
			Color.colorToHSV(bulletColor, hsv);
			hsv[2] *= 0.8f;
			bulletColorPressed = Color.HSVToColor(hsv);
			refresh();
		}
		
		public void setTime(GregorianCalendar calendar) {
			this.hour = calendar.get(Calendar.HOUR_OF_DAY);
			// Integer division rounds down to the five-minute grid: 37 becomes 35 and 4 becomes 0.
			this.minute = (calendar.get(Calendar.MINUTE) / 5) * 5;
			am = hour < 12;
			refresh();
		}
		
		private void refresh() {
			if (showHours)
				showHours();
			else
				showMinutes();
		}
		
		private void showHours() {
			// A fresh AbsoluteLayout replaces all children, so stale bullets and listeners never
			// remain from the previous dial.
			AbsoluteLayout absoluteLayout = new AbsoluteLayout(getContext());
			removeAllViews();
			addView(absoluteLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			final float scale = getResources().getDisplayMetrics().density;
			final int bulletSize = 40;
			final float padding = 21 * scale;
			
			final float w = getFullWatchScreenWidth();
			final float h = getFullWatchScreenHeight();
			final float x = w / 2;
			final float y = h / 2;
			// The lowest allowed bullet centre is the visible screen height minus the padding;
			// bullets that would fall below it are pulled up.
			final float movable = getVisibleWatchScreenHeight() - padding;
			// The dial is fitted to the shorter screen side, inset by the padding on both sides.
			final float diameter = Math.min(w, h) - 2 * padding;
			final float radius = diameter / 2;
			// 40 / 2 is integer division and gives exactly 20, so each bullet is 40 dp wide.
			final float bulletRadius = bulletSize / 2 * scale;
			final float innerRadius = 35 * scale;
			
			
			for (int i = 0; i < 12; i ++) {
				// Position i stands for hour i in the first half of the day and i + 12 in the
				// second, so 0 or 12 sits at the top.
				final int hour = this.am ? i : i + 12;
				final TextView hourView = new TextView(getContext());
				hourView.setTextColor(Color.WHITE);
				hourView.setGravity(Gravity.CENTER);
				hourView.setTypeface(hour == this.hour ? typeFaceBold : typeFaceNormal);
				hourView.setTextSize(16);
				hourView.setText(String.format("%02d", hour));
				hourView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping an hour records it and switches straight to the minute dial; the
						// am flag is not consulted again.
						TimePickerLayout.this.hour = hour;
						showHours = false;
						VibrationAndSound.playTouchFeedback(getContext());
						refresh();
					}
				});
				// The pressed state must be added before the empty state set, because
				// StateListDrawable uses the first state that matches.
				StateListDrawable hourBulletDrawable = new StateListDrawable();
				hourBulletDrawable.addState(new int[] {android.R.attr.state_pressed}, new TimeBulletDrawable(getContext(), bulletRadius, bulletColorPressed, true));
				hourBulletDrawable.addState(new int[] {}, new TimeBulletDrawable(getContext(), bulletRadius, bulletColor, true));
				hourView.setBackground(hourBulletDrawable);
				
				float r = radius;
				// on square screens push the bullets outward towards the corners
				if (!isRoundWatch()) {
					// alpha is the bullet's angle from the nearest axis, folded into 0–45 degrees.
					// For i = 1, alpha is 30: tan is about 0.577, sqrt(1.333) − 1 is about 0.155,
					// and 0.155 × 0.7 + 1 gives r of about 1.108 × radius. Bullets on the axes (i
					// = 0, 3, 6, 9) keep r = radius.
					float alpha = (i * 30) % 90f;
					if (alpha > 45)
						alpha = 90 - alpha;
					double s = Math.tan(alpha / 180f * Math.PI);
					float elliptizer = (float) Math.sqrt(s * s + 1) - 1f;
					elliptizer = Math.min(1.3f, elliptizer * .7f + 1);
					r = elliptizer * radius;
				}
				
				// Each step is 30 degrees (π/6). x uses sin and y uses −cos, so i = 0 is at the
				// top and the numbers run clockwise.
				float angle = ((float) i) / 6 * (float) Math.PI;
				float left = (float) Math.sin(angle) * r + x;
				float top = Math.min(movable, y - (float) Math.cos(angle) * r);
				
				absoluteLayout.addView(
						hourView,
						new AbsoluteLayout.LayoutParams(
								(int) (bulletRadius * 2), (int) (bulletRadius * 2),
								(int) (left - bulletRadius), (int) (top - bulletRadius)));
			}

			TextView amLabel = new TextView(getContext());
			amLabel.setTextColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
			amLabel.setGravity(Gravity.CENTER);
			amLabel.setTypeface(typeFaceNormal);
			amLabel.setTextSize(36);
			// Under 24-hour format the label shows "<12" or ">12" instead of AM/PM.
			amLabel.setText(
					DateFormat.is24HourFormat(getContext()) ?
						this.am ? "<12" : ">12" :
						this.am ? "AM" : "PM");
			amLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling only relabels the dial; the selected hour is kept until another
					// hour bullet is tapped.
					TimePickerLayout.this.am = !TimePickerLayout.this.am;
					refresh();
				}
			});
			absoluteLayout.addView(
					amLabel,
					new AbsoluteLayout.LayoutParams(
							(int) (innerRadius * 2), (int) (innerRadius * 2),
							(int) (x - innerRadius), (int) (y - innerRadius)));
		}
		
		private void showMinutes() {
			AbsoluteLayout absoluteLayout = new AbsoluteLayout(getContext());
			removeAllViews();
			addView(absoluteLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			final float scale = getResources().getDisplayMetrics().density;
			final int bulletSize = 40;
			final float padding = 21 * scale;
			
			final float w = getFullWatchScreenWidth();
			final float h = getFullWatchScreenHeight();
			final float x = w / 2;
			final float y = h / 2;
			final float movable = getVisibleWatchScreenHeight() - padding;
			final float diameter = Math.min(w, h) - 2 * padding;
			final float radius = diameter / 2;
			final float bulletRadius = bulletSize / 2 * scale;
			final float innerRadius = 35 * scale;
			
			
			for (int i = 0; i < 12; i ++) {
				// The twelve bullets show 00, 05, … 55.
				final int minute = i * 5;
				final TextView minuteView = new TextView(getContext());
				minuteView.setText(String.format("%02d", minute));
				minuteView.setTextColor(Color.WHITE);
				minuteView.setGravity(Gravity.CENTER);
				minuteView.setTypeface(minute == this.minute ? typeFaceBold : typeFaceNormal);
				minuteView.setTextSize(16);
				minuteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						VibrationAndSound.playTouchFeedback(getContext());
						// Here hour is the layout's selected hour field, set by the hour dial.
						showTimePicked(hour, minute);
					}
				});
				StateListDrawable minuteBulletDrawable = new StateListDrawable();
				minuteBulletDrawable.addState(new int[] {android.R.attr.state_pressed}, new TimeBulletDrawable(getContext(), bulletRadius, bulletColorPressed, true));
				minuteBulletDrawable.addState(new int[] {}, new TimeBulletDrawable(getContext(), bulletRadius, bulletColor, true));
				minuteView.setBackground(minuteBulletDrawable);
				
				float r = radius;
				// on square screens push the bullets outward towards the corners
				if (!isRoundWatch()) {
					float alpha = (i * 30) % 90f;
					if (alpha > 45)
						alpha = 90 - alpha;
					double s = Math.tan(alpha / 180f * Math.PI);
					float elliptizer = (float) Math.sqrt(s * s + 1) - 1f;
					elliptizer = Math.min(1.3f, elliptizer * .7f + 1);
					r = elliptizer * radius;
				}

				float angle = ((float) i) / 6 * (float) Math.PI;
				float left = (float) Math.sin(angle) * r + x;
				float top = Math.min(movable, y - (float) Math.cos(angle) * r);
				
				absoluteLayout.addView(
						minuteView,
						new AbsoluteLayout.LayoutParams(
								(int) (bulletRadius * 2), (int) (bulletRadius * 2),
								(int) (left - bulletRadius), (int) (top - bulletRadius)));
			}

			TextView hoursLabel = new TextView(getContext());
			hoursLabel.setTextColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
			hoursLabel.setGravity(Gravity.CENTER);
			hoursLabel.setTypeface(typeFaceNormal);
			hoursLabel.setTextSize(36);
			// In 12-hour format hour % 12 is shown, so 12 appears as 00 and 15 as 03; tapping the
			// label returns to the hour dial.
			hoursLabel.setText(
					DateFormat.is24HourFormat(getContext()) ?
						String.format("%02d", hour) + ":" :
						String.format("%02d", hour % 12) + ":");
			hoursLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showHours = true;
					refresh();
				}
			});
			absoluteLayout.addView(
					hoursLabel,
					new AbsoluteLayout.LayoutParams(
							(int) (innerRadius * 2), (int) (innerRadius * 2),
							(int) (x - innerRadius), (int) (y - innerRadius)));
		}
		
		/**
		 * Shows the chosen time in full screen and delivers it after 1000 ms. A tap within that
		 * second removes the pending runnable and returns to the hour dial, so onTimePicked is not
		 * called.
		 */
		private void showTimePicked(final int hour, final int minute){
			final Runnable runnable = new Runnable(){
				@Override
				public void run(){
					onTimePicked(hour, minute);
				}
			};
			
			TextView timePickedLabel = new TextView(getContext());
			timePickedLabel.setTextColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
			timePickedLabel.setGravity(Gravity.CENTER);
			timePickedLabel.setTypeface(typeFaceNormal);
			timePickedLabel.setTextSize(48);
			timePickedLabel.setText(
					String.format("%02d", hour) + ":" + String.format("%02d", minute) +
					(DateFormat.is24HourFormat(getContext()) ? "" : hour < 12 ? " AM" : " PM"));
			timePickedLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeCallbacks(runnable);
					showHours = true;
					refresh();
				}
			});
			
			removeAllViews();
			addView(timePickedLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			postDelayed(runnable, 1000);
		}
		
		@Override
		protected void onApplyWatchLayout() {
			super.onApplyWatchLayout();
			showHours();
		}
		
		/**
		 * A no-op hook; the activity's anonymous subclass overrides it to return the result.
		 */
		protected void onTimePicked(int hour, int minute) {
		}
		
		@Override
		public void onExitAmbient() {
			setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
		}
		
		@Override
		public void onEnterAmbient(Bundle ambientDetails) {
			setBackgroundColor(Color.BLACK);
		}
		
		@Override
		public void onUpdateAmbient() {
		}
	}
	
	/**
	 * Draws a circle for one bullet; every use in this file passes fill = true.
	 */
	private static class TimeBulletDrawable extends Drawable {
		private Context context;
		private Paint bulletPaint;
		private float radius;
		
		public TimeBulletDrawable(Context context, float radius, int color, boolean fill) {
			this.context = context;
			// Shrinks the radius by one dp, the density in pixels, so the anti-aliased edge stays
			// inside the view's bounds.
			this.radius = radius - context.getResources().getDisplayMetrics().density;
			bulletPaint = new Paint();
			bulletPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
			if (!fill)
				bulletPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
			bulletPaint.setColor(color);
			bulletPaint.setAntiAlias(true);
		}

		@Override
		public void draw(Canvas canvas) {
			// Half the height is used for both the x and y of the centre, which assumes square
			// bounds; every bullet view here is 2 × bulletRadius on each side.
			float size = getBounds().height() / 2f;
			canvas.drawCircle(size, size, radius, bulletPaint);
		}

		@Override
		public int getOpacity() {
			return 1;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
	}
}
