/*
 * Fetches search suggestions, either from the watch itself or through the phone. query asks
 * ConnectivityStatus whether the watch is online. If it is, SuggestionsRestClient is called on a
 * new thread and the results are posted to the instance's handler. If not, the callback is stored
 * on the instance and the query goes to the phone, whose SEND_SUGGESTIONS reply arrives in
 * onMessageReceived. Either way, the callback runs on the handler's thread with the search,
 * language and scope the results belong to.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.SuggestionsRestClient;

import java.io.IOException;
import java.util.List;

public class Suggestions implements Connection.Protocol {


	/**
	 * Scope values are passed unchanged to SuggestionsRestClient or to the phone.
	 */
	public static String SCOPE_BING = "bing";
	public static String SCOPE_BING_YOUTUBE = "bing_youtube";
	public static String SCOPE_YAHOO = "yahoo";
	public static String SCOPE_GOOGLE = "google";
	public static String SCOPE_GOOGLE_YOUTUBE = "youtube";
	

	private static final String QUERY_SUGGESTIONS = "/query_suggestions";
	private static final String SEND_SUGGESTIONS = "/send_suggestions";

	public static interface Callback {
		void onSuggestionsFound(String search, String lang, String scope, List<String> results);
	}

	private Handler handler;
	private Callback callback;
	private Connection conn;

	@Override
	public void init(Context context, Connection conn) {
		this.conn = conn;
		handler = new Handler();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
		switch (path) {
		case SEND_SUGGESTIONS:
			final String search = ds.readUTF();
			final String lang = ds.readUTF();
			final String scope = ds.readUTF();
			// The reply carries the search, language and scope as UTF strings, then a serialized
			// list. So callers receive the search a reply belongs to, which may differ from the
			// latest one typed.
			final List<String> suggestions = (List<String>) ds.readObject();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The callback is read when the runnable runs, so a reply goes to whichever
					// offline query registered last.
					if (callback != null) {
						callback.onSuggestionsFound(search, lang, scope, suggestions);
					}
				}
			});
			break;
		}
	}

	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
	}

	public static void query(Context context, final String search, final String lang, final String scope, final Callback callback) {
		final Suggestions instance = Connection.get(context, Suggestions.class);
		if (ConnectivityStatus.isWatchOnline(context)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// This runs off the main thread. On IOException no callback is made at
						// all.
						final List<String> suggestions = SuggestionsRestClient.call(search, lang, scope);
						instance.handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onSuggestionsFound(search, lang, scope, suggestions);
								}
							}
						});
					} catch (IOException e) {
					}

				}
			}).start();
		} else {
			// Only one callback is kept, and a later offline query replaces it. The online path
			// never touches this field.
			instance.callback = callback;
			Connection.send(context, QUERY_SUGGESTIONS, search, lang, scope);
		}
	}

}
