/*
 * Defers work until the device is interactive by queueing it in a static list. The list is drained
 * when the system broadcasts ACTION_USER_PRESENT. init registers a receiver at runtime and has to
 * be called before any queued work can run. Both public helpers run their work at once when the
 * screen is interactive and otherwise append it to the shared list.
 */
package com.jalnetra.util;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public class UserPresentBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Static and shared by all receiver instances; onReceive runs each queued item once and then
     * empties the list.
     */
    private static List<ContextRunnable> runnables = new ArrayList<ContextRunnable>();

    public static void init(Context context)
    {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        BroadcastReceiver yourReceiver = new UserPresentBroadcastReceiver();
        // Each call registers another receiver, but they all drain the same list, so the first one
        // to receive the broadcast runs the queued work.
        context.registerReceiver(yourReceiver, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
            // Started when user starts interacting with screen.
            for (ContextRunnable contextRunnable : runnables)
            {
                contextRunnable.run(context);
            }
            runnables.clear();
        }
    }

    /**
     * Helper method for starting an activity when the user will actually see it, unlike startActivity, which might just turn on the screen
     * 
     * @param context A context
     * @param intent An intent for the activity that should be started
     */
    public static void startActivityWhenUserIsPresent(Context context, final Intent intent)
    {
        // Only the immediate path uses this application context; the queued path starts the intent
        // with the context passed to onReceive.
        context = AndroidHelper.getApplicationContext(context);
        if (isInteractive(context))
        {
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            runnables.add(new ContextRunnable()
            {
                @Override
                public void run(Context context)
                {
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public static void runWhenUserIsPresent(Context context, ContextRunnable contextRunnable)
    {
        // Unlike startActivityWhenUserIsPresent, this uses the caller's context as given for both
        // the check and the immediate run.
        if (isInteractive(context))
        {
            contextRunnable.run(context);
        }
        else
        {
            runnables.add(contextRunnable);
        }
    }

    private static boolean isInteractive(Context context)
    {
        // PowerManager.isInteractive exists from API 20; older releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= 20)
        {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
        }
        else
        {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        }
    }
}
