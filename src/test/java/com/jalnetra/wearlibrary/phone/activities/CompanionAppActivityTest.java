package com.jalnetra.wearlibrary.phone.activities;

import static com.jalnetra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.example.ExampleCompanionActivity;
import com.jalnetra.wearlibrary.phone.example.ExamplePhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The example phone app's main screen: status, apps and version cards of the free version.
@RunWith(RobolectricTestRunner.class)
@Config(application = ExamplePhoneApp.class)
public class CompanionAppActivityTest {

    @Test
    public void showsStatusAppsAndVersionCards() throws Exception {
        ExamplePhoneApp.declare(ExampleCompanionActivity.class);
        ExampleCompanionActivity activity = Robolectric.buildActivity(ExampleCompanionActivity.class).setup().get();
        MainLooper.settle();
        ViewGroup cards = activity.findViewById(R.id.appCardContainer);
        assertEquals(activity.getString(R.string.status_no_android_wear), texts(cards.getChildAt(0)).get(0));
        assertEquals(activity.getString(R.string.banner_get_bundle),
                ((TextView) activity.findViewById(R.id.appAppsCardTitle)).getText().toString());
        assertEquals(activity.getString(R.string.version_free),
                ((TextView) activity.findViewById(R.id.appVersionCardTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appVersionCardButton).getVisibility());
        assertEquals(activity.getString(R.string.version_free),
                activity.getSupportActionBar().getSubtitle());
        assertTrue(((ViewGroup) activity.findViewById(R.id.appAppsCardSummaryList)).getChildCount() > 0);
        assertTrue(activity.findViewById(R.id.appWatchImage2).isShown());
    }
}
