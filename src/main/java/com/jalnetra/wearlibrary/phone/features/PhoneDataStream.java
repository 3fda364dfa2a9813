/*
 * Sends a byte stream from this device to a peer node on request. Callers register one provider
 * per selector class. When an open-stream message arrives, the selector object is read and matched
 * to a provider by its exact runtime class. A channel back to the requesting node then carries the
 * selector followed by the provider's bytes. init must run first, because its context is used to
 * open that channel.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PhoneDataStream implements Connection.Protocol {

    private Context context;

    /**
     * Lookup uses the exact runtime class, so a subclass selector does not match a provider
     * registered for its parent class.
     */
    private Map<Class, PhoneDataStreamProvider> providers = new HashMap<>();

    public static <S extends Serializable> void register(Context context, Class<S> selectorClass, PhoneDataStreamProvider<S> provider) {
        PhoneDataStream phoneDataStream = Connection.get(context, PhoneDataStream.class);
        // Registering the same class again replaces the earlier provider.
        phoneDataStream.providers.put(selectorClass, provider);
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {

    }

    @SuppressWarnings({"unchecked", "Convert2Diamond"})
    @Override
    public void onMessageReceived(String node, String message, Connection.MessageInputStream in) throws Exception {
        switch (message) {
            case "/phonedatastream_open_stream":
                final Serializable selector = (Serializable) in.readObject();
                // This is null when no provider matches the selector's class.
                final PhoneDataStreamProvider provider = providers.get(selector.getClass());
                final InputStream stream = provider.getStream(selector);
                // The stream and length are fetched before the channel opens, so a provider
                // IOException propagates out of this method.
                final long length = provider.getLength(selector);

                Connection.openChannelTo(context, node, "/phonedatastream_stream", new Connection.ChannelDataProvider() {
                    @Override
                    public void onChannelOpened(String path, Connection.ChannelInputStream in, final Connection.ChannelOutputStream out) throws Exception {
                        // Writing runs on its own thread so the callback returns at once. The
                        // selector goes first, then exactly length bytes, then close. Failures are
                        // only printed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    out.writeObject(selector);
                                    out.write(stream, length);
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
                break;
        }
    }

    @Override
    public void onChannelOpened(String node, String message, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    public interface PhoneDataStreamProvider<S extends Serializable> {
        public InputStream getStream(S selector) throws IOException;
        public long getLength(S selector) throws IOException;
    }
}
