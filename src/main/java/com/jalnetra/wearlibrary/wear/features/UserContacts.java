/*
 * Keeps the user's favorite email contacts on the watch and passes contact searches and new
 * contacts to the phone. init loads the last saved favorites from PersistantData under "Contacts".
 * A favorites message replaces those favorites, saves them and notifies the favorites callback.
 * Search results go to the search callback. The static helpers get the instance through
 * Connection.get, store any callback, then send the request path, and replies are posted to the
 * Handler created in init.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.util.PersistantData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserContacts implements Connection.Protocol {

	private static final String SEARCH_EMAIL_CONTACTS = "/contacts_search_emails";
	private static final String FOUND_EMAIL_CONTACTS = "/contacts_found_emails";
	private static final String UPDATE_EMAIL_FAVORITES = "/contacts_update_email_favorites";
	private static final String FOUND_EMAIL_FAVORITES = "/contacts_found_email_favorites";
	private static final String CREATE_EMAIL_CONTACT = "/contacts_create_email";

	public static interface EmailContactFavoritesCallback {
		void contactsFound(List<EmailContact> contacts);
	}

	public static interface EmailContactSearchCallback {
		void contactsFound(String query, List<EmailContact> contacts);
	}

	/**
	 * The wire format is name, email and exists, in that order. The stream constructor and wrrite
	 * must stay in step.
	 */
	public static class EmailContact implements Serializable {
		public String name;
		public String email;
		public boolean exists;

		public EmailContact(ObjectInputStream os) throws IOException {
			name = os.readUTF();
			email = os.readUTF();
			exists = os.readBoolean();
		}

		/**
		 * addContact passes a MessageOutputStream here, and onMessageReceived passes a
		 * MessageInputStream to the constructor, so those stream types extend the object streams.
		 */
		public void wrrite(ObjectOutputStream os) throws IOException {
			os.writeUTF(name);
			os.writeUTF(email);
			os.writeBoolean(exists);
		}

	}

	private Context context;

	private Handler handler;
	private List<EmailContact> contacts;

	private EmailContactFavoritesCallback favoritesCallback;
	private EmailContactSearchCallback searchCallback;

	@Override
	public void init(Context context, Connection con) {
		this.context = context;
		handler = new Handler();
		contacts = PersistantData.load(context, "Contacts", new ArrayList<EmailContact>());
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessageReceived(String node, String path, Connection.MessageInputStream in) throws Exception {
		switch (path) {
		case FOUND_EMAIL_FAVORITES:
			final List<EmailContact> newContacts = new ArrayList<>();
			// The payload is an int count followed by that many contacts.
			int count = in.readInt();
			for (int i = 0; i < count; ++i) {
				newContacts.add(new EmailContact(in));
			}
			contacts = newContacts;
			// The favorites are saved before notifying, so the next init starts from this list.
			PersistantData.save(context, "Contacts", newContacts);
			if (favoritesCallback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						favoritesCallback.contactsFound(newContacts);
					}
				});
			}
			break;
		case FOUND_EMAIL_CONTACTS:
			// The search reply starts with the query it answers, then a count and the contacts.
			// The query is handed on to the callback.
			String query = in.readUTF();
			final List<EmailContact> foundContacts = new ArrayList<>();
			count = in.readInt();
			for (int i = 0; i < count; ++i) {
				foundContacts.add(new EmailContact(in));
			}

			if (searchCallback != null) {
				final String finalQuery = query;
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchCallback.contactsFound(finalQuery, foundContacts);
					}
				});
			}
			break;
		}
	}

	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream is, Connection.ChannelOutputStream os) throws Exception {
	}

	public static List<EmailContact> getFavoriteEmailContacts(Context context) {
		UserContacts userContacts = Connection.get(context, UserContacts.class);
		return userContacts.contacts;
	}

	/**
	 * The callback runs twice: at once with the cached favorites, then again on the handler when
	 * the phone replies with fresh ones.
	 */
	public static void updateFavoriteEmailContacts(Context context, EmailContactFavoritesCallback callback) {
		UserContacts userContacts = Connection.get(context, UserContacts.class);
		callback.contactsFound(userContacts.contacts);
		userContacts.favoritesCallback = callback;
		Connection.send(context, UPDATE_EMAIL_FAVORITES);
	}

	/**
	 * onMessageReceived has no case for a reply to this path, so this only sends the contact.
	 */
	public static void addContact(Context context, final EmailContact contact) {
		Connection.send(context, CREATE_EMAIL_CONTACT, new Connection.MessageDataProvider() {
			@Override
			public void fillData(Connection.MessageOutputStream os) throws IOException {
				contact.wrrite(os);
			}
		});
	}

	/**
	 * An empty query is answered at once with an empty list, without contacting the phone and
	 * without changing the stored search callback.
	 */
	public static void searchEmailContacts(Context context, String query, EmailContactSearchCallback callback) {
		if (query.length() == 0) {
			callback.contactsFound(query, new ArrayList<EmailContact>());
		} else {
			UserContacts userContacts = Connection.get(context, UserContacts.class);
			userContacts.searchCallback = callback;
			Connection.send(context, SEARCH_EMAIL_CONTACTS, query);
		}
	}
}
