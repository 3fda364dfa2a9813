/*
 * Shows a form telling the user that the phone companion app is missing, using the message
 * resource id and required flag passed by show(). A connection check runs first, and the activity
 * closes itself if the callback reports a connection. A required app gets only an install button,
 * which opens the install page on the phone. An optional app gets either install or cancel,
 * depending on the phone's Play Store availability, plus a button that records the standalone
 * choice through CompanionApp. Each button logs which choice was made through Analytics.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearlibrary.wear.views.FormTitleView;
import com.google.android.wearable.playstore.PlayStoreAvailability;

/**
 * This activity is used to inform the user that the companion app is missing.
 * 
 * If companion app isn't optional, the only button is an 'open on phone' button.
 * Otherwise a 'install' or 'Use app standalone' actions are presented.
 */
public class CompanionAppInstallActivity extends WearActivityBase {
    
    /**
     * Extra keys are private, so show() is the only way to fill them.
     */
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_REQUIRED = "EXTRA_REQUIRED";
    
    /**
     * message must be a string resource id, because onCreate resolves it with getString. The
     * activity never calls setResult, so the caller's onActivityResult for intentCode gets
     * RESULT_CANCELED whichever button finishes it.
     */
    public static void show(Activity context, int intentCode, int message, boolean required) {
        Intent intent = new Intent(context, CompanionAppInstallActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_REQUIRED, required);
        context.startActivityForResult(intent, intentCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        hidePurchaseButton();
        
        // The form below is built whether or not this check has answered yet. A connected result
        // simply finishes the activity, and a disconnected one changes nothing.
        Connection.checkConnection(this, new Connection.ConnectionCallback() {
            public void isConnected(boolean connected) {
                if (connected) {
                    finish();
                }
            }
        });
        
        // The message id defaults to 0 and required defaults to false when show() was bypassed.
        int messageId = getIntent().getIntExtra(EXTRA_MESSAGE, 0);
        final boolean required = getIntent().getBooleanExtra(EXTRA_REQUIRED, false);
        // 2: the phone has no Play Store, so the install button is replaced by cancel
        boolean standalone = !required &&
                PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(this) == 2;

        FormActivityLayout layout = new FormActivityLayout(this);
        setContentView(layout);
        
        FormTitleView title = new FormTitleView(this);
        layout.appendView(title);
        if (required)
            title.setTitle(getResources().getString(R.string.install_companion_app_required));
        else
            title.setTitle(getResources().getString(R.string.install_companion_app));
        
        FormTextView message = new FormTextView(this);
        layout.appendView(message);
        message.setText(getResources().getString(messageId));
        
        // Exactly one of install or cancel is added. Install appears whenever the app is required
        // or the Play Store check does not give the standalone case.
        if (!standalone) {
            FormButton install = new FormButton(this);
            layout.appendView(install);
            install.setAction(R.drawable.open_on_phone, R.string.install_companion_app_install, new FormButton.OnActionListener() {
                public void onClick() {
                    // Install leaves this screen open; only cancel and standalone call finish().
                    PhoneIntents.installPhoneApp(CompanionAppInstallActivity.this);
                    
                    Analytics.logEvent(CompanionAppInstallActivity.this,
                        "Install_Companion_Choice", "install");
                }
                
                public boolean onInterceptDelay() {
                    return false;
                }
            });
        } else {
            FormButton cancel = new FormButton(this);
            layout.appendView(cancel);
            cancel.setAction(R.drawable.action_cancel, R.string.install_companion_app_install_cancel, new FormButton.OnActionListener() {
                public void onClick() {
                    Analytics.logEvent(CompanionAppInstallActivity.this,
                        "Install_Companion_Choice", "cancel");
                    finish();
                }
                
                public boolean onInterceptDelay() {
                    return false;
                }
            });
        }
        // Only optional apps offer the standalone path. A required app therefore has install as
        // its only button, since standalone is false then too.
        if (!required) {
            FormButton standaloneButton = new FormButton(this);
            layout.appendView(standaloneButton);
            standaloneButton.setAction(R.drawable.action_watch, R.string.insttall_companion_app_standalone, new FormButton.OnActionListener() {
                public void onClick() {
                    // The choice is stored before logging and finishing, so it is recorded even
                    // though no result is returned.
                    CompanionApp.setUserChoiceStandalone(CompanionAppInstallActivity.this);
                    Analytics.logEvent(CompanionAppInstallActivity.this,
                        "Install_Companion_Choice", "standalone");
                    finish();
                }
                
                public boolean onInterceptDelay() {
                    return false;
                }
            });
        }
    }

    
}
