/*
 * Gates all runtime logging on a release flag set by init and on whether the device belongs to a
 * developer according to AudienceUtil. In release builds the d methods do nothing. wtf always
 * writes an error to Logcat. Outside release, developers get debug output in Logcat while other
 * users are routed to the crash-reporting hooks.
 */
package com.raldavio.runtime.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RuntimeLog
{
    public static final String TAG = "RALDAVIO";
    /**
     * Defaults to false, so before init runs every call behaves as a non-release build.
     */
    private static boolean isProduction;


    //
    // PUBLIC BEHAVIOR
    //

    public static void init( boolean isRelease )
    {
        isProduction = isRelease;
    }

    public static void d( String probeName, String msg )
    {
        if( !isProduction )
        {
            if( AudienceUtil.isDeveloper() )
            {
                Log.d( TAG, probeName + ": " + msg );
            }
            else
            {
                // disable DEBUG messages on normal devices
                logForCrashReporting( Log.DEBUG, probeName + ": " + msg );
            }
        }
    }

    public static void d( String probeName, String msg, Throwable e )
    {
        if( !isProduction )
        {
            if( AudienceUtil.isDeveloper() )
            {
                Log.d( TAG, probeName + ": " + msg, e );
            }
            else
            {
                // disable DEBUG messages on normal devices
                logExceptionForCrashReporting( Log.DEBUG, probeName + ": " + msg, e );
            }
        }
    }

    public static void wtf( String probeName, Throwable t )
    {
        // always show the issues in the logs
        Log.e( TAG, probeName, t );

        // Crash reports go only to non-developers on non-release builds; developers already see
        // the Log.e output above.
        if( !isProduction && !AudienceUtil.isDeveloper() )
        {
            // enable reporting for non-developers
            reportCrash( probeName, t );
        }
    }


    //
    // IMPLEMENTATION
    //

    private static void logForCrashReporting( int level, String string )
    {
        // add your hook here
    }

    private static void logExceptionForCrashReporting( int level, String string, Throwable throwable )
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Renders the stack trace to a string so it can pass through the text-only logging hook.
        throwable.printStackTrace(printWriter);
        printWriter.flush();

        // The message and the trace are sent as two separate entries at the same level.
        logForCrashReporting( level, string );
        logForCrashReporting( level, stringWriter.toString() );
    }

    private static void reportCrash( String probeName, Throwable throwable )
    {
        // report crash to whatever reporting service you use
    }
}
