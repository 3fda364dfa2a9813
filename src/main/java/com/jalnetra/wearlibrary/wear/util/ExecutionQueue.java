/*
 * Runs posted Runnables one at a time on a single background thread that is started in the
 * constructor and loops forever. post appends a task at the tail, or puts it at the head when it
 * is high priority. The Request overload first removes every queued Request that the new one
 * reports, through isReplacing, as made obsolete. The deque is guarded by its own monitor, and
 * every post notifies the waiting worker.
 */
package com.jalnetra.wearlibrary.wear.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

public class ExecutionQueue {
    /**
     * Shared by the worker and all posting threads; its monitor is both the lock and the
     * wait/notify signal.
     */
    private ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public ExecutionQueue(String threadName) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Runnable task;
                    synchronized (queue) {
                        if (queue.isEmpty())
                            try {
                                // Waits at most one second; a notify, timeout or interrupt all
                                // fall through to poll, which yields null on an empty queue, so
                                // the loop simply retries.
                                queue.wait(1000);
                            } catch (InterruptedException ignored) {
                            }
                        task = queue.poll();
                    }
                    // The task runs outside the lock, so posting is not blocked meanwhile; a
                    // RuntimeException is printed and the loop continues.
                    if (task != null)
                        try {
                            task.run();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                }
            }
        }, threadName);
        thread.start();
    }

    public ExecutionQueue() {
        this("ExecutionQueue");
    }

    /**
     * Only pending tasks are dropped; a task that is already running is not stopped.
     */
    public void removeAll() {
        synchronized (queue) {
            queue.clear();
        }
    }

    public void post(Runnable run) {
        post(run, false);
    }

    public void post(Runnable run, boolean isHighPriority) {
        synchronized (queue) {
            // High-priority tasks go to the front, so among several the most recently posted one
            // runs first.
            if (isHighPriority)
                queue.addFirst(run);
            else
                queue.add(run);
            queue.notifyAll();
        }
    }

    public void post(Request request, boolean isHighPriority) {
        synchronized (queue) {
            Collection<Request> toRemove = null;
            // Matches are collected first and removed afterwards, because removing from an
            // ArrayDeque while iterating it throws ConcurrentModificationException.
            for (Runnable r : queue)
                if (r instanceof Request) {
                    Request req = (Request) r;
                    if (request.isReplacing(req)) {
                        if (toRemove == null)
                            toRemove = new ArrayList<>();
                        toRemove.add(req);
                    }
                }
            if (toRemove != null)
                queue.removeAll(toRemove);
            if (isHighPriority)
                queue.addFirst(request);
            else
                queue.add(request);
            queue.notifyAll();
        }
    }

    public void post(Request request) {
        post(request, false);
    }

    public interface Request extends Runnable {
        boolean isReplacing(Request other);
    }
}
