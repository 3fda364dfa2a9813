/*
 * Reports whether the app's process may reach the network and lets callers subscribe to
 * connectivity broadcasts. Both mayHaveInternet and addOnNetworkChangeListener first check
 * ACCESS_NETWORK_STATE through checkSelfPermission. Without that permission, mayHaveInternet
 * answers true and no receiver is registered. Each registered receiver reads the active network on
 * every CONNECTIVITY_ACTION broadcast and passes a connected flag to its listener.
 */
package com.raldavio.runtime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.raldavio.runtime.RT;

public class NetworkUtil
{
    public static boolean mayHaveInternet()
    {
        // The connection state can only be read with this permission; otherwise control reaches
        // the final return true, so only a confirmed disconnection yields false.
        if( hasAccessNetworkStatePermission() )
        {
            ConnectivityManager cm = (ConnectivityManager)RT.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
            if( cm == null )
            {
                // With no connectivity service the state is unknown, so it is treated as possibly
                // connected.
                return true;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network means there is no default network, so the result is false.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            return isConnected;
        }

        return true;
    }

    public static boolean hasInternetPermission()
    {
        return checkSelfPermission( RT.getApplication(), android.Manifest.permission.INTERNET ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAccessNetworkStatePermission()
    {
        return checkSelfPermission( RT.getApplication(), android.Manifest.permission.ACCESS_NETWORK_STATE ) == PackageManager.PERMISSION_GRANTED;
    }

    private static int checkSelfPermission( @NonNull Context context, @NonNull String permission )
    {
        // Checks against this process's own pid and uid, so the result reflects the running app's
        // grants; it returns PERMISSION_GRANTED or PERMISSION_DENIED.
        return context.checkPermission( permission, android.os.Process.myPid(), android.os.Process.myUid() );
    }

    public static void addOnNetworkChangeListener( OnNetworkChangeListener listener )
    {
        if( hasAccessNetworkStatePermission() )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( android.net.ConnectivityManager.CONNECTIVITY_ACTION );
            // Each call registers a separate receiver on the application context, so passing the
            // same listener twice delivers every broadcast to it twice.
            RT.getApplication().registerReceiver( new NetworkChangeReceiver( listener ), filter );
        }
    }


    //
    // INNER TYPES
    //

    public interface OnNetworkChangeListener
    {
        void onNetworkChange( boolean isConnected );
    }

    private static class NetworkChangeReceiver extends BroadcastReceiver
    {
        private OnNetworkChangeListener listener;

        public NetworkChangeReceiver( OnNetworkChangeListener listener )
        {
            this.listener = listener;
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            // Receivers registered without a handler run on the main thread, so the listener is
            // called there.
            listener.onNetworkChange( isConnected );
        }
    }
}
