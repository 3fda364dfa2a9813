/*
 * Shows a form row button with a round icon and a label, and runs an OnActionListener when tapped.
 * If delay text is set, it first runs a countdown the user can cancel. It can also wrap an
 * asynchronous phone action. Every public setter ends in setAction0, which stores the listener,
 * label and delay text and rebuilds the round icon background for each press state. The click
 * handler reads those fields. Phone actions put the button into progress mode, call onExecute, and
 * restore the original action before passing the result on.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

public class FormButton extends FormView {

	
	/**
	 * Draws a circle of radius 23dp centred at (height/2, height/2), so it sits at the left end of
	 * a wide button, then draws a 20dp icon in the middle of that circle. For example, at density
	 * 2 and a bounds height of 100px, the circle has radius 46px at (50,50) and the icon fills
	 * 30..70 on both axes.
	 */
	private static class BulletWithIconDrawable extends Drawable {

		private Context context;
		private Paint bulletPaint;
		private Drawable iconDrawable;

		/**
		 * Filled circle with an untinted icon, because an iconColor of 0 skips the colour filter.
		 */
		public BulletWithIconDrawable(Context context, int bulletColor, int iconResourceID) {
			this(context, bulletColor, 0, iconResourceID, true);
		}

		public BulletWithIconDrawable(Context context, int bulletColor, int iconColor, int iconResourceID, boolean filledCircle) {
			this.context = context;

			bulletPaint = new Paint();
			bulletPaint.setStyle(filledCircle ? Paint.Style.FILL : Paint.Style.STROKE);
			if (!filledCircle) {
				// Stroke width only matters for the outlined style, which is drawn 1dp wide.
				bulletPaint.setStrokeWidth(1 * context.getResources().getDisplayMetrics().density); // 1dp
			}
			bulletPaint.setColor(bulletColor);
			bulletPaint.setAntiAlias(true); // sets the rendering hint to true (default is false)

			// mutate() gives this drawable its own state, so the tint below does not change other
			// drawables loaded from the same resource.
			iconDrawable = context.getResources().getDrawable(iconResourceID).mutate();
			// A value of 0 means keep the icon's own colours, so fully transparent black cannot be
			// used as a tint.
			if (iconColor != 0) {
				iconDrawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
			}
		}

		@Override
		public void draw(Canvas canvas) {
			float scale = context.getResources().getDisplayMetrics().density;
			float iconSize = 20 * scale; // 20dp

			// Both centre coordinates use the bounds height, so the bullet always fits in a square
			// as wide as the button is tall.
			float rx = this.getBounds().height() / 2.0f;
			float ry = this.getBounds().height() / 2.0f;
			float r = 23 * scale; // 23dp
			canvas.drawCircle(rx, ry, r, bulletPaint);

			iconDrawable.setBounds((int) ((this.getBounds().height() - iconSize) / 2.0f),
														 (int) ((this.getBounds().height() - iconSize) / 2.0f),
														 (int) ((this.getBounds().height() + iconSize) / 2.0f),
														 (int) ((this.getBounds().height() + iconSize) / 2.0f));
			iconDrawable.draw(canvas);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 1;
		}
	}

	
	/**
	 * onInterceptDelay is only asked when delay text is set. Returning true skips the countdown
	 * and drops that tap without calling onClick.
	 */
	public interface OnActionListener {
		boolean onInterceptDelay();

		void onClick();
	}

	/*
	 * The button is set to processing mode before onExecute is called.
	 * 
	 * onExecute(callback)
	 * - if callback.onSuccess called: show confirmation if isConfirm set, call onSuccess
	 * - if callback.onTimeout/onFail called: onTimeout/onFail called
	 */
	public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
		/**
		 * Called after the button has switched to progress mode. The callback it receives restores
		 * the button and then forwards to this listener's own onSuccess, onTimeout or onFail.
		 */
		void onExecute(PhoneActions.PhoneActionCallback callback);

		boolean onInterceptDelay();
	}

	/**
	 * Null means taps call the listener at once; non-null means taps start a countdown and this
	 * text replaces the label while it runs.
	 */
	private String delayText;
	private String text;
	private StateListDrawable buttonBackground;
	/**
	 * True only while a countdown started by a tap is running; a second tap during that time
	 * cancels it.
	 */
	private boolean isDelaying;
	/**
	 * Null puts the button in a disabled state in which taps are ignored.
	 */
	private OnActionListener listener;

	private ProgressBar progressBar;
	private DelayedConfirmationView delayedConfirmationView;
	private ImageView delayedConfirmationImageView;
	private View delayedConfirmationLayout;
	private TextView buttonView;

	public FormButton(Context context) {
		super(context);
		init();
	}

	public FormButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FormButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The layout is inflated without a parent and then added full width, so the inflated
		// root's own layout params are not used.
		View layout3 = LayoutInflater.from(getContext()).inflate(R.layout.form_button, null);
		addView(layout3, FormView.LayoutParams.MATCH_PARENT, FormView.LayoutParams.WRAP_CONTENT);

		buttonView = layout3.findViewById(R.id.wearButtonButton);
		progressBar = layout3.findViewById(R.id.wearButtonProgress);
		delayedConfirmationView = layout3.findViewById(R.id.wearButtonConfirmView);
		delayedConfirmationImageView = layout3.findViewById(R.id.wearButtonConfirmIcon);
		delayedConfirmationLayout = layout3.findViewById(R.id.wearButtonConfirmLayout);

		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Delay mode runs a cancellable countdown and calls onClick when it ends;
				// otherwise onClick runs straight away.
				if (listener != null) {
					if (delayText != null) {
						// A second tap while counting down cancels the countdown and restores the
						// normal label and background.
						if (isDelaying) {
							isDelaying = false;
							hideDelayedConfirmationView();
							// Stop progress animation
							delayedConfirmationView.reset();
						} else {
							if (!listener.onInterceptDelay()) {
								isDelaying = true;
								showDelayedConfirmationView();

								// Start progress animation
								delayedConfirmationView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
									@Override
									public void onTimerSelected(View view) {
										// Tapping the countdown view stops the timer without
										// calling onClick.
										hideDelayedConfirmationView();
										delayedConfirmationView.reset();
									}

									@Override
									public void onTimerFinished(View view) {
										isDelaying = false;
										hideDelayedConfirmationView();
										// onClick runs only after the full delay has passed
										// without a cancel.
										listener.onClick();
									}
								});
								delayedConfirmationView.start();
							}
						}
					} else {
						listener.onClick();
					}
				}
			}
		});
	}

	@Override
	public String getActionText() {
		return text;
	}

	@Override
	public void click() {
		// Goes through performClick, so a programmatic click follows the same delay and intercept
		// path as a real tap.
		buttonView.performClick();
	}

	/**
	 * Phone action with no countdown: the timeout text is shown while processing, and success
	 * plays the confirmation animation.
	 */
	public void setConfirmPhoneAction(int icon, int callbackText, int timeoutTextResource, final OnPhoneActionListener listener) {
		setPhoneAction0(icon, getContext().getString(callbackText), null, getContext().getString(timeoutTextResource), true, listener);
	}

	/**
	 * The delay string is used both as the countdown label and as the label shown while
	 * processing.
	 */
	public void setDelayedConfirmPhoneAction(int icon, int callbackText, int delayText, final OnPhoneActionListener listener) {
		setPhoneAction0(icon, getContext().getString(callbackText), getContext().getString(delayText), getContext().getString(delayText), true, listener);
	}

	public void setDelayedConfirmPhoneAction(int icon, final String callbackText, final String delayText, final OnPhoneActionListener listener) {
		setPhoneAction0(icon, callbackText, delayText, delayText, true, listener);
	}

	/**
	 * Same as setConfirmPhoneAction, but success calls onSuccess directly, without the
	 * confirmation animation.
	 */
	public void setPhoneAction(int icon, int callbackText, int timeoutTextResource, final OnPhoneActionListener listener) {
		setPhoneAction0(icon, getContext().getString(callbackText), null, getContext().getString(timeoutTextResource), false, listener);
	}

	public void setDelayedPhoneAction(int icon, int callbackText, int delayText, final OnPhoneActionListener listener) {
		setPhoneAction0(icon,getContext().getString( callbackText), getContext().getString(delayText), getContext().getString(delayText), false, listener);
	}

	public void setDelayedPhoneAction(final int icon, final String callbackText, final String delayText, final OnPhoneActionListener listener) {
		setPhoneAction0(icon, callbackText, delayText, delayText, false, listener);
	}

	/**
	 * Wraps a phone listener in an OnActionListener. A click switches to progress mode and runs
	 * onExecute. Each result first re-registers the same phone action through setEnabled, then
	 * reports it, unless the hosting Activity has been destroyed.
	 */
	private void setPhoneAction0(final int icon, final String callbackText, final String delayText, final String processingText, final boolean isConfirm, final OnPhoneActionListener listener) {
		setAction(icon, callbackText, delayText, new OnActionListener() {

			@Override
			public boolean onInterceptDelay() {
				return listener.onInterceptDelay();
			}

			@Override
			public void onClick() {
				// Progress mode installs a null listener, so further taps are ignored until a
				// callback restores the action.
				setProgressAction(icon, processingText);
				listener.onExecute(new PhoneActions.PhoneActionCallback() {
					@Override
					public void onSuccess() {
						// UI work and listener calls are skipped once the context is a destroyed
						// Activity; a context that is not an Activity always goes ahead.
						if ((!(getContext() instanceof Activity))
								|| (!((Activity) getContext()).isDestroyed())) {
							setEnabled();
							if (isConfirm) {
								// listener.onSuccess is passed as the runnable to the success
								// animation instead of being called here.
								ConfirmAnimation.showSuccess(getContext(), new Runnable() {

									@Override
									public void run() {
										listener.onSuccess();
									}
								});
							} else {
								listener.onSuccess();
							}
						}
					}

					private void setEnabled() {
						// Rebuilds the original label, icon, delay text and listener that
						// setProgressAction replaced.
						setPhoneAction0(icon, callbackText, delayText, processingText, isConfirm, listener);
					}

					@Override
					public void onTimeout() {
						if ((!(getContext() instanceof Activity))
								|| (!((Activity) getContext()).isDestroyed())) {
							setEnabled();
							Toast.makeText(getContext(), R.string.action_timeout, Toast.LENGTH_SHORT).show();
							listener.onTimeout();
						}
					}

					@Override
					public void onFail(String message) {
						if ((!(getContext() instanceof Activity))
								|| (!((Activity) getContext()).isDestroyed())) {
							setEnabled();
							// When no message is given, the toast formats R.string.failed with the
							// button's callback text.
							Toast.makeText(getContext(), message != null ? message : getResources().getString(R.string.failed, callbackText), Toast.LENGTH_SHORT).show();
							listener.onFail(message);
						}
					}
				});
			}
		});
	}

	/**
	 * Shows the label with the spinner, the panel background and a disabled bullet; the null
	 * listener makes taps do nothing.
	 */
	public void setProgressAction(final int icon, final String text) {
		setAction0(icon, text, 0, null, 0, false, true, null);
	}

	/**
	 * Value style: transparent row background with an outlined bullet, filled while pressed, and a
	 * tinted icon.
	 */
	public void setValueAction(final int icon, final String text, OnActionListener listener) {
		setAction0(icon, text, 0, null, 0, true, false, listener);
	}

	/**
	 * Value style with no listener: no outline colour, tinted icon, and taps ignored.
	 */
	public void setDisabledValueAction(final int icon, final String text) {
		setAction0(icon, text, 0, null, 0, true, false, null);
	}

	public void setDisabledAction(final int icon, int text) {
		setAction(icon, getResources().getString(text), null, null);
	}

	public void setDisabledAction(final int icon, final String text) {
		setAction(icon, text, null, null);
	}

	public void setOkAction(int text, OnActionListener listener) {
		setOkAction(getResources().getString(text), null, listener);
	}

	public void setOkAction(final String text, OnActionListener listener) {
		setOkAction(text, null, listener);
	}

	public void setOkAction(final String text, final String delayText, OnActionListener listener) {
		setAction(R.drawable.action_check, text, delayText, listener);
	}

	public void setOkAction(final int text, final int okZoom, OnActionListener listener) {
		setAction(R.drawable.action_check, text, okZoom, listener);
	}

	public void setAction(final int icon, final int text, OnActionListener listener) {
		setAction(icon, getResources().getString(text), null, listener);
	}

	public void setAction(final int icon, final int text, final int confirmText, OnActionListener listener) {
		setAction(icon, getResources().getString(text), getResources().getString(confirmText), listener);
	}

	public void setAction(final int icon, final String text, OnActionListener listener) {
		setAction(icon, text, null, listener);
	}

	public void setAction(final int icon, final String text, final String delayText, OnActionListener listener) {
		// Default countdown: cancel icon and 2000 ms.
		setAction(icon, text, R.drawable.action_cancel, delayText, 2000, listener);
	}

	public void setAction(int icon, final String text, final int delayIcon, final String delayText,
                          final long delayTime, OnActionListener listener) {
		setAction0(icon, text, delayIcon, delayText, delayTime, false, false, listener);
	}

	/**
	 * Sets the label, background, spinner and countdown for one state. Fields are written first
	 * because the click handler and show/hide helpers read them. Any countdown in progress is
	 * dropped, so switching actions never leaves a stale timer.
	 */
	private void setAction0(int icon, final String text, final int delayIcon, final String delayText,
                            final long delayTime, boolean isValue, boolean isProgress, OnActionListener listener) {
		// Update variables
		this.listener = listener;
		this.delayText = delayText;
		this.text = text;

		// Update views

		buttonView.setText(text);

		// Value rows use a transparent background and the value theme colours; action rows use the
		// panel colour and filled bullets.
		if (isValue) {
			setFormBackgroundColor(Color.TRANSPARENT);
			if (listener == null) {
				buttonBackground = new StateListDrawable();
				buttonBackground
						.addState(
								new int[]{},
								new BulletWithIconDrawable(
										getContext(),
										// No outline, icon tinted in the value color
										0,
										AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value),
										icon, false));
			} else {
				buttonBackground = new StateListDrawable();
				buttonBackground
						.addState(
								new int[]{android.R.attr.state_pressed},
								new BulletWithIconDrawable(
										getContext(),
										// Filled with the border color when pressed
										AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value_border),
										AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value),
										icon, true));
				buttonBackground
						.addState(
								new int[]{},
								new BulletWithIconDrawable(
										getContext(),
										// Outlined with the border color
										AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value_border),
										AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value),
										icon, false));
			}
		} else {
			setFormBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
			// Without a listener the bullet uses the disabled colour and has no pressed state.
			if (listener == null) {
				buttonBackground = new StateListDrawable();
				buttonBackground
						.addState(
								new int[]{},
								new BulletWithIconDrawable(
										getContext(),
										AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_disabled),
										icon));
			} else {
				// The pressed entry is added before the empty state set, because StateListDrawable
				// takes the first match and an empty set matches every state.
				buttonBackground = new StateListDrawable();
				buttonBackground
						.addState(
								new int[]{android.R.attr.state_pressed},
								new BulletWithIconDrawable(
										getContext(),
										// Darker color when pressed
										getPressedColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_pressed)), icon));
				buttonBackground
						.addState(
								new int[]{},
								new BulletWithIconDrawable(
										getContext(),
										AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action), icon));
			}
		}

		buttonView.setBackground(buttonBackground);

		progressBar.setVisibility(isProgress ? View.VISIBLE : View.GONE);
		// Non-delay variants pass 0 as delayIcon.
		delayedConfirmationImageView.setImageResource(delayIcon);
		delayedConfirmationView.setTotalTimeMs(delayTime);
		// Any countdown view that was showing is hidden, and its timer and isDelaying are reset.
		isDelaying = false;
		delayedConfirmationView.reset();
		delayedConfirmationLayout.setVisibility(View.GONE);
	}

	/**
	 * Scales the HSV value by 0.8 to darken the colour; a colour with value 1.0 ends at 0.8 and
	 * keeps its hue and saturation. HSVToColor(float[]) returns an opaque colour.
	 */
	private static int getPressedColor(int color) {
		float[] hsv = new float[3];
		android.graphics.Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f; // darken
		return android.graphics.Color.HSVToColor(hsv);
	}

	/**
	 * The bullet background is cleared so the countdown layout shows behind the delay text.
	 */
	private void showDelayedConfirmationView() {
		buttonView.setText(delayText);
		buttonView.setBackgroundColor(Color.TRANSPARENT);
		delayedConfirmationLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the stored label and background, which setAction0 keeps current.
	 */
	private void hideDelayedConfirmationView() {
		buttonView.setText(text);
		buttonView.setBackground(buttonBackground);
		delayedConfirmationLayout.setVisibility(View.GONE);
	}
}
