package com.jalnetra.wearlibrary.wear.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.wearbrowser.R;
import com.jalnetra.wearbrowser.WebDebugActivity;
import com.jalnetra.wearlibrary.phone.example.ExamplePhoneApp;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

// The app's bridge on 127.0.0.1:31415 relays WebDebugActivity's fetch over a channel to the phone
// library's bridge and its LittleProxy (ProxyServerLauncher), which passes it on to the phone's
// network proxy, here a tiny server of the test: LittleProxy 1.1.2 connects directly only with a
// Guava older than the one Robolectric needs.
@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {

    @Test
    public void webDebugFetchesThroughThePhone() throws Exception {
        final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final AtomicReference<String> request = new AtomicReference<>();
        final String body = "<html>" + "x".repeat(300);
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (Socket socket = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    request.set(in.readLine());
                    while (!in.readLine().isEmpty()) { }
                    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length()
                            + "\r\n\r\n" + body).getBytes());
                } catch (Exception e) {
                    request.set(e.toString());
                }
            }
        }).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        ExamplePhoneApp phone = ExamplePhoneApp.besideWatch(RuntimeEnvironment.getApplication()).pair();

        WebDebugActivity activity = Robolectric.buildActivity(WebDebugActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/"))).setup().get();
        final TextView text = activity.findViewById(R.id.webUrl);
        MainLooper.idleUntil(() -> text.getText().toString().contains("chars"));
        assertEquals("GET http://www.example.com/ HTTP/1.1", request.get());
        assertTrue(text.getText().toString(),
                text.getText().toString().matches("\\d+ms\n306chars\n\n" + body.substring(0, 200)));

        // a client that ends its request by shutting down its side still gets the response, here
        // from a phone bridge to the server itself (LittleProxy closes on a half-close)
        com.jalnetra.wearlibrary.phone.features.HttpBridge.start(phone, proxy.getLocalPort());
        Socket client = new Socket(InetAddress.getLoopbackAddress(),
                Connection.get(activity, HttpBridge.class).getPort());
        client.getOutputStream().write("GET http://www.example.com/ HTTP/1.0\r\n\r\n".getBytes());
        client.shutdownOutput();
        FutureTask<String> response = new FutureTask<>(() -> new String(client.getInputStream().readAllBytes()));
        new Thread(response).start();
        MainLooper.idleUntil(response::isDone);
        assertTrue(response.get(), response.get().endsWith(body));
        client.close();
        proxy.close();
    }
}
