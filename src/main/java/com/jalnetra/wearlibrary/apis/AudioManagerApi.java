package com.jalnetra.wearlibrary.apis;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.PhoneData;

import java.io.Serializable;

/**
 * This class syncs and retrieves available info about the phone's audio,
 * stored via the PhoneData FrameworkElement. For example, if the user is playing music or not.
 *
 * Example usage:
 * <pre>
 * AudioManagerApi.getInstance().queryMusicActive(new PhoneDataCallback<Boolean>() {
 *     public void onResult(Boolean playing) {
 *         // playing is true if the player is active
 *     }
 * });
 * </pre>
 */
public class AudioManagerApi {

    private static AudioManagerApi instance;
    private Context context;

    public static AudioManagerApi getInstance() {
        // Returns null until init() or the constructor has run; each construction replaces the
        // shared instance.
        return instance;
    }

    /**
     * Initializes the API. Should be called from the wear application's onCreate() method.
     */
    public static void init(Context context) {
        new AudioManagerApi(context);
    }

    public AudioManagerApi(Context context) {
        // The static instance is set before registration, so the last constructed object wins,
        // even if register() throws.
        instance = this;
        this.context = context;
        // Registers the selector type with PhoneData; queryMusicActive() relies on this
        // registration using the same class.
        PhoneData.register(context, MusicActiveSelector.class, true, 0, 0, 0L);
    }

    /**
     * Queries if the player is active.
     */
    public void queryMusicActive(PhoneData.PhoneDataCallback<Boolean> callback) {
        PhoneData.query(context, new MusicActiveSelector(), callback);
    }


    /**
     * Carries no fields: its class alone identifies the query, and it must stay Serializable to
     * travel through PhoneData.
     */
    public static class MusicActiveSelector implements Serializable {
    }

}
