package com.jalnetra.wearlibrary.phone.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

/**
 * A PreferenceActivity whose content and action bar go through an AppCompat delegate, so it can
 * use an AppCompat theme and a Toolbar as its action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, so AppCompat's view factory is in place
        // when the content is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after super, so the delegate sees the views the activity created.
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes through the delegate so it lands inside AppCompat's decor and action bar.
        getDelegate().setContentView(layoutResID);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The delegate stops and is destroyed after the activity's own callbacks.
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        // Created on first use, which is onCreate, with no callback.
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }
}
