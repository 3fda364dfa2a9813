package com.jalnetra.wearlibrary.phone.activities;

import static com.jalnetra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.example.ExampleCompanionActivity;
import com.jalnetra.wearlibrary.phone.example.ExamplePhoneApp;
import com.jalnetra.wearlibrary.phone.util.PackageUpgradedBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The example phone app's main screen: status, apps and version cards of the free version; its
// what's-new notification after an upgrade.
@RunWith(RobolectricTestRunner.class)
@Config(application = ExamplePhoneApp.class)
public class CompanionAppActivityTest {

    @Test
    public void showsStatusAppsAndVersionCards() throws Exception {
        // This gives the screen the manifest entry and theme it has in the example app.
        ExamplePhoneApp.declare(ExampleCompanionActivity.class);
        ExampleCompanionActivity activity = Robolectric.buildActivity(ExampleCompanionActivity.class).setup().get();
        // Lets the asynchronous card setup finish before the cards are read.
        MainLooper.settle();
        ViewGroup cards = activity.findViewById(R.id.appCardContainer);
        // No watch is paired in this test, so the first card reports that Android Wear is missing.
        assertEquals(activity.getString(R.string.status_no_android_wear), texts(cards.getChildAt(0)).get(0));
        assertEquals(activity.getString(R.string.banner_get_bundle),
                ((TextView) activity.findViewById(R.id.appAppsCardTitle)).getText().toString());
        assertEquals(activity.getString(R.string.version_free),
                ((TextView) activity.findViewById(R.id.appVersionCardTitle)).getText().toString());
        // The free version shows the version card's button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appVersionCardButton).getVisibility());
        assertEquals(activity.getString(R.string.version_free),
                activity.getSupportActionBar().getSubtitle());
        assertTrue(((ViewGroup) activity.findViewById(R.id.appAppsCardSummaryList)).getChildCount() > 0);
        // isShown is true only when the view and all its parents are visible.
        assertTrue(activity.findViewById(R.id.appWatchImage2).isShown());
        // Expanding the version card fills its summary with the feature list.
        activity.findViewById(R.id.appVersionCardExpand).performClick();
        assertTrue(((TextView) activity.findViewById(R.id.appVersionCardSummary)).getText().toString().contains("All websites:"));
    }

    @Test
    public void packageUpgradePostsWhatsNewOnce() {
        Application phone = RuntimeEnvironment.getApplication();
        // the receiver as the example manifest declares it
        phone.registerReceiver(new PackageUpgradedBroadcastReceiver(), new IntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED));
        NotificationManager notifications = (NotificationManager) phone.getSystemService(Context.NOTIFICATION_SERVICE);
        phone.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Broadcasts are delivered on the main looper, so it is idled before counting
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow counts the notifications currently posted.
        assertEquals(1, shadowOf(notifications).size());
        // The shade is cleared, so a second post would be counted. The "once" has to come from the
        // receiver's own state, not from a notification still showing.
        notifications.cancelAll();
        phone.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }
}
