/*
 * Shows a developer notification from any thread by posting the work to a Handler created in init.
 * init must therefore run first, on a thread with a Looper. The title is the app name plus the
 * process name for non-main processes. The id is offset by the title's hash, so different
 * processes don't replace each other's notifications. Android O and later use a channel with the
 * platform builder, and older versions use NotificationCompat, falling back to a toast when the
 * support library is missing. Any failure is logged through RuntimeLog.wtf instead of being
 * thrown.
 */
package com.raldavio.runtime.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;

public class NotificationUtil
{
    /**
     * Bound to the Looper of whichever thread called init; every notification is built and shown
     * on that thread.
     */
    private static Handler handler;


    //
    // PUBLIC BEHAVIOR
    //

    public static void init()
    {
        // new Handler() attaches to the calling thread's Looper and throws if that thread has
        // none.
        handler = new Handler();
    }

    public static void showNotification( final int id, final int icon, final String message )
    {
        handler.post( new Runnable()
        {
            public void run()
            {
                try
                {
                    String title = RuntimeHolder.get().getAppName();
                    if( !RuntimeHolder.get().isMainProcess() )
                    {
                        // Yields a title such as "AppName:processName", which also feeds the id
                        // below.
                        title += ":" + RuntimeHolder.get().getProcessName();
                    }

                    // The int sum may overflow and wrap, which is harmless for an id; reusing an
                    // id in the same process replaces the earlier notification.
                    int notificationId = id + title.hashCode(); // make a unique notification id per process

                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                    {
                        NotificationManager notificationManager = (NotificationManager)RT.getApplication().getSystemService( Context.NOTIFICATION_SERVICE );
                        // Creating a channel whose id already exists does not make a duplicate, so
                        // calling this for every notification is acceptable.
                        NotificationChannel notificationChannel = new NotificationChannel( "raldavio", "raldavio developer notifications", NotificationManager.IMPORTANCE_DEFAULT );
                        notificationManager.createNotificationChannel( notificationChannel );
                        Notification.Builder builder = new Notification.Builder( RT.getApplication(), "raldavio" )
                                .setWhen( System.currentTimeMillis() )
                                .setSmallIcon( icon )
                                .setContentTitle( title )
                                .setContentText( message )
                                .setStyle( new Notification.BigTextStyle().bigText( message ) );

                        Notification notification = builder.build();

                        notificationManager.notify( notificationId, notification );
                    }
                    else
                    {
                        try
                        {
                            NotificationManager notificationManager = (NotificationManager)RT.getApplication().getSystemService( Context.NOTIFICATION_SERVICE );
                            // The channel id argument has no effect before Android O.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder( RT.getApplication(), "raldavio" )
                                    .setWhen( System.currentTimeMillis() )
                                    .setSmallIcon( icon )
                                    .setContentTitle( title )
                                    .setContentText( message );

                            Notification notification = builder.build();

                            notificationManager.notify( notificationId, notification );
                        }
                        catch( NoClassDefFoundError t )
                        {
                            // support library not available: fall back to a toast
                            Toast.makeText( RT.getApplication(), title + ": " + message, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                catch( Throwable throwable )
                {
                    // Catching Throwable keeps any error from escaping the posted Runnable and
                    // reaching the handler thread's looper.
                    RuntimeLog.wtf( "Probe notification", throwable );
                }
            }
        } );
    }
}
