/*
 * Runs serializable actions either on this device, through an executor and queue registered for
 * the action's class, or by sending them to the connected node and tracking the reply. A local run
 * posts the executor's outcome to the callbacks through the handler. A remote run picks a random
 * id, stores the callbacks under it, and resends the action once a second until the peer reports
 * it started or the send deadline passes. After that it polls once a second until the execute
 * deadline. Success and failure messages from the peer remove the id, post the callbacks and send
 * a confirmation back.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PhoneActions implements Connection.Protocol {

    /**
     * The EXECUTE message carries the id, the absolute execute deadline and the action. The result
     * paths are read in onMessageReceived, and EXECUTE_RESULT_CONFIRMED answers them with the same
     * id.
     */
    private static final String EXECUTE = "/phoneaction_execute";
    private static final String EXECUTE_FAILED = "/phoneaction_execute_failed";
    private static final String EXECUTE_STARTED = "/phoneaction_execute_started";
    private static final String EXECUTE_SUCCESS = "/phoneaction_execute_success";
    private static final String EXECUTE_RESULT_CONFIRMED = "/phoneaction_execute_confirmed";

    /**
     * Holds callbacks for remote actions that are still pending, keyed by id. An entry's presence
     * keeps keepSending and keepWaiting rescheduling themselves, and removing it ends both loops
     * at their next tick.
     */
    private Map<Long, PhoneActionCallback[]> actionCallbacks = new HashMap<Long, PhoneActionCallback[]>();
    /**
     * Holds ids the peer has reported as started. keepSending takes the entry out when it switches
     * to waiting.
     */
    private Set<Long> actionStarted = new HashSet<Long>();

    private Context context;
    private Handler handler;
    /**
     * Holds the queue and executor that register stored for each action class. Both are looked up
     * by the action's exact runtime class, so an instance of a subclass of a registered class is
     * sent remotely.
     */
    private Map<Class, ExecutionQueue> queues = new HashMap<Class, ExecutionQueue>();
    private Map<Class, PhoneActionExecutor> executors = new HashMap<Class, PhoneActionExecutor>();

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        // A Handler built with no arguments binds to the calling thread's looper. Callback posts
        // and the one-second resend and wait timers all run there.
        this.handler = new Handler();

    }

    @Override
    public void onChannelOpened(String sourceNodeId, final String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream outputStream) throws Exception {
    }

    @Override
    public void onMessageReceived(String sourceNodeId, String path, Connection.MessageInputStream in) throws Exception {
        switch (path) {
            // Removing the id from both collections stops the send or wait loop at its next tick.
            // The confirmation is sent even when no callbacks remain, for example after a local
            // timeout or a repeated success report.
            case EXECUTE_SUCCESS: {
                final long id = in.readLong();
                final PhoneActionCallback[] callbacks = actionCallbacks.get(id);
                actionCallbacks.remove(id);
                actionStarted.remove(id);
                if (callbacks != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < callbacks.length; i++) {
                                if (callbacks[i] != null) {
                                    callbacks[i].onSuccess();
                                }
                            }
                        }
                    });
                }
                sendConfirmed(id);
            }
            break;
            case EXECUTE_FAILED: {
                final long id = in.readLong();
                String messageStr = in.readUTF();
                final String finalMsg;
                // An empty string from the peer is turned into a null message for onFail.
                if (messageStr.length() == 0) {
                    finalMsg = null;
                } else {
                    finalMsg = messageStr;
                }
                final PhoneActionCallback[] callbacks = actionCallbacks.get(id);
                actionCallbacks.remove(id);
                actionStarted.remove(id);
                if (callbacks != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < callbacks.length; i++) {
                                if (callbacks[i] != null) {
                                    callbacks[i].onFail(finalMsg);
                                }
                            }
                        }
                    });
                }
                sendConfirmed(id);
            }
            break;
            // Only marks the id. keepSending sees the mark on its next one-second tick and starts
            // waiting for the result.
            case EXECUTE_STARTED: {
                final long id = in.readLong();
                actionStarted.add(id);
            }
            break;
        }
    }

    /**
     * Echoes the id to the peer so it knows the outcome was received.
     */
    private void sendConfirmed(final long id) {
        Connection.send(context, EXECUTE_RESULT_CONFIRMED, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream out) throws IOException {
                out.writeLong(id);
            }
        });
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * The defaults give 10000 ms to get the action started and then 30000 ms for it to finish.
     */
    public static void execute(Context context, Serializable action, PhoneActionCallback... callbacks) {
        execute(context, action, 10000, 30000, callbacks);
    }

    public static void execute(Context context, Serializable action, int executeTimeoutMillis, PhoneActionCallback... callbacks) {
        execute(context, action, 10000, executeTimeoutMillis, callbacks);
    }

    /**
     * Resolves the shared instance through Connection.get and delegates to it.
     */
    public static void execute(Context context, Serializable action, int sendTimeoutMillis, int executeTimeoutMillis, PhoneActionCallback... callbacks) {
        PhoneActions actions = Connection.get(context, PhoneActions.class);
        actions.execute(action, sendTimeoutMillis, executeTimeoutMillis, callbacks);
    }

    private void execute(final Serializable phoneAction, int sendTimeoutMillis, final int executeTimeoutMillis, final PhoneActionCallback... callbacks) {
        // An executor can decline through canExecute, which sends the action to the peer instead.
        final PhoneActionExecutor executor = executors.get(phoneAction.getClass());
        if (executor != null && executor.canExecute(phoneAction)) {
            // The executor runs inside the queue registered alongside it, and every outcome is
            // posted back to the handler for the callbacks.
            ExecutionQueue executionQueue = queues.get(phoneAction.getClass());
            executionQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        executor.execute(phoneAction);
                        if (callbacks != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < callbacks.length; i++) {
                                        if (callbacks[i] != null) {
                                            callbacks[i].onSuccess();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (final PhoneActionException e) {
                        // The exception resolves its text through the context, so a
                        // string-resource message is looked up here.
                        if (callbacks != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < callbacks.length; i++) {
                                        if (callbacks[i] != null) {
                                            callbacks[i].onFail(e.getMessage(context));
                                        }
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // Any other exception is printed, and its plain message, which may be
                        // null, is passed to onFail.
                        e.printStackTrace();
                        if (callbacks != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < callbacks.length; i++) {
                                        if (callbacks[i] != null) {
                                            callbacks[i].onFail(e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // nextInt keeps the id within int range, even though it is stored as a long.
            final long id = new Random().nextInt();
            long sendTimeout = System.currentTimeMillis() + sendTimeoutMillis;
            final long sendTimeoutMillis2 = sendTimeout;
            // Both deadlines are absolute wall-clock times. With the defaults called at time T,
            // the send deadline is T+10000 and the execute deadline is T+40000, so the execute
            // window starts where the send window ends, not when the start report arrives.
            final long executeTimeoutMillis2 = System.currentTimeMillis() + sendTimeoutMillis + executeTimeoutMillis;
            Connection.checkConnection(context, new Connection.ConnectionCallback() {
                @Override
                public void isConnected(boolean connected) {
                    // When disconnected, the callbacks are invoked directly with the disconnected
                    // string rather than posted, and the id is never stored.
                    if (!connected) {
                        for (int i = 0; i < callbacks.length; i++) {
                            if (callbacks[i] != null) {
                                callbacks[i].onFail(context.getString(R.string.watch_disconnected));
                            }
                        }
                    } else {
                        actionCallbacks.put(id, callbacks);
                        keepSending(phoneAction, id, sendTimeoutMillis2, executeTimeoutMillis2);
                    }
                }
            });
        }
    }

    /**
     * Each tick does exactly one of four things. It stops if the entry is gone, switches to
     * waiting if the peer reported a start, times out once the send deadline passes, or sends
     * again and reschedules itself after 1000 ms. With a 10000 ms send window that means roughly
     * ten sends, so the peer can receive the same id several times.
     */
    private void keepSending(final Serializable phoneAction, final long id, final long sendTimeoutMillis, final long executeTimeoutMillis) {
        PhoneActionCallback[] callbacks = actionCallbacks.get(id);
        if (callbacks != null) {
            if (actionStarted.contains(id)) {
                actionStarted.remove(id);
                keepWaiting(id, executeTimeoutMillis);
            } else if (sendTimeoutMillis < System.currentTimeMillis()) {
                actionCallbacks.remove(id);
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] != null) {
                        callbacks[i].onTimeout();
                    }
                }
            } else {
                Connection.send(context, EXECUTE, new Connection.MessageDataProvider() {
                    @Override
                    public void fillData(Connection.MessageOutputStream out) throws IOException {
                        out.writeLong(id);
                        // The peer receives the absolute deadline, not a duration.
                        out.writeLong(executeTimeoutMillis);
                        out.writeObject(phoneAction);
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keepSending(phoneAction, id, sendTimeoutMillis, executeTimeoutMillis);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Polling only enforces the deadline. The result itself arrives through onMessageReceived,
     * whose removal of the entry ends this loop.
     */
    private void keepWaiting(final long id, final long executeTimeoutMillis) {
        final PhoneActionCallback[] callbacks = actionCallbacks.get(id);
        if (callbacks != null) {
            if (executeTimeoutMillis < System.currentTimeMillis()) {
                actionCallbacks.remove(id);
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] != null) {
                        callbacks[i].onTimeout();
                    }
                }
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keepWaiting(id, executeTimeoutMillis);
                    }
                }, 1000);
            }
        }
    }

    /**
     * A remote action's entry is removed from the map whenever any of these three outcomes is
     * delivered for it.
     */
    public interface PhoneActionCallback {
        void onSuccess();

        void onFail(String message);

        void onTimeout();
    }

    /**
     * Resolves the shared instance and stores the executor and queue for actionClass.
     */
    public static <T extends Serializable> void register(Context context, ExecutionQueue executionQueue, Class<T> actionClass, PhoneActionExecutor<T> executor) {
        PhoneActions actions = Connection.get(context, PhoneActions.class);
        actions.register(executionQueue, actionClass, executor);
    }

    /**
     * Registering the same class again replaces both its queue and its executor.
     */
    private <T extends Serializable> void register(ExecutionQueue executionQueue, Class<T> actionClass, PhoneActionExecutor<T> executor) {
        queues.put(actionClass, executionQueue);
        executors.put(actionClass, executor);

    }

    /**
     * canExecute lets the executor turn down a particular action so it is sent to the peer. A
     * PhoneActionException thrown from execute carries a message meant for the callbacks.
     */
    public interface PhoneActionExecutor<T extends Serializable> {
        boolean canExecute(T phoneAction);

        void execute(T phoneAction) throws Exception, PhoneActionException;
    }

    /**
     * Holds either a string resource id or literal text, depending on which constructor was used.
     */
    public static class PhoneActionException extends Exception {
        private int msgRes;
        private String msg;

        public PhoneActionException(int msgRes) {
            this.msgRes = msgRes;
        }

        public PhoneActionException(String msg) {
            this.msg = msg;
        }

        /**
         * The resource wins whenever it is non-zero. Built from text, msgRes stays 0 and the text
         * is returned. Built from a resource id, the string is looked up in the context.
         */
        public String getMessage(Context context) {
            if (msgRes != 0) {
                return context.getString(msgRes);
            }
            return msg;
        }
    }
}
