/*
 * Screen for naming or removing one bookmark. show packs the title, URL and an exists flag into
 * the Intent, and onCreate reads them back to build a one-field form with drawer actions. The
 * confirm action sends the trimmed name through FavoritesApi.changeBookmark. When exists is true,
 * a delete action calling clearBookmark is also added, and the confirm label reads save instead of
 * bookmark. Either action finishes the screen only on success, so a failure or timeout leaves the
 * form open for another try.
 */
package com.jalnetra.wearbrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormEditText;

public class EditBookmarkActivity extends WearActivityBase {

    private FormActivityLayout layout;

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_EXISTS = "EXTRA_EXISTS";

    /**
     * exists selects between editing a stored bookmark and adding a new one. It is carried as an
     * extra because the activity is started by Intent.
     */
    public static void show(Activity activity, String title, String url, boolean exists) {
        Intent intent = new Intent(activity, EditBookmarkActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_EXISTS, exists);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logPageView(this, "Browser", "Show edit bookmark");

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        // Defaults to false when the extra is missing, which gives the add-bookmark form without a
        // delete action.
        boolean exists = getIntent().getBooleanExtra(EXTRA_EXISTS, false);

        layout = new FormActivityLayout(this);
        setContentView(layout);

        final FormEditText nameEditText = new FormEditText(this);
        layout.appendView(nameEditText);
        nameEditText.setText(title);
        nameEditText.setHint(R.string.bookmark);
        nameEditText.setInputType(InputType.TYPE_NULL);
        nameEditText.selectAll();
        nameEditText.show();

        layout.getDrawer().addAction().setConfirmPhoneAction(
                R.drawable.action_check,
                exists ? R.string.save : R.string.bookmark,
                R.string.saving,
                new ActivityActionDrawerItem.OnPhoneActionListener() {
                    @Override
                    public boolean onInterceptDelay() {
                        // Reports true for a name that is empty after trimming; for example, "   "
                        // gives length 0.
                        return nameEditText.getText().toString().trim().length() == 0;
                    }

                    @Override
                    public void onExecute(PhoneActions.PhoneActionCallback phoneActionCallback) {
                        // The name is trimmed the same way as in onInterceptDelay, so the check
                        // and the saved value agree. The URL is passed unchanged in both of its
                        // slots.
                        String name = nameEditText.getText().toString().trim();
                        FavoritesApi.getInstance().changeBookmark(url, name, url, phoneActionCallback);
                    }

                    @Override
                    public void onSuccess() {
                        finish();
                    }

                    @Override
                    public void onFail(String s) {
                    }

                    @Override
                    public void onTimeout() {
                    }
                });

        // Delete is offered only for a bookmark that already exists. Unlike the confirm action,
        // its listener never intercepts.
        if (exists) {
            layout.getDrawer().addAction().setDelayedPhoneAction(
                    R.drawable.action_delete,
                    R.string.clear,
                    R.string.clearing,
                    new ActivityActionDrawerItem.OnPhoneActionListener() {
                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }

                        @Override
                        public void onExecute(PhoneActions.PhoneActionCallback phoneActionCallback) {
                            FavoritesApi.getInstance().clearBookmark(url, phoneActionCallback);
                        }

                        @Override
                        public void onSuccess() {
                            finish();
                        }

                        @Override
                        public void onFail(String s) {
                        }

                        @Override
                        public void onTimeout() {
                        }
                    });
        }

        // Runs after every action has been added.
        layout.getDrawer().peekActionMenu();
    }

}
