/*
 * Answers suggestion queries from a connected node. onMessageReceived reads a search term,
 * language and scope from a "/query_suggestions" message, and query fetches the suggestion list on
 * a new background thread through SuggestionsRestClient. The reply goes back to the same node on
 * "/send_suggestions". init must run before any message arrives, because the reply uses the stored
 * context.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.util.SuggestionsRestClient;

import java.io.IOException;
import java.util.List;

public class Suggestions implements Connection.Protocol {

	private static final String QUERY_SUGGESTIONS = "/query_suggestions";
	private static final String SEND_SUGGESTIONS = "/send_suggestions";

	public static String SCOPE_BING = "bing";
	public static String SCOPE_BING_YOUTUBE = "bing_youtube";
	public static String SCOPE_YAHOO = "yahoo";
	public static String SCOPE_GOOGLE = "google";
	public static String SCOPE_GOOGLE_YOUTUBE = "youtube";

	private Context context;
	private Connection conn;

	@Override
	public void init(Context context, Connection conn) {
		this.context = context;
		this.conn = conn;
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
		if (QUERY_SUGGESTIONS.equals(path)) {
			// The three strings are read in a fixed order: search, language, then scope.
			String search = ds.readUTF();
			String lang = ds.readUTF();
			String scope = ds.readUTF();
			query(node, search, lang, scope);
		}
	}

	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
	}

	private void query(final String node, final String search, final String lang, final String scope) {
		// An empty search returns here, so no reply is ever sent for it.
		if (search.length() == 0)
			return;

		// Created on the thread that delivered the message, which must have a Looper; the reply is
		// then sent from that thread rather than from the worker thread.
		final Handler handler = new Handler();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final List<String> result = SuggestionsRestClient.call(search, lang, scope);

					handler.post(new Runnable() {

						@Override
						public void run() {

							Connection.sendTo(context, node, SEND_SUGGESTIONS, new Connection.MessageDataProvider() {

								@Override
								public void fillData(Connection.MessageOutputStream data) throws IOException {
									data.writeUTF(search);
									data.writeUTF(lang);
									data.writeUTF(scope);
									// The search, language and scope are written ahead of the
									// list, so each reply carries the query it answers.
									data.writeObject(result);
								}
							});
						}
					});

				} catch (Exception e) {
					// On any failure, including a failed REST call, the error is only printed and
					// the node gets no reply.
					e.printStackTrace();
				}

			}
		}).start();
	}

}
