// Stand-in for google-api-client-android's GoogleAccountCredential: signs requests with an OAuth
// token of the selected account. Play Services' token service is absent, so no token is granted.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final String scope;
    private Account selectedAccount;

    public GoogleAccountCredential(Context context, String scope) {
        this.scope = scope;
    }

    public void setSelectedAccount(Account account) {
        selectedAccount = account;
    }

    public String getSelectedAccountName() {
        return selectedAccount == null ? null : selectedAccount.name;
    }

    /** The framework's account chooser, for Google accounts; it returns KEY_ACCOUNT_NAME. */
    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(selectedAccount, null, new String[]{"com.google"},
                null, null, null, null);
    }

    public String getToken() throws IOException, GoogleAuthException {
        throw new GoogleAuthException("No token for " + getSelectedAccountName() + " (" + scope
                + "): Google sign-in is not available on this device");
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(new HttpExecuteInterceptor() {
            @Override
            public void intercept(HttpRequest request) throws IOException {
                try {
                    request.getHeaders().setAuthorization("Bearer " + getToken());
                } catch (GoogleAuthException e) {
                    throw new IOException(e);
                }
            }
        });
    }
}
