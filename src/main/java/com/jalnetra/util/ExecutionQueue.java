/*
 * Runs posted tasks one at a time on a single worker thread, which the constructor starts and
 * which loops forever. The thread and the posting methods share one deque and use it as the lock
 * for wait and notify. Normal posts go to the tail, and priority posts go to the head. A posted
 * Request first removes every queued Request it replaces, then is added the same way.
 */
package com.jalnetra.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs posted runnables one after another on a background thread
 */
public class ExecutionQueue {

    /**
     * Holds the pending tasks and is also the monitor for wait and notify, so every read or write
     * of it is done inside synchronized (queue).
     */
    private ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public ExecutionQueue() {
        this("ExecutionQueue");
    }

    public ExecutionQueue(String name) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // get current runnable
                    Runnable curRun;
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            try {
                                // The timed wait wakes at least once a second even without a
                                // notify. If the queue is still empty, poll returns null and the
                                // loop simply goes round again. An interrupt is swallowed.
                                queue.wait(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        curRun = queue.poll();
                    }
                    // run it
                    if (curRun != null) {
                        try {
                            // Runs outside the lock so posters are not blocked while a task
                            // executes. A RuntimeException is printed and the worker keeps going.
                            curRun.run();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, name);
        thread.start();
    }

    public void removeAll() {
        synchronized (queue) {
            queue.clear();
        }
    }

    public void post(Runnable run) {
        post(run, false);
    }

    public void post(Runnable run, boolean priority) {
        synchronized (queue) {
            if (priority) {
                // Each priority post goes in front of the earlier ones, so priority tasks run
                // newest first.
                queue.addFirst(run);
            } else {
                queue.add(run);
            }
            queue.notifyAll();
        }
    }

    public void post(Request run) {
        post(run, false);
    }

    public void post(Request run, boolean priority) {
        synchronized (queue) {
            // remove same
            Collection<Request> list = null;
            // Matches are collected first and removed afterwards, because removing from an
            // ArrayDeque while iterating it throws ConcurrentModificationException.
            for (Runnable rr : queue) {
                if (rr instanceof Request) {
                    Request r = (Request) rr;
                    if (run.isReplacing(r)) {
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(r);
                    }
                }
            }
            if (list != null) {
                queue.removeAll(list);
            }
            if (priority) {
                queue.addFirst(run);
            } else {
                queue.add(run);
            }
            queue.notifyAll();
        }
    }

    /**
     * isReplacing tells whether an already queued request is made obsolete by this new one.
     */
    public interface Request extends Runnable {

        boolean isReplacing(Request other);
    }
}
