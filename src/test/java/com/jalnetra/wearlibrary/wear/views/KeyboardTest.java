package com.jalnetra.wearlibrary.wear.views;

import static com.jalnetra.Screens.browse;
import static com.jalnetra.Screens.find;
import static com.jalnetra.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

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

// The watch keyboard typing into a page's field and a form's field, in the language picked in its settings.
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    @Test
    public void typesIntoPageAndFormWithPredictionsInTheChosenLanguage() throws Exception {
        KeyboardSettingsActivity settings = Robolectric.buildActivity(KeyboardSettingsActivity.class).setup().get();
        tap(settings, "Language");
        // Robolectric starts no activity for a result, so the list is built from the request and
        // its result is handed back by hand.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        ListPreferenceActivity list = Robolectric.buildActivity(ListPreferenceActivity.class, request.intent).setup().get();
        tap(list, "Deutsch");
        shadowOf(settings).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Deutsch is stored as "de" under keyboard_language.
        assertEquals("de", DefaultSharedPreferences.get(settings).getString("keyboard_language", null));

        WibBrowserActivity browser = browse("https://www.google.com/");
        Shell shell = find(browser.getWindow().getDecorView(), Shell.class, null);
        // Chromium's native side: a text field of the page takes the focus.
        shell.getContentViewCore().updateImeAdapter(1, 1, 0, "", 0, 0, -1, -1, true, false);
        assertTrue(browser.getKeyboard().isVisible());
        // The German layout shows ü, so the language choice reached the browser's keyboard.
        assertNotNull(find(browser.getKeyboard(), TextView.class, "ü"));
        tap(browser.getKeyboard(), "h");
        tap(browser.getKeyboard(), "a");
        // The page field's text is read back through the content view core.
        assertEquals("ha", shell.getContentViewCore().getFieldText());

        EditBookmarkActivity form = Robolectric.buildActivity(EditBookmarkActivity.class).setup().get();
        // Tapping "Bookmark" brings up the form's own keyboard.
        tap(form, "Bookmark");
        assertTrue(form.getKeyboard().isVisible());
        tap(form.getKeyboard(), "h");
        tap(form.getKeyboard(), "a");
        EditText name = find(form.getWindow().getDecorView(), EditText.class, null);
        assertEquals("ha", name.getText().toString());
        // "Haben" is a prediction for "ha"; picking it replaces the typed word, capitalised at the
        // start of a sentence, and adds a space.
        tap(form.getKeyboard(), "Haben");
        assertEquals("Haben ", name.getText().toString());
        // only a sentence's first word is capitalised, also after a one-letter word
        name.setText("a ");
        // The cursor goes after "a "; a one-letter word must not count as a sentence end.
        name.setSelection(2);
        tap(form.getKeyboard(), "h");
        tap(form.getKeyboard(), "a");
        tap(form.getKeyboard(), "haben");
        assertEquals("a haben ", name.getText().toString());
    }
}
