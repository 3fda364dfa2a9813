/*
 * A diagnostic screen that fetches the intent's URL through the local HTTP proxy on the HttpBridge
 * connection's port. It shows the elapsed time, the character count and the first 200 characters
 * in the webUrl TextView. The fetch runs on a new thread and the result is posted back with
 * runOnUiThread. Each new intent starts another fetch.
 */
package com.jalnetra.wearbrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class WebDebugActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    loadUrl(getIntent());
  }

  private void loadUrl(Intent intent) {
    Uri data = intent.getData();
    // An intent without data does nothing, and the previous text stays on screen.
    final String url = data == null ? null : data.toString();
    if (url != null) {
      TextView tvUrl = (TextView) findViewById(R.id.webUrl);
      tvUrl.setText(url);

      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            long t = System.currentTimeMillis();
            int port = Connection.get(WebDebugActivity.this, HttpBridge.class).getPort();
            // Routing through the loopback proxy sends the request over HttpBridge rather than
            // directly.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
            URL url0 = new URL(url);
            URLConnection connection = url0.openConnection(proxy);

            char[] buffer = new char[2000];
            StringBuilder resultX = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            while (true) {
              // read returns a count of characters, not bytes, because the stream is wrapped in an
              // InputStreamReader.
              int bytesRead = reader.read(buffer);
              if (bytesRead == -1) {
                break;
              }
              resultX.append(buffer, 0, bytesRead);
            }
            reader.close();

            final StringBuilder result = new StringBuilder();
            // For example, 350 ms and a 5000-character body give "350ms", "5000chars", a blank
            // line, and then the first 200 characters.
            result.append(System.currentTimeMillis() - t + "ms" + "\n");
            result.append(resultX.length() + "chars" + "\n\n");
            // Math.min keeps bodies shorter than 200 characters from going out of range.
            result.append(resultX, 0, Math.min(200, resultX.length()));

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                TextView tvUrl = (TextView) findViewById(R.id.webUrl);
                tvUrl.setText(result);
              }
            });

          } catch (final Exception e) {
            // Any failure, such as a malformed URL or an I/O error, replaces the URL with the
            // exception's text.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                TextView tvUrl = (TextView) findViewById(R.id.webUrl);
                tvUrl.setText(e.toString());
              }
            });
          }
        }
      });
      thread.start();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    loadUrl(intent);
  }
}
