/*
 * Serves contact lookups and inserts for a connected node, using the phone's contacts provider.
 * onMessageReceived dispatches on the message path: a search returns matching email contacts, a
 * create inserts a new contact, and a favorites request returns every email contact. Search and
 * favorites replies go back to the sending node. Work is posted to the Handler made in init, so
 * init must run first, and provider access runs on that handler's thread. getEmailContacts builds
 * the list, dropping duplicate addresses and sometimes adding an entry made from the query, while
 * the two helper methods capitalize names.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class UserContacts implements Connection.Protocol {

	private static final String SEARCH_EMAIL_CONTACTS = "/contacts_search_emails";

	private static final String FOUND_EMAIL_CONTACTS = "/contacts_found_emails";

	private static final String CREATE_EMAIL_CONTACT = "/contacts_create_email";

	private static final String UPDATE_EMAIL_FAVORITES = "/contacts_update_email_favorites";

	private static final String FOUND_EMAIL_FAVORITES = "/contacts_found_email_favorites";

	private Context context;
	private Handler handler;

	/**
	 * The stream constructor and wrrite use the same field order (name, email, exists), so each
	 * reads exactly what the other writes; exists stays false for entries made from the query
	 * text.
	 */
	public static class EmailContact implements Serializable {

		public String name;
		public String email;
		public boolean exists;

		public EmailContact() {
		}

		public EmailContact(ObjectInputStream ds) throws IOException {
			name = ds.readUTF();
			email = ds.readUTF();
			exists = ds.readBoolean();
		}

		public void wrrite(ObjectOutputStream ds) throws IOException {
			ds.writeUTF(name);
			ds.writeUTF(email);
			ds.writeBoolean(exists);
		}

	}

	@Override
	public void init(Context context, Connection conn) {
		this.context = context;
		// Bound to the thread that calls init; every posted task below runs on that thread.
		handler = new Handler();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onMessageReceived(final String node, String path, Connection.MessageInputStream ds) throws Exception {
		switch (path) {
		case SEARCH_EMAIL_CONTACTS:
			// The query is read from the stream before posting, so the task only captures a plain
			// string.
			final String query = ds.readUTF();
			handler.post(new Runnable() {

				@Override
				public void run() {
					final ArrayList<EmailContact> contacts = getEmailContacts(query);

					Connection.sendTo(context, node, FOUND_EMAIL_CONTACTS, new Connection.MessageDataProvider() {

						@Override
						public void fillData(Connection.MessageOutputStream ds) throws IOException {
							ds.writeUTF(query);
							// The count precedes the records so the receiver knows how many
							// EmailContact entries to read.
							ds.writeInt(contacts.size());
							for (EmailContact c : contacts) {
								c.wrrite(ds);
							}
						}
					});
				}
			});
			break;
		case CREATE_EMAIL_CONTACT:
			// The contact is read from the stream now, on the receiving thread; only the insert is
			// deferred.
			final EmailContact contact = new EmailContact(ds);
			handler.post(new Runnable() {

				@Override
				public void run() {
					createEmailContact(contact);
				}
			});
			break;
		case UPDATE_EMAIL_FAVORITES:
			handler.post(new Runnable() {

				@Override
				public void run() {
					// An empty query turns off the text filter and the extra query-based entry, so
					// every distinct email contact is returned.
					final ArrayList<EmailContact> contacts = getEmailContacts("");

					Connection.sendTo(context, node, FOUND_EMAIL_FAVORITES, new Connection.MessageDataProvider() {

						@Override
						public void fillData(Connection.MessageOutputStream ds) throws IOException {
							ds.writeInt(contacts.size());
							for (EmailContact c : contacts) {
								c.wrrite(ds);
							}
						}
					});
				}
			});
			break;

		}
	}

	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
	}

	private void createEmailContact(EmailContact contact) {
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// A null account type and name create a raw contact that is not tied to any account.
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());

			// Back reference 0 takes the id from the result of the first operation, so the
			// raw-contact insert must stay first in the batch.
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, contact.name).build());

			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Email.DATA, contact.email).withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK).build());

			// If the batch fails, the error is only printed and nothing is reported to the node.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private ArrayList<EmailContact> getEmailContacts(String query) {
		final String filterLower = query.toLowerCase();
		ArrayList<EmailContact> list = new ArrayList<EmailContact>();
		HashSet<String> hashSet = new HashSet<String>();
		Cursor cur = null;
		ContentResolver cr = context.getContentResolver();

		String[] PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, CommonDataKinds.Email.DATA, CommonDataKinds.Email.CONTACT_ID, };

		String SORT_COLUMN = Contacts.DISPLAY_NAME;

		// Rows whose display name contains no '@' sort first, then by display name, then by
		// address; COLLATE NOCASE applies only to the address term.
		String ORDER = "CASE WHEN " + Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + SORT_COLUMN + ", " + CommonDataKinds.Email.DATA + " COLLATE NOCASE";
		// Excludes rows with an empty address.
		String filter = CommonDataKinds.Email.DATA + " NOT LIKE ''";

		cur = cr.query(CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, ORDER);

		if (cur.moveToFirst()) {

			do {
				// Columns 1 and 3 of PROJECTION are the display name and the address.
				String name = cur.getString(1).trim();
				String emailAddress = cur.getString(3).trim();

				// Case-insensitive substring match on name or address; for example, "ann" keeps a
				// contact named "Joanna".
				if (filterLower.length() != 0) {
					if (!name.toLowerCase().contains(filterLower) && !emailAddress.toLowerCase().contains(filterLower)) {
						continue;
					}
				}

				// The first row for each lowercased address wins; given the sort order, a real
				// name is preferred over a name that looks like an address.
				if (!hashSet.add(emailAddress.toLowerCase())) {
					continue;
				}

				EmailContact contact = new EmailContact();
				if (name.equals(emailAddress)) {
					name = makeNameFromEMail(emailAddress);
				}
				name = makeUpperCaseName(name);
				contact.name = name;
				contact.email = emailAddress.toLowerCase();
				contact.exists = true;
				list.add(contact);

			} while (cur.moveToNext());
		}

		cur.close();

		// An extra entry is made from the query when the query is non-empty and either contains
		// '@' or matched nothing.
		if (query.length() > 0 && (query.contains("@") || list.size() == 0)) {

			String emailAddress = query;
			if (!query.contains("@") || !query.contains(".")) {
				if (query.contains("@")) {
					emailAddress += ".com";
				} else {
					emailAddress += "@gmail.com";
				}

			}

			// The entry is skipped if that address is already listed.
			if (hashSet.add(emailAddress.toLowerCase())) {

				EmailContact contact = new EmailContact();
				contact.name = makeNameFromEMail(emailAddress);
				contact.email = emailAddress.toLowerCase();
				list.add(contact);

			}

		}

		return list;
	}

	private String makeNameFromEMail(String s) {
		// Keeps the text before the first '@' (or the whole string if there is none), turns dots
		// into spaces, then capitalizes.
		String s2;
		if (s.contains("@"))
			s2 = s.substring(0, s.indexOf("@"));
		else
			s2 = s;
		s2 = s2.replace(".", " ");
		s = makeUpperCaseName(s2);
		return s;
	}

	private String makeUpperCaseName(String s) {
		// Upper-cases the first character and every character that follows a space, leaving the
		// rest unchanged: "mary ann" becomes "Mary Ann". An empty string is returned unchanged.
		if (s.length() > 0) {
			s = s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
			int k = 1;
			while (k < s.length()) {
				if (s.charAt(k - 1) == ' ') {
					s = s.substring(0, k) + s.substring(k, k + 1).toUpperCase() + s.substring(k + 1, s.length());
				}
				k++;
			}
		}
		return s;
	}

}
