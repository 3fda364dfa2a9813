/*
 * Tracks a Google account sign-in for each provider subclass and gives the subclass an HTTP
 * request initializer that carries the credential. Each subclass keeps its account name and web
 * tokens in one shared-preferences file, under keys that end in its class name, and joins a static
 * registry in init(). Activities forward their results, permission results and start events to the
 * static methods, which pass them to every registered provider. Only the provider whose recorded
 * startingActivity matches acts on a result. A chosen account goes through continueSignIn, which
 * stores it, rebuilds the API and checks for a token on a background thread, then posts the
 * account-changed callback through the handler.
 */
package com.jalnetra.googleapis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.jalnetra.util.DeviceHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The constructor does not call init(), so a subclass calls init() itself to build its API and
 * join the registry.
 */
public abstract class GoogleApiProviderBase {
    /**
     * These request codes tell apart the flows whose results come back through onActivityResult0.
     * Every provider uses the same codes, so startingActivity is what picks the provider a result
     * belongs to.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 5528;
    private static final int REQUEST_ACCOUNT_PICKER_NEW_API = 5529;
    private static final int REQUEST_AUTHORIZATION = 5444;
    private static final int REQUEST_AUTHORIZATION_REFRESH = 2423;
    private static final int REQUEST_ACCOUNT_PERMISSION = 5666;
    protected final Context context;
    /**
     * Created in the constructor and created again, with the activity as context, after a sign-in
     * through the new account API.
     */
    private NotificationDisplayingCredential credential;

    /**
     * Created on the constructing thread, so background sign-in threads use it to run callbacks
     * and activity launches back on that thread.
     */
    private Handler handler;
    /**
     * A static registry shared by every subclass; the static activity hooks walk it in insertion
     * order.
     */
    private static List<GoogleApiProviderBase> activeProviders = new ArrayList<GoogleApiProviderBase>();
    /**
     * Set by startActivity and cleared when the matching result arrives, so a result is handled at
     * most once and only by the provider that launched the activity.
     */
    private Activity startingActivity;
    /**
     * The account that continueSignIn uses when the account permission result comes back.
     */
    private String selectedAccount;

    private Runnable onSignInRunnable;

    public GoogleApiProviderBase(Context context) {
        this.context = context;
        this.handler = new Handler();

        FailedAuthorizationNotificationBuilder.cancelNotification(context);
        // For scopes ["a", "b"] this gives "oauth2: a b".
        String credentialScopes = "oauth2: " + Joiner.on(' ').join(getScopes());
        credential = new NotificationDisplayingCredential(context, credentialScopes);
    }

    /**
     * Builds the API first, so the subclass has it before it becomes visible to the static hooks.
     */
    protected void init() {
        createApi(createHttpRequestInitializer());

        for (GoogleApiProviderBase p : activeProviders) {
            // A registered provider matches only if it has the same class and either the same
            // account or no account, like this one. The loop breaks right after the
            // removal, which keeps the iterator from failing on the changed list.
            if (p.getClass() == getClass() && (p.getAccount() != null && p.getAccount().equals(getAccount())
                    || (p.getAccount() == null) && (getAccount() == null))) {
                activeProviders.remove(p);
                break;
            }
        }

        // Registration happens after the removal, so each class and account pair has at most one
        // registered provider.
        activeProviders.add(this);
    }

