package com.jalnetra.wearlibrary.wear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.wearable.activity.ConfirmationActivity;

import com.jalnetra.MainLooper;
import com.jalnetra.wearbrowser.NewProcessApplication;
import com.jalnetra.wearbrowser.WibBrowserActivity;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

// Full version: a page loaded once the install period is over posts the rate prompt; its answers reach the service.
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class RateNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void pageLoadAfterInstallPeriodPostsRatePromptAndItsAnswersReachTheService() throws Exception {
        // The rate prompt comes only in the full version.
        LicenseState.updateLicenseState(app, true, false);
        // A minute short of NOTIFICATION_TIME, a page load posts no prompt yet.
        installedAgo(RateNotification.NOTIFICATION_TIME - 60000);
        ActivityController<WibBrowserActivity> browser = Robolectric.buildActivity(WibBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/"))).setup();
        MainLooper.settle();
        assertNull(shadowOf(notifications).getNotification(48953));

        // A minute past the period, a new page load through newIntent posts the prompt without
        // restarting the activity.
        installedAgo(RateNotification.NOTIFICATION_TIME + 60000);
        browser.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bing.com/")));
        MainLooper.settle();
        Notification posted = shadowOf(notifications).getNotification(48953);
        assertNotNull(posted);
        NotificationCompat.Action rate = new NotificationCompat.WearableExtender(posted).getActions().get(0);

        // Like dismisses the prompt and opens the browser's own store page.
        answer(rate, R.string.rate_like);
        assertNull(shadowOf(notifications).getNotification(48953));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.jalnetra.wearbrowser&referrer=utm_source%3Dmyapp%26utm_medium%3Dwatch20%26utm_campaign%3Dcom.jalnetra.wearbrowser",
                store.getDataString());

        // Dislike gets the success confirmation.
        answer(rate, R.string.rate_dislike);
        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, shadowOf(app).getNextStartedActivity()
                .getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
    }

    private void installedAgo(long millis) throws Exception {
        // Robolectric's package info is mutable, so the install time is set directly, relative to
        // now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - millis;
    }

    /** Picks a choice on the action's remote input, as the watch delivers it to the service. */
    private void answer(NotificationCompat.Action action, int choice) throws Exception {
        Intent reply = new Intent();
        Bundle results = new Bundle();
        // The choice goes in under android.intent.extra.TEXT, which has to match the remote
        // input's result key for the service to read it.
        results.putCharSequence("android.intent.extra.TEXT", app.getString(choice));
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, results);
        // The reply is the fill-in intent, so the remote-input results are merged into the
        // action's intent.
        action.getActionIntent().send(app, 0, reply);
        Intent delivered = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services, so the service handles the delivered intent
        // by hand.
        Robolectric.buildIntentService(RateNotificationIntentsService.class, delivered).create().handleIntent();
    }
}
