package com.jalnetra.wearlibrary.phone.activities;

import static com.jalnetra.Screens.texts;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.example.ExamplePhoneApp;
import com.jalnetra.wearlibrary.phone.example.ExampleSettingsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The example phone app's settings screen: the app's preferences with their summaries.
@RunWith(RobolectricTestRunner.class)
@Config(application = ExamplePhoneApp.class)
public class SettingsActivityBaseTest {

    @Test
    public void showsPreferencesWithSummaries() throws Exception {
        ExamplePhoneApp.declare(ExampleSettingsActivity.class);
        ExampleSettingsActivity activity = Robolectric.buildActivity(ExampleSettingsActivity.class).setup().get();
        assertEquals(activity.getString(R.string.settings_application),
                ((Toolbar) activity.findViewById(R.id.settingsToolbar)).getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        // A ListView creates child views only during layout. 1080×4000 is tall enough for the rows
        // that texts() reads.
        list.layout(0, 0, 1080, 4000);
        // Each preference contributes its title and then its summary, so these six texts are three
        // preferences.
        assertEquals(Arrays.asList("Theme", "Default", "Keyboard", "Language", "User defined", "Word predictions"),
                texts(list).subList(0, 6));
    }
}
