package com.jalnetra.wearlibrary.wear.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearbrowser.EditBookmarkActivity;
import com.jalnetra.wearbrowser.WibBrowserActivity;
import com.jalnetra.wearlibrary.wear.activities.KeyboardSettingsActivity;
import com.jalnetra.wearlibrary.wear.activities.ListPreferenceActivity;

import org.chromium.content_shell.Shell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Predicate;

// The watch keyboard typing into a page's field and a form's field, in the language picked in its settings.
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    @Test
    public void typesIntoPageAndFormWithPredictionsInTheChosenLanguage() throws Exception {
        KeyboardSettingsActivity settings = Robolectric.buildActivity(KeyboardSettingsActivity.class).setup().get();
        click(text(settings, "Language"));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        ListPreferenceActivity list = Robolectric.buildActivity(ListPreferenceActivity.class, request.intent).setup().get();
        click(text(list, "Deutsch"));
        shadowOf(settings).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("de", DefaultSharedPreferences.get(settings).getString("keyboard_language", null));

        WibBrowserActivity browser = Robolectric.buildActivity(WibBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/"))).setup().get();
        MainLooper.settle();
        Shell shell = (Shell) find(browser.getWindow().getDecorView(), v -> v instanceof Shell);
        // Chromium's native side: a text field of the page takes the focus.
        shell.getContentViewCore().updateImeAdapter(1, 1, 0, "", 0, 0, -1, -1, true, false);
        assertTrue(browser.getKeyboard().isVisible());
        assertNotNull(text(browser, "ü"));
        click(text(browser, "h"));
        click(text(browser, "a"));
        assertEquals("ha", shell.getContentViewCore().getFieldText());

        EditBookmarkActivity form = Robolectric.buildActivity(EditBookmarkActivity.class).setup().get();
        click(text(form, "Bookmark"));
        assertTrue(form.getKeyboard().isVisible());
        click(text(form, "h"));
        click(text(form, "a"));
        EditText name = (EditText) find(form.getWindow().getDecorView(), v -> v instanceof EditText);
        assertEquals("ha", name.getText().toString());
        click(text(form, "Haben"));
        assertEquals("Haben ", name.getText().toString());
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }
}
