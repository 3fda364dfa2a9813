package com.jalnetra.wearlibrary.wear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.wearbrowser.NewProcessApplication;
import com.jalnetra.wearlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// The keyboard's promo: at most once in 30 days; its action opens the keyboard's store page.
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class KeyboardPromoNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void promoPostsOnceInThirtyDaysAndItsActionOpensTheStore() throws Exception {
        // The browser's own keyboard never asks for it: the promo is for the messaging apps.
        assertFalse(JalnetraWearApps.shouldShowJalnetraKeyboardPromo(app));

        // The first call posts the promo.
        KeyboardPromoNotification.mayShowKeyboardPromoNotification(app);
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        // Within 30 days of the last showing, a call posts nothing, even once the first promo is
        // cancelled.
        KeyboardPromoNotification.mayShowKeyboardPromoNotification(app);
        assertEquals(0, shadowOf(notifications).size());

        // The shown time is moved a minute past NOTIFICATION_TIME, so the next call posts again;
        // commit, not apply, so the write is done before that call.
        app.getSharedPreferences("KeyboardPromo", Context.MODE_PRIVATE).edit().putLong("KeyboardPromoShownAt",
                System.currentTimeMillis() - KeyboardPromoNotification.NOTIFICATION_TIME - 60000).commit();
        KeyboardPromoNotification.mayShowKeyboardPromoNotification(app);
        // The action sits on the wearable extender, not among the notification's own actions.
        NotificationCompat.Action install = new NotificationCompat.WearableExtender(
                shadowOf(notifications).getAllNotifications().get(0)).getActions().get(0);

        install.getActionIntent().send();
        // The pending intent only starts the service, so the service is run by hand from that
        // intent.
        Robolectric.buildIntentService(KeyboardPromoNotificationIntentsService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(app.getString(R.string.install_keyboard), ShadowToast.getTextOfLatestToast());
        // The referrer is URL-encoded: %3D is "=" and %26 is "&".
        assertEquals("market://details?id=com.jalnetra.wearkeyboard&referrer=utm_source%3Dmyapp%26utm_medium%3Dwatch20%26utm_campaign%3Dcom.jalnetra.wearbrowser",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
