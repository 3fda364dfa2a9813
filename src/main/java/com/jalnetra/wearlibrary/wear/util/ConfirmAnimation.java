/*
 * Wraps the platform ConfirmationActivity so callers can show a full-screen success, failure or
 * open-on-phone animation with one call. Every public overload forwards to the private show
 * method, using 0 for "no message" and null for "no callback". The show method starts the
 * activity, then schedules confirm feedback and the optional callback 1300 ms later on the calling
 * thread's Handler.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.wearable.activity.ConfirmationActivity;

/**
 * Class for showing full screen animations on Android Wear.
 */
public class ConfirmAnimation {

	/**
	 * The overloads differ only in the animation type they pass and in which of message and
	 * callback they fill in; new variants should keep the 0/null defaults so show treats them as
	 * absent.
	 */
	public static void showFailure(final Context context) {
		show(context, ConfirmationActivity.FAILURE_ANIMATION, 0, null);
	}

	public static void showFailure(final Context context, Runnable done) {
		show(context, ConfirmationActivity.FAILURE_ANIMATION, 0, done);
	}

	public static void showFailure(final Context context, int resMessageId) {
		show(context, ConfirmationActivity.FAILURE_ANIMATION, resMessageId,
				null);
	}

	public static void showFailure(final Context context, int resMessageId,
			Runnable done) {
		show(context, ConfirmationActivity.FAILURE_ANIMATION, resMessageId,
				done);
	}

	public static void showSuccess(final Context context) {
		show(context, ConfirmationActivity.SUCCESS_ANIMATION, 0, null);
	}

	public static void showSuccess(final Context context, Runnable done) {
		show(context, ConfirmationActivity.SUCCESS_ANIMATION, 0, done);
	}

	public static void showSuccess(final Context context, int resMessageId) {
		show(context, ConfirmationActivity.SUCCESS_ANIMATION, resMessageId, null);
	}

	public static void showSuccess(final Context context, int resMessageId,
			Runnable done) {
		show(context, ConfirmationActivity.SUCCESS_ANIMATION, resMessageId, done);
	}

	public static void showOpenOnPhone(final Context context) {
		show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, 0, null);
	}

	public static void showOpenOnPhone(final Context context, Runnable done) {
		show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, 0, done);
	}

	public static void showOpenOnPhone(final Context context, int resMessageId) {
		show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION,
				resMessageId, null);
	}

	public static void showOpenOnPhone(final Context context, int resMessageId,
			Runnable done) {
		show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION,
				resMessageId, done);
	}

	/**
	 * The callback is not tied to the activity's lifecycle; it fires after the fixed delay even if
	 * the animation is dismissed early.
	 */
	private static void show(final Context context, int type, int resMessageId,
			final Runnable done) {
		final Intent intent = new Intent(context, ConfirmationActivity.class);
		intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, type);
		// A resource id of 0 means no message, so EXTRA_MESSAGE is left unset and the activity
		// shows the animation alone.
		if (resMessageId != 0)
			intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
					context.getString(resMessageId));

		// Needed because the context may be an application or service context, and starting an
		// activity from a non-Activity context without NEW_TASK throws.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		// The no-argument Handler binds to the current thread's Looper, so show must run on a
		// thread that has one, such as the main thread, or this constructor throws.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				VibrationAndSound.playConfirmFeedback(context);
				if (done != null)
					done.run();
			}
		}, 1300);
	}
}
