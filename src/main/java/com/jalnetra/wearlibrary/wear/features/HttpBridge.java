/*
 * Runs a loopback TCP server and tunnels each accepted socket through a channel opened on the
 * shared Connection. setPort binds the server and starts an accept thread. Each socket gets a
 * channel on BRIDGE_CHANNEL, and once that channel opens, createBridge starts two threads that
 * copy bytes in opposite directions until a side ends. init must run before the first socket is
 * accepted, since createSocketBridge uses connection.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class HttpBridge implements Connection.Protocol {
	private static final String BRIDGE_CHANNEL = "/http_bridge_channel_uncompressed";
	private Context context;
	private Connection connection;
	private int port;
	private ServerSocket serverSocket;

	@Override
	public void init(Context applicationContext, Connection connection) {
		this.context = applicationContext;
		this.connection = connection;
	}

	@Override
	public void onMessageReceived(String nodeId, String path,
								  Connection.MessageInputStream dataInput) throws Exception {

	}

	@Override
	public void onChannelOpened(final String path, String nodeId,
								Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream)
			throws Exception {
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	public int getPort() {
		return port;
	}

	/**
	 * Binds at once on the loopback address with a backlog of 50, so only local processes can
	 * connect. port is stored even if binding fails; in that case the failure is only logged and
	 * no accept thread starts.
	 */
	public void setPort(int port) {
		try {
			this.port = port;
			Log.d("Bridge", "Creating proxy server socket");
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			Log.d("Bridge", "Proxy server socket created");
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A failed accept is logged and retried after 100 ms, so a failing server
					// socket does not spin the CPU.
					while (true) {
						try {
							Socket socket = serverSocket.accept();
							final InputStream socketIn = socket.getInputStream();
							final OutputStream socketOut = socket.getOutputStream();
							// This only requests a channel. Copying starts later, in the
							// onChannelOpened callback, so the loop can go back to accept.
							createSocketBridge(socket, socketIn, socketOut);
						} catch (IOException e) {
							Log.d("Bridge", "Proxy socket accept failed " + e.getMessage());
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
							}
						}
					}
				}
			}, "BridgeServerSocket").start();
		} catch (IOException e) {
			Log.d("Bridge", "Proxy server failed " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void createSocketBridge(final Socket socket, final InputStream socketIn, final OutputStream socketOut) {
		connection.openChannel(BRIDGE_CHANNEL, new Connection.ChannelDataProvider() {

			@Override
			public void onChannelOpened(String path,
										Connection.ChannelInputStream channelIn, Connection.ChannelOutputStream channelOut)
					throws Exception {
				// A number from 0 to 9999 that only labels this connection's log lines and thread
				// names.
				int i = new Random().nextInt(10000);
				createBridge(i, socket, socketIn, socketOut, channelIn, channelOut);
				Log.d("Bridge", "Connection " + i + " created");
			}
		});
	}

	private void createBridge(final int i, final Socket socket, final InputStream socketIn,
							  final OutputStream socketOut, final InputStream channelIn,
							  final OutputStream channelOut) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] b = new byte[2000];
				int count;
				try {
					// Copies channel data to the local socket in chunks of up to 2000 bytes, until
					// read returns -1 at end of stream.
					while ((count = channelIn.read(b, 0, b.length)) != -1) {
						socketOut.write(b, 0, count);
					}
					Log.d("Bridge", "Connection " + i + " channel EOF");
				} catch (IOException e) {
					Log.d("Bridge", "Connection " + i + " channel IOException " + e.getMessage());
				}
				try {
					// Closing a socket's output stream also closes the socket, which ends the
					// other thread's reads from socketIn.
					socketOut.close();
				} catch (IOException e) {
				}
				try {
					channelIn.close();
				} catch (IOException e) {
				}
			}
		}, "BridgeInput" + i).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				int count;
				byte[] b = new byte[2000];
				try {
					while ((count = socketIn.read(b, 0, b.length)) != -1) {
						channelOut.write(b, 0, count);
					}
					Log.d("Bridge", "Connection " + i + " socket EOF");
				} catch (IOException e) {
					Log.d("Bridge", "Connection " + i + " socket IOException " + e.getMessage());
				}
				try {
					// Signals end of data to the channel's other side once the local client stops
					// sending.
					channelOut.close();
				} catch (IOException e) {
				}
				try {
					// Only the read side: the response still comes back through socketOut.
					socket.shutdownInput();
				} catch (IOException e) {
				}
			}
		}, "BridgeOutput" + i).start();
	}
}