    public String getAccount() {
        // Every accessor shares one preferences file and adds the class name to its key, so each
        // subclass keeps its own account and tokens. Null means no account is stored.
        return context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE)
                .getString("Account_" + getClass().getName(), null);
    }

    protected void setAccount(String account) {
        // commit() writes synchronously, so a getAccount() call made right after sees the new
        // value, including from createHttpRequestInitializer.
        context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE)
                .edit()
                .putString("Account_" + getClass().getName(), account)
                .commit();
    }

    protected String getWebAccessToken() {
        return context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE)
                .getString("AccessToken_" + getClass().getName(), null);
    }

    protected void setWebAccessToken(String accessToken) {
        context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE)
                .edit()
                .putString("AccessToken_" + getClass().getName(), accessToken)
                .commit();
    }

    protected String getWebRefreshToken() {
        return context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE)
                .getString("RefreshToken_" + getClass().getName(), null);
    }

    protected void setWebRefreshToken(String refreshToken) {
        context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE)
                .edit()
                .putString("RefreshToken_" + getClass().getName(), refreshToken)
                .commit();
    }

    protected abstract List<String> getScopes();

    protected abstract void createApi(HttpRequestInitializer initializer);

    protected abstract void onAuthorizedAccountChanged();

    /**
     * Revokes the grant first because revokeAccess returns at once when no account is stored, and
     * forgetAccount clears that account next.
     */
    public void shutdown(boolean revokeAccess) {
        if (revokeAccess)
            revokeAccess();

        forgetAccount();

        activeProviders.remove(this);
    }

    /**
     * Every registered provider gets the call, and each one ignores it unless it launched an
     * activity from this same activity.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                        Runnable onSignInRunnable) {
        for (final GoogleApiProviderBase p : activeProviders) {
            p.onActivityResult0(activity, requestCode, resultCode, data, onSignInRunnable);
        }
    }

    public static void onRequestPermissionsResult(final Activity activity,
                                                  int requestCode, String permissions[], int[] grantResults) {
        for (final GoogleApiProviderBase p : activeProviders) {
            p.onRequestPermissionsResult0(activity, requestCode, permissions, grantResults);
        }
    }

    public static void onActivityStart(final Activity activity) {
        // Checks each provider's authorization in turn, then opens the chooser for the first
        // provider that has no account. If a check needs user consent, the chain stops there and
        // the chooser is not opened.
        continueRefreshAuthorizations(activity, new Handler(), activeProviders, 0, new Runnable() {
            @Override
            public void run() {
                signInNewProvider(activity, false);
            }
        });
    }

    /**
     * Does nothing when every registered provider already has an account.
     */
    private static void signInNewProvider(final Activity activity, final boolean switchAccount) {
        for (final GoogleApiProviderBase p : activeProviders) {
            if (p.getAccount() == null) {
                p.startAccountChooser(activity, false);
                break;
            }
        }
    }

    private boolean useNewAccountApi() {
        // On a watch the older account-manager picker is used instead of the Google Sign-In flow.
        return !DeviceHelper.isWatch(context);
    }

    public static void onAddAccountClick(final Activity activity, GoogleApiProviderBase provider) {
        provider.startAccountChooser(activity, false);
    }

    public static void onAddAccountClick(final Activity activity) {
        onAddAccountClick(activity, false);
    }

    public static void onAddAccountClick(final Activity activity, final boolean switchAccount) {
        // With one provider, the chooser opens even if that provider already has an account.
        // Otherwise only a provider without an account is offered.
        if (activeProviders.size() == 1) {
            activeProviders.get(0).startAccountChooser(activity, switchAccount);
        }
        else {
            signInNewProvider(activity, switchAccount);
        }
    }

    /**
     * Each step runs on a new thread because checkAuthorized may block while it fetches a token.
     * The chain goes forward only on success, and onFinised is posted to the handler after the
     * last provider passes. With an empty list nothing runs and onFinised is never called.
     */
    private static void continueRefreshAuthorizations(final android.app.Activity activity, final Handler handler,
                                                      final List<GoogleApiProviderBase> providers, final int currentProviderIndex,
                                                      final Runnable onFinised) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ((providers.size() > currentProviderIndex) &&
                        providers.get(currentProviderIndex).checkAuthorized(activity, true)) {
                    if (currentProviderIndex < providers.size() - 1)
                        continueRefreshAuthorizations(activity, handler, providers, currentProviderIndex + 1,
                                onFinised);
                    else if (onFinised != null) {
                        handler.post(onFinised);
                    }
                }
            }
        }).start();
    }

    protected String getAccessToken() throws IOException {
        // A web sign-in returns the stored access token as it is. Otherwise the credential fetches
        // one, and auth errors are wrapped so callers only deal with IOException.
        if (isWebSignIn())
            return getWebAccessToken();
        else
            try {
                return credential.getToken();
            } catch (GoogleAuthException e) {
                throw new IOException(e);
            }
    }

    private boolean isWebSignIn() {
        // A stored refresh token, even an empty one, marks a web sign-in.
        return getWebRefreshToken() != null;
    }

    private HttpRequestInitializer createHttpRequestInitializer() {
        // With no account, requests go out without authorization, so the API can still be built
        // before sign-in.
        if (getAccount() == null)
            return new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) throws IOException {
                }
            };
        else {
            // Points the credential at the stored account name with the Google account type before
            // it is handed to the API.
            credential.setSelectedAccount(new Account(getAccount(), "com.google"));
            return credential;
        }
    }

    private void revokeAccess() {
        if (getAccount() != null) {
            // Builds the same options as startAccountChooser so that the revoke applies to the
            // same scopes that were granted.
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail();

            for (String scope : getScopes()){
                gsoBuilder.requestScopes(new Scope(scope));
            }
            GoogleSignInOptions options = gsoBuilder.build();
            GoogleSignInClient client =  GoogleSignIn.getClient(context, options);
            client.revokeAccess();
        }
    }

    private void forgetAccount() {
        // Clears the tokens as well as the account, so isWebSignIn turns false, then rebuilds the
        // API without credentials and tells the subclass.
        setAccount(null);
        setWebRefreshToken(null);
        setWebAccessToken(null);

        createApi(createHttpRequestInitializer());
        onAuthorizedAccountChanged();
    }

    public void startAccountChooser(Activity activity, boolean switchAccount) {
        if (useNewAccountApi()) {
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail();

            for (String scope: getScopes()){
                gsoBuilder.requestScopes(new Scope(scope));
            }

            GoogleSignInClient client = GoogleSignIn.getClient(activity, gsoBuilder.build());

            // Signs out first, so the sign-in intent asks which account to use again instead of
            // reusing the last one.
            client.signOut();

            Intent signInIntent = client.getSignInIntent();
            startActivity(activity, signInIntent, REQUEST_ACCOUNT_PICKER_NEW_API);
        }

        else {
            // The account-manager picker, used on watches, returns its choice under
            // AccountManager.KEY_ACCOUNT_NAME.
            Intent intent = credential.newChooseAccountIntent();
            startActivity(activity, intent, REQUEST_ACCOUNT_PICKER);
        }

    }

    private void onRequestPermissionsResult0(Activity activity,
                                             int requestCode, String permissions[], int[] grantResults) {
        // Clears the marker before it handles the result, so a second delivery to this provider is
        // ignored.
        if (activity == startingActivity) {
            startingActivity = null;

            switch (requestCode) {
                case REQUEST_ACCOUNT_PERMISSION:
                    continueSignIn(activity, selectedAccount, onSignInRunnable);
                    break;
            }
        }
    }

    private void onActivityResult0(Activity activity, int requestCode, int resultCode, Intent data,
                                   Runnable onSignInRunnable) {
        if (activity == startingActivity) {
            startingActivity = null;

            switch (requestCode) {
                case REQUEST_AUTHORIZATION_REFRESH:
                    // After the user grants an authorization during refresh, every provider is
                    // checked again from the start, with no follow-up callback.
                    if (resultCode == Activity.RESULT_OK)
                        continueRefreshAuthorizations(activity, new Handler(), activeProviders, 0, null);
                    break;

                case REQUEST_AUTHORIZATION:
                    // Consent granted, so the account stays and the subclass is told. If it is
                    // refused, the account is dropped and the older picker opens so another
                    // account can be chosen.
                    if (resultCode == Activity.RESULT_OK) {
                        onAuthorizedAccountChanged();
                        if (onSignInRunnable != null)
                            onSignInRunnable.run();
                    }
                    else {
                        forgetAccount();
                        Intent intent = credential.newChooseAccountIntent();
                        startActivity(activity, intent, REQUEST_ACCOUNT_PICKER);
                    }

                    break;

                case REQUEST_ACCOUNT_PICKER_NEW_API:
                    // Creates a new credential from the returned account, with the same scope
                    // string as the constructor, and then continues as with a picked account name.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        String credentialScopes = "oauth2: " + Joiner.on(' ').join(getScopes());
                        credential = new NotificationDisplayingCredential(activity, credentialScopes);
                        credential.setSelectedAccount(account.getAccount());
                        continueSignIn(activity, account.getEmail(), onSignInRunnable);

                    } catch (ApiException apiException) {
                        // A sign-in cancelled by the user is not logged
                        if (apiException.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                            Log.e("GSO", "Exception in sign-in result", apiException);
                    }
                    break;

                case REQUEST_ACCOUNT_PICKER:
                    // Receiving a result from the AccountPicker
                    if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getExtras() != null)) {
                        String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            continueSignIn(activity, accountName, onSignInRunnable);
                        }
                        break;
                    }
                    break;
            }
        }
    }

    private void continueSignIn(final Activity activity, String accountName, final Runnable onSignInRunnable) {
        // Clears the web tokens, so a later isWebSignIn() is false and the account-manager
        // credential is used.
        setAccount(accountName);
        setWebRefreshToken(null);
        setWebAccessToken(null);

        createApi(createHttpRequestInitializer());

        // The token fetch in checkAuthorized blocks, so it runs off the calling thread. Only
        // success posts the callbacks, because on failure checkAuthorized has already posted a
        // consent activity instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkAuthorized(activity, false)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAuthorizedAccountChanged();
                            if (onSignInRunnable != null)
                                onSignInRunnable.run();
                        }
                    });
                }
            }
        }).start();
    }

    private boolean hasPermissions(String... permissions) {
        for (String permission1 : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission1) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trades the code for tokens on a background thread. The first value in the pair is the
     * refresh token and the second is the access token.
     */
    private void onSignInWithAuthCode(final String clientId, final String clientSecret, final String authCode,
                                      final String redirectUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Pair<String, String> tokens = HttpOAuthHelper.getTokens(clientId, clientSecret, authCode,
                            redirectUri);

                    // An empty account name together with the stored tokens makes this a web
                    // sign-in, so the API rebuilt next uses those tokens while queryAccountName
                    // runs.
                    setAccount("");
                    setWebRefreshToken(tokens.first);
                    setWebAccessToken(tokens.second);
                    createApi(createHttpRequestInitializer());
                    String accountName = queryAccountName();
                    // The default queryAccountName returns "", and in that case the account stays
                    // stored as "".
                    if (!"".equals(accountName)) {
                        setAccount(accountName);
                        setWebRefreshToken(tokens.first);
                        setWebAccessToken(tokens.second);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAuthorizedAccountChanged();
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Return true if no authorization is needed now
    private boolean checkAuthorized(final Activity activity, final boolean isRefresh) {
        // Web tokens are already stored, so there is nothing to check here.
        if (isWebSignIn())
            return true;

        try {
            try {
                // With no account there is nothing to authorize, so it counts as authorized. The
                // plain token call is used so that this interactive path posts no notification.
                if (getAccount() != null) {
                    credential.getTokenWithouthNotification();
                }
                return true;
            }
            catch (final UserRecoverableAuthException e) {
                // The consent screen has to be launched from the handler's thread. The request
                // code decides whether a grant restarts the refresh chain or finishes a sign-in.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRefresh)
                            startActivity(activity, e.getIntent(), REQUEST_AUTHORIZATION_REFRESH);
                        else
                            startActivity(activity, e.getIntent(), REQUEST_AUTHORIZATION);
                    }
                });

                return false;
            } catch (GoogleAuthException e) {
                e.printStackTrace();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void startActivity(Activity activity, Intent intent, int requestCode) {
        // Records the launching activity before it starts, so onActivityResult0 can match the
        // result to this provider.
        startingActivity = activity;
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean checkReSignInRequired() {
        // Only a web sign-in needs the user to sign in again. It posts a notification that opens
        // the app's launch intent and returns true even if building the notification failed.
        if (isWebSignIn()) {
            try {
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());

                // A random request code keeps this PendingIntent apart from others made for the
                // same intent.
                PendingIntent pending = PendingIntent.getActivity(context, new Random().nextInt(),
                        intent, 0);

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = new NotificationCompat.Builder(context, "other")
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon)
                        .setContentTitle(context.getResources()
                                .getString(context.getPackageManager()
                                        .getApplicationInfo(context.getPackageName(), 0).labelRes))
                        .setContentText(context.getResources().getString(R.string.resignin_required, getAccount()))
                        .setContentIntent(pending)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true).build();


                // A fixed notification id, so a later call replaces an earlier notification
                // instead of adding another.
                notificationManager.notify(4351, notification);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }
        else
            return false;
    }

    protected String queryAccountName() throws IOException {
        // Subclasses can override this to look up the signed-in name through their API. The empty
        // default leaves a web sign-in stored under an empty account name.
        return "";
    }

    protected String getClientSecret() {
        return null;
    }

    /**
     * Used for the API's token requests: when user consent is needed it also posts a
     * failed-authorization notification. The sign-in checks use getTokenWithouthNotification
     * instead.
     */
    private class NotificationDisplayingCredential extends GoogleAccountCredential {
        public NotificationDisplayingCredential(Context context, String scope) {
            super(context, scope);
        }

        @Override
        public String getToken() throws IOException, GoogleAuthException {
            // With no selected account the empty token is returned without contacting the account
            // service.
            if (getSelectedAccountName() == null)
                return "";
            else {
                try {
                    return super.getToken();
                }
                catch (UserRecoverableAuthException e) {
                    // The notification is posted and the exception is then rethrown, so the caller
                    // still fails.
                    FailedAuthorizationNotificationBuilder.sendNotification(GoogleApiProviderBase.this.context,
                            getSelectedAccountName());
                    throw e;
                }
            }
        }

        public String getTokenWithouthNotification() throws IOException, GoogleAuthException {
            return super.getToken();
        }
    }
}
