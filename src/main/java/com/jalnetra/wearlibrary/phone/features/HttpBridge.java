/*
 * Forwards channels that the remote node opens on "/http_bridge_channel_uncompressed" to a TCP
 * server on the local loopback address. start stores the port on the HttpBridge instance returned
 * by Connection.get; until then the port is 0 and such channels are ignored. For each accepted
 * channel, a thread connects a socket, and createBridge then copies bytes both ways. Each bridged
 * channel therefore uses up to three threads.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

public class HttpBridge implements Connection.Protocol {
    private Connection connection;
    /**
     * Zero means no local server has been set; any other value is the loopback port that every
     * bridged channel connects to.
     */
    private int port;

    public static void start(final Context context, final int port) {
        HttpBridge httpBridge = Connection.get(context, HttpBridge.class);
        httpBridge.port = port;
    }

    @Override
    public void init(Context context, Connection connection) {
        this.connection = connection;
    }

    @Override
    public void onMessageReceived(String dataItemNodeId, String path, Connection.MessageInputStream stream) throws Exception {
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onChannelOpened(String dataItemNodeId, String path, Connection.ChannelInputStream stream, Connection.ChannelOutputStream outputStream) throws Exception {
        switch (path) {
            case "/http_bridge_channel_uncompressed":
                // A channel arriving while port is 0 is neither bridged nor closed here.
                if (port != 0) {
                    createSocketBridge(stream, outputStream);
                }
                break;
        }
    }

    private void createSocketBridge(final InputStream inputStream, final OutputStream outputStream) {
        // Connecting the socket blocks, so it runs off the callback thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A random tag in 0..9999, used only to tell connections apart in log lines and
                // thread names; two connections can share a tag.
                final int connNumber = new Random().nextInt(10000);
                try {
                    Socket clientSocket = new Socket("127.0.0.1", port);
                    final OutputStream socketOutputStream = clientSocket.getOutputStream();
                    final InputStream socketInputStream = clientSocket.getInputStream();
                    createBridge(connNumber, clientSocket, socketInputStream, socketOutputStream, inputStream, outputStream);
                    // Logged after createBridge returns, by which time both copy threads may
                    // already be moving data.
                    Log.d("Bridge", "Connection " + connNumber + " created");
                } catch (IOException e) {
                    // Covers both a refused connection and a failure to get the socket streams.
                    Log.d("Bridge", "Connection " + connNumber + " failed " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Two pump threads, one per direction. Each closes its own write side and read side when its
     * source hits EOF or errors; the socket's write side is only shut down, so the end of the
     * request does not stop the response.
     */
    private void createBridge(final int id, final Socket socket, final InputStream socketInputStream, final OutputStream socketOutputStream, final InputStream channelInputStream, final OutputStream channelOutputStream) {
        // Channel to socket direction: carries the request from the remote node to the local
        // server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int bytesRead = 0;
                    byte[] responseBytes = new byte[2000];
                    while ((bytesRead = channelInputStream.read(responseBytes, 0, responseBytes.length)) != -1) {
                        socketOutputStream.write(responseBytes, 0, bytesRead);
                    }
                    Log.d("Bridge", "Connection " + id + " channel EOF");
                } catch (IOException e) {
                    Log.d("Bridge", "Connection " + id + " channel IOException " + e.getMessage());
                }
                try {
                    // Half-closing keeps the socket readable, so the server can still send its
                    // reply after the request ends.
                    socket.shutdownOutput();
                    channelInputStream.close();
                } catch (IOException e) {
                }
            }
        }, "BridgeInput" + id).start();
        // Socket to channel direction: carries the server's reply back to the remote node.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int bytesRead = 0;
                    byte[] responseBytes = new byte[2000];
                    while ((bytesRead = socketInputStream.read(responseBytes, 0, responseBytes.length)) != -1) {
                        channelOutputStream.write(responseBytes, 0, bytesRead);
                    }
                    Log.d("Bridge", "Connection " + id + " socket EOF");
                } catch (IOException e) {
                    Log.d("Bridge", "Connection " + id + " socket IOException " + e.getMessage());
                }
                try {
                    // Closing the channel output signals the end of the response to the remote
                    // node.
                    channelOutputStream.close();
                    socketInputStream.close();
                } catch (IOException e) {
                }
            }
        }, "BridgeOutput" + id).start();
    }
}
