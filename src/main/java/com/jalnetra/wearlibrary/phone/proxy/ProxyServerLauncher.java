/*
 * Starts a local HTTP proxy on the given port, at most once per process, and chooses the upstream
 * for each request. For every request the chain manager reads the JVM proxy system properties.
 * HTTPS requests go to the https proxy when one is set. Other requests, and HTTPS requests with no
 * https proxy, go to the http proxy when one is set. Otherwise the request connects directly.
 */
package com.jalnetra.wearlibrary.phone.proxy;

import android.content.Context;

import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Queue;

import org.littleshoot.proxy.ChainedProxy;
import org.littleshoot.proxy.ChainedProxyAdapter;
import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class ProxyServerLauncher {
  static private boolean launched;
  static private int port;

  static public void start(Context context, final int port) {
    // The static flag turns every later call into a no-op, including calls that pass a different
    // port.
    if (launched) return;
    launched = true;
    ProxyServerLauncher.port = port;
    // Chains to the system HTTP/HTTPS proxy when one is configured, otherwise connects directly
    DefaultHttpProxyServer.bootstrap()
      .withPort(port)
      .withChainProxyManager(new ChainedProxyManager() {
        @Override
        public void lookupChainedProxies(HttpRequest httpRequest, Queue<ChainedProxy> chainedProxies) {
          // The properties are read on every request, so a change to the system proxy applies to
          // the requests that follow it.
          String proxyHost = System.getProperty("http.proxyHost");
          String proxyHostHttps = System.getProperty("https.proxyHost");
          if (proxyHostHttps != null && !"".equals(proxyHostHttps.trim()) && (httpRequest.getUri().trim().toLowerCase(Locale.US).startsWith("https:"))) {
            String proxyPort = System.getProperty("https.proxyPort");
            chainedProxies.add(getChainedProxy(proxyHostHttps, proxyPort, 443));
          } else if (proxyHost != null && !"".equals(proxyHost.trim())) {
            String proxyPort = System.getProperty("http.proxyPort");
            chainedProxies.add(getChainedProxy(proxyHost, proxyPort, 80));
          } else {
            chainedProxies.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
          }
        }
      })
      .start();
  }

  static private ChainedProxyAdapter getChainedProxy(final String proxyHost, final String proxyPort, final int defaultProxyPort) {
    return new ChainedProxyAdapter() {
      @Override
      public InetSocketAddress getChainedProxyAddress() {
        // Falls back to the scheme's default port when the property is missing or is not a number:
        // "8443" gives 8443, while "abc" gives 443 for HTTPS.
        int port = defaultProxyPort;
        if (proxyPort != null) {
          try {
            port = Integer.parseInt(proxyPort);
          } catch (NumberFormatException ignored) {
          }
        }
        return new InetSocketAddress(proxyHost, port);
      }
    };
  }

}
