package com.jalnetra.wearlibrary.apis;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.PhoneData;

import java.io.Serializable;

/**
 * This class syncs and retrieves info about the phone's clipboard
 * into the wear app via the PhoneData FrameworkElement.
 *
 * Example usage:
 * <pre>
 * ClipboardApi.getInstance().queryPhoneClipboardText(new PhoneDataCallback<String>() {
 *     public void onResult(String text) {
 *         if (text != null)
 *             // user has copied some text on the phone prior
 *     }
 * });
 * </pre>
 */
public class ClipboardApi {

    private static ClipboardApi instance;
    private Context context;

    public static ClipboardApi getInstance() {
        // Returns null until init() or the constructor has run; each construction replaces the
        // shared instance.
        return instance;
    }

    /**
     * Initializes the API. Should be called from the wear application's onCreate() method.
     */
    public static void init(Context context) {
        new ClipboardApi(context);
    }

    public ClipboardApi(Context context) {
        // The static instance is set before registration, so the last constructed object wins.
        instance = this;
        this.context = context;
        // Unlike the audio selector, this registers with false as the third argument; queries must
        // use the same selector class.
        PhoneData.register(context, PhoneClipboardTextSelector.class, false, 0, 0, 0L);
    }

    /**
     * Queries for the current text on the phone's clipboard
     */
    public void queryPhoneClipboardText(PhoneData.PhoneDataCallback<String> callback) {
        PhoneData.query(context, new PhoneClipboardTextSelector(), callback);
    }


    /**
     * Carries no fields: its class alone identifies the query, and it must stay Serializable to
     * travel through PhoneData.
     */
    public static class PhoneClipboardTextSelector implements Serializable {
    }

}
