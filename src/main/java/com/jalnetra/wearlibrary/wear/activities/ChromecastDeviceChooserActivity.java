/*
 * Lists Chromecast devices found through the ChromecastMediaPlayer from Connection and starts
 * casting to the one the user taps. onCreate builds a list layout, shows progress while the list
 * is empty, and starts a device search whose callback replaces the list items on each update.
 * Tapping an item asks the player to cast to that device and closes the screen at once. onDestroy
 * stops the search, which clears the player's devices callback and ends its repeating search.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ChromecastMediaPlayer;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.List;

public class ChromecastDeviceChooserActivity extends WearActivityBase {

    /**
     * Starts the chooser with a plain intent; no result comes back, because the choice acts
     * directly on the player.
     */
    public static void show(Context context){
        Intent i = new Intent(context, ChromecastDeviceChooserActivity.class);
        context.startActivity(i);
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ListActivityLayout layout = new ListActivityLayout(this);

        setContentView(layout);

        // Keeps the screen awake while the user waits for devices to appear.
        setKeepScreenOn(true);

        final ChromecastMediaPlayer player = Connection.get(this, ChromecastMediaPlayer.class);

        layout.setHeaderIcon(R.drawable.header_cast);
        layout.setEmptyProgressVisible(true);

        layout.setListAdapter(new WearListViewAdpater<ChromecastMediaPlayer.Device>(){

            @Override
            public int getBulletIcon(ChromecastMediaPlayer.Device item) {
                return R.drawable.action_cast;
            }

            @Override
            public String getText(ChromecastMediaPlayer.Device item) {
                return item.name;
            }
        });

        layout.setOnItemClickListener(new WearListView.OnItemClickListener<ChromecastMediaPlayer.Device>() {
            @Override
            public void onItemClick(ChromecastMediaPlayer.Device item) {
                // startCasting only sends the request; the player sets its current device later,
                // when the phone's CAST_STARTED message arrives. The activity finishes without
                // waiting for that.
                player.startCasting(item);
                finish();
            }

            @Override
            public void onItemLongClick(ChromecastMediaPlayer.Device item) {
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });

        // While the callback is set, the player repeats the search request every 5 seconds, and
        // each update hands over the complete device list, which replaces what is shown.
        player.startSearchingDevices(new ChromecastMediaPlayer.DevicesCallback() {
            @Override
            public void onAvailableCastDevicesChanged(List<ChromecastMediaPlayer.Device> devices) {
                layout.setListItems(devices);
            }
        });
    }

    @Override
    protected void onDestroy() {
    	ChromecastMediaPlayer player = Connection.get(this, ChromecastMediaPlayer.class);
    	// Stopping clears the player's devices callback, which ends the 5-second repeat and turns
    	// any already-posted device updates into no-ops, so they never reach this destroyed
    	// layout.
    	player.stopSearchingDevices();
    	
    	super.onDestroy();
    }
    
    
}
