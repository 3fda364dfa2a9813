/*
 * Edits one string preference value. A form text field is prefilled from EXTRA_PREF_VALUE, and a
 * save action in the drawer returns the edited text and the unchanged EXTRA_PREF_NAME with
 * RESULT_OK. The activity writes no preference itself; the caller stores the returned value under
 * the returned name. Leaving without saving returns no result extras.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormEditText;

/**
 * This activity is used to edit the text value of a preference
 */
public class EditTextPreferenceActivity extends WearActivityBase {

    private FormActivityLayout layout;
    private FormEditText textToBeEdited;
    private ActivityActionDrawerItem saveText;
    public static final String EXTRA_PREF_VALUE = "EXTRA_PREF_VALUE";
    public static final String EXTRA_PREF_NAME = "EXTRA_PREF_NAME";

    /**
     * prefName is only carried through and handed back, so a caller editing several preferences
     * can tell which one the result belongs to.
     */
    public static void show(Activity from, int requestCode, String prefName, String prefValue) {
        Intent intent = new Intent(from, EditTextPreferenceActivity.class);
        intent.putExtra(EXTRA_PREF_VALUE, prefValue);
        intent.putExtra(EXTRA_PREF_NAME, prefName);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new FormActivityLayout(this);
        setContentView(layout);

        String prefValue = getIntent().getStringExtra(EXTRA_PREF_VALUE);

        textToBeEdited = new FormEditText(this);
        layout.appendView(textToBeEdited);

        // A null value leaves the field empty.
        if (prefValue != null) {
            textToBeEdited.setText(prefValue);
        }

        saveText = getDrawer().addAction();
        saveText.setAction(R.drawable.action_check, R.string.settings_edit_text_save,
            new ActivityActionDrawerItem.OnActionListener() {
                public void onClick() {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_PREF_VALUE, textToBeEdited.getText());
                    // The name is read back from the launching intent rather than stored in a
                    // field.
                    intent.putExtra(EXTRA_PREF_NAME, getIntent().getStringExtra(EXTRA_PREF_NAME));
                    setResult(RESULT_OK, intent);
                    finish();
                }

                public boolean onInterceptDelay() {
                    return false;
                }
            });
        getDrawer().peekActionMenu();

    }
}
