/*
 * Lists the caller's strings as tappable choices, followed by one configure entry. Tapping a
 * choice returns its text as EXTRA_RESULT with RESULT_OK. Tapping the configure entry shows an
 * open-on-phone animation and asks the phone to open this package's PhoneActivity with an
 * EXTRA_SETTINGS extra, leaving the list open. A private ListItem holds each row's text and marks
 * which row is the configure entry.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity to show a short list of selectable choices.
 */
public class KeyboardChoicesActivity extends WearActivityBase {
    
    private static final String EXTRA_CHOICES = "EXTRA_CHOICES";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    
    /**
     * The list is copied into an ArrayList because the intent only accepts that type. Null choices
     * add no extra, so only the configure entry is shown.
     */
    public static void show(Activity activity, int requestCode, List<String> choices) {
        Intent intent = new Intent(activity, KeyboardChoicesActivity.class);
        if (choices != null)
            intent.putStringArrayListExtra(EXTRA_CHOICES, new ArrayList<String>(choices));
        activity.startActivityForResult(intent, requestCode);
    }
    
    private ListActivityLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        layout = new ListActivityLayout(this);
        setContentView(layout);
        hidePurchaseButton();
        
        layout.setListAdapter(new WearListViewAdpater<ListItem>() {
            public CharSequence getText(ListItem item) { return item.choice; }
            public int getBulletIcon(ListItem item) {
                // Icons tell the configure entry apart from ordinary choices.
                return item.isConfigureAction ? R.drawable.action_more_horizontal : R.drawable.action_choices;
            }
        });
        layout.setOnItemClickListener(new WearListView.OnItemClickListener<ListItem>() {
            public void onItemClick(ListItem item) {
                if (item.isConfigureAction) {
                    ConfirmAnimation.showOpenOnPhone(KeyboardChoicesActivity.this, R.string.settings_choices_configure_on_phone);
                    Map<String, String> extras = new HashMap<String, String>();
                    extras.put("EXTRA_SETTINGS", "Settings");
                    // The phone activity name is built from this app's package. For example,
                    // package a.b opens a.b.PhoneActivity.
                    PhoneIntents.openActivity(KeyboardChoicesActivity.this, getPackageName() + ".PhoneActivity", extras);
                } else {
                    finishWithResult(item.choice);
                }
            }
            public void onItemLongClick(ListItem item) {}
            public void onTopEmptyRegionClick() {}
            public void onTopEmptyRegionLongClick() {}
        });
        
        List<ListItem> listItems = new ArrayList<ListItem>();
        List<String> choices = getIntent().getStringArrayListExtra(EXTRA_CHOICES);
        // Choices keep the caller's order, and duplicates stay as separate rows.
        if (choices != null) {
            for (String s : choices)
                listItems.add(new ListItem(s));
        }
        // The configure entry is always appended last, so the list is never empty.
        ListItem configureAction = new ListItem(getString(R.string.settings_choices_configure));
        configureAction.setConfigureAction();
        listItems.add(configureAction);
        layout.setListItems(listItems);
        
        layout.disableRefreshing();
    }
    
    private void finishWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT, result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only the configure entry has isConfigureAction set; every caller-supplied choice keeps
     * false.
     */
    private static class ListItem {
        
        public String choice;
        public boolean isConfigureAction = false;
        
        public ListItem(String choice) {
            this.choice = choice;
        }
        
        public void setConfigureAction() {
            isConfigureAction = true;
        }
    }
}
