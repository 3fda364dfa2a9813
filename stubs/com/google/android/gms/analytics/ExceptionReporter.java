// Stand-in for Play Services' analytics ExceptionReporter: an uncaught exception handler that
// records the crash as an exception hit on its tracker, then hands it to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private StandardExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
        this.parser = new StandardExceptionParser(context, null);
    }

    public void setExceptionParser(StandardExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        Map<String, String> hit = new HashMap<>();
        hit.put("t", "exception");
        hit.put("exd", parser.getDescription(thread.getName(), t));
        // No fatal flag is set on the hit here; the library marks an uncaught exception fatal.
        tracker.send(hit);
        if (previous != null) {
            previous.uncaughtException(thread, t);
        }
    }
}
