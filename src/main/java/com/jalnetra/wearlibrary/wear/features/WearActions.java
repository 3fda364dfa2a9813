package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers executors for actions that the companion app sends to this wearable; each runs on its registered queue.
 */
public class WearActions implements Connection.Protocol {

    private static final String EXECUTE = "/wearaction_execute";

    /**
     * Executors run on the queue chosen at registration. Any exception they throw is swallowed, so
     * failures must be handled inside execute.
     */
    public interface WearActionExecutor<T extends Serializable> {
        void execute(final String node, final T action) throws Exception;
    }

    private Context context;
    /**
     * Both maps are keyed by the exact runtime class. Registering the same type again replaces the
     * earlier queue and executor. A subclass of a registered type does not match its parent.
     */
    private Map<Class, ExecutionQueue> queues = new HashMap<>();
    private Map<Class, WearActionExecutor> executors = new HashMap<>();

    /**
     * Runs the given {@link WearActionExecutor} when the companion app sends an action of the given type to the wear app.
     *
     * @param context        the Context
     * @param type           the {@link Serializable} class that identifies the message received by the companion
     * @param executionQueue the {@link ExecutionQueue} to run the message
     * @param executor       the {@link WearActionExecutor} to run async
     */
    public static <T extends Serializable> void register(Context context, Class<T> type, ExecutionQueue executionQueue, WearActionExecutor<T> executor) {
        WearActions instance = Connection.get(context, WearActions.class);
        // Actions that arrive before their type is registered find no executor and are dropped.
        instance.register(executionQueue, type, executor);
    }

    /**
     * Registers the given type {@link WearActionExecutor} to be run in the given {@link ExecutionQueue}
     */
    private <T extends Serializable> void register(ExecutionQueue queue, Class<T> type, WearActionExecutor<T> executor) {
        queues.put(type, queue);
        executors.put(type, executor);
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(final String node, String path, Connection.MessageInputStream messageInputStream) throws Exception {
        // Paths other than EXECUTE are ignored.
        switch (path) {
            case EXECUTE:
                final Serializable action = (Serializable) messageInputStream.readObject();
                // Lookup uses getClass(), not assignability, so only an exact class match runs.
                Class type = action.getClass();

                if (executors.containsKey(type)) {
                    final WearActionExecutor executor = executors.get(type);
                    ExecutionQueue queue = queues.get(type);
                    // Actions with no registered executor are silently discarded. Matching ones
                    // run asynchronously on their queue, not on the receiving thread.
                    queue.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                executor.execute(node, action);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onChannelOpened(String node, String channel, Connection.ChannelInputStream channelInputStream, Connection.ChannelOutputStream channelOutputStream) throws Exception {

    }

}
