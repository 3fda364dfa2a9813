/*
 * Serves asset files from the app's APK to a remote node on request. onMessageReceived decodes a
 * "/assets_load" request made of a count followed by name and version strings, then hands the list
 * to transferAssets. transferAssets opens one "/assets_loaded" channel and one sender thread per
 * asset. Each channel carries the asset name, the version, the byte length and then the raw bytes
 * before it is closed. init must have stored the context before a request arrives, because
 * channels are opened and assets are read through it.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetLoader implements Connection.Protocol {
    /**
     * Set in init and used by every transfer both to open channels and to reach the asset manager.
     */
    private Context context;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onMessageReceived(String dataItemNodeId, String path, Connection.MessageInputStream stream) throws Exception {
        switch (path) {
            case "/assets_load":
                Log.d("AssetLoader", "Received request to send asset files");
                List<String> assets = new ArrayList<>();
                String assetsVersion = "";
                // The request is an int count followed by that many pairs of UTF strings; a count
                // of zero or less skips the loop, so no channel is opened.
                int assetCount = stream.readInt();
                for (int i = 0; i < assetCount; i++) {
                    assets.add(stream.readUTF());
                    // Overwritten on each pair, so the version from the last pair is the one sent
                    // with every asset.
                    assetsVersion = stream.readUTF();
                }
                transferAssets(dataItemNodeId, assets, assetsVersion);
                break;
        }
    }

    private void transferAssets(String dataItemNodeId, List<String> assets, final String assetsVersion) {
        for(final String assetName: assets) {
            // Each asset gets its own channel, so a receiver matches the data to an asset by the
            // name written first, not by arrival order.
            Connection.openChannelTo(context, dataItemNodeId, "/assets_loaded", new Connection.ChannelDataProvider() {
                @Override
                public void onChannelOpened(String dataItemNodeId, Connection.ChannelInputStream inputStream, final Connection.ChannelOutputStream outputStream) throws Exception {
                    // The work moves to a new thread so the callback returns at once while the
                    // asset is read twice and streamed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d("AssetLoader", "Started sending asset: " + assetName);
                                outputStream.writeUTF(assetName);
                                outputStream.writeUTF(assetsVersion);
                                long bytesTransfered = 0;
                                // First pass only measures the asset size, which is sent ahead of the data
                                InputStream assetStream = context.getAssets().open(assetName);
                                {
                                    int bytesRead = 0;
                                    byte[] responseBytes = new byte[2000];
                                    while ((bytesRead = assetStream.read(responseBytes)) != -1) {
                                        bytesTransfered += bytesRead;
                                    }
                                }
                                // The receiver gets the length before any data; the asset is then
                                // reopened because the first stream was read to its end.
                                outputStream.writeLong(bytesTransfered);
                                assetStream.close();
                                assetStream = context.getAssets().open(assetName);
                                int bytesRead = 0;
                                byte[] responseBytes = new byte[2000];
                                boolean loggedEnough = false;
                                while ((bytesRead = assetStream.read(responseBytes)) != -1) {
                                    outputStream.write(responseBytes, 0, bytesRead);
                                    // Only the first non-empty chunk is logged, so a large asset
                                    // produces one progress line rather than one per 2000-byte
                                    // read.
                                    if (!loggedEnough) {
                                        if (bytesRead != 0) {
                                            Log.d("AssetLoader", "Sent some asset bytes: " + assetName);
                                            loggedEnough = true;
                                        }
                                    }
                                }
                                assetStream.close();
                                outputStream.close();
                                Log.d("AssetLoader", "Finished sending asset: " + assetName);
                            } catch (IOException e) {
                                // Failures are only printed; nothing is written back to the
                                // requesting node.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onChannelOpened(String dataItemNodeId, String path, Connection.ChannelInputStream stream, Connection.ChannelOutputStream outputStream) throws Exception {

    }
}
