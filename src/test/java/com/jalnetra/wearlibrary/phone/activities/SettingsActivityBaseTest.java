package com.jalnetra.wearlibrary.phone.activities;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.example.ExamplePhoneApp;
import com.jalnetra.wearlibrary.phone.example.ExampleSettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        list.layout(0, 0, 1080, 4000);
        assertEquals(Arrays.asList("Theme", "Default", "Keyboard", "Language", "User defined", "Word predictions"),
                texts(list).subList(0, 6));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
