// Stand-in for Play Services' PendingResult: a result set now or later, handed to its callback
// on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private R result;
    private ResultCallback<? super R> callback;

    public PendingResult() {
    }

    public PendingResult(R result) {
        setResult(result);
    }

    /** Completes this pending result; the callback (now or later set) runs on the main looper. */
    public synchronized void setResult(R result) {
        this.result = result;
        notifyAll();
        deliver();
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    /** Blocks until the result is set. Not to be called on the main thread before that. */
    public synchronized R await() {
        while (result == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return result;
    }

    private void deliver() {
        if (result == null || callback == null) {
            return;
        }
        final R r = result;
        final ResultCallback<? super R> c = callback;
        callback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c.onResult(r);
            }
        });
    }
}
