/*
 * Shows a share menu with message, mail and phone options for the subject, text and file carried
 * by the launching intent. A file can arrive as a phone-side URI in EXTRA_PHONE_FILE_URI or as a
 * watch-side URI in Intent.EXTRA_STREAM, and each option picks the WearIntents or PhoneIntents
 * call that matches whichever is present. The phone option first checks the connection, then
 * either opens a share chooser on the phone and closes after a confirmation animation, or offers
 * to install the phone app.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;
import java.util.List;

public class ShareActivity extends WearActivityBase {

	/**
	 * Item ids used both as list entries and as switch labels in the adapter and the click
	 * listener.
	 */
	private static final int MESSAGE = 0;
	private static final int MAIL = 1;
	private static final int PHONE = 2;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		final Uri phoneFileUri = getIntent().getParcelableExtra("EXTRA_PHONE_FILE_URI");
		getIntent().getStringExtra("EXTRA_PHONE_FILE_TYPE");
		final byte[] phoneFileThumbnail = getIntent().getByteArrayExtra("EXTRA_FILE_THUMBNAIL");
		final Uri wearFileUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		final String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
		final String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);

		// purchases not needed
		hidePurchaseButton();

		ListActivityLayout content = new ListActivityLayout(this);
		setContentView(content);

		// prepare list
		final List<Integer> items = Arrays.asList(MESSAGE, MAIL, PHONE);
		content.setListAdapter(new WearListViewAdpater<Integer>() {

			@Override
			public int getItemCount() {
				return items.size();
			}
			@Override
			public CharSequence getText(Integer object) {
				switch (object) {
				case MESSAGE:
					return getString(R.string.share_message);

				case MAIL:
					return getString(R.string.share_mail);

				case PHONE:
					return getString(R.string.share_on_phone);
				default:
					return null;
				}
			}
			// Only message and mail get an image icon; phone is marked by a bullet icon instead,
			// and 0 means no icon.
			@Override
			public int getImageIcon(Integer object) {
				switch (object) {
				case MESSAGE:
					return R.drawable.ic_activity_messages;
				case MAIL:
					return R.drawable.ic_activity_mail;
				default:
					return 0;
				}
			}

			@Override
			public int getBulletIcon(Integer object) {
				switch (object) {
				case PHONE:
					return R.drawable.open_on_phone;
				default:
					return 0;
				}
			}
		});

		content.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {

			@Override
			public void onItemClick(Integer item) {
				switch (item) {
				case MESSAGE:
					// A phone-side URI takes precedence; otherwise the standalone variant gets the
					// watch-side URI, which may also be null for a text-only share.
					if (phoneFileUri != null) {
						WearIntents.shareMessage(ShareActivity.this, subject, text, phoneFileUri, phoneFileThumbnail);
					} else {
						WearIntents.shareMessageStandalone(ShareActivity.this, subject, text, wearFileUri, phoneFileThumbnail);
					}
					break;
				case MAIL:
					if (phoneFileUri != null) {
						WearIntents.shareMail(ShareActivity.this, subject, text, phoneFileUri, phoneFileThumbnail);
					} else {
						WearIntents.shareMailStandalone(ShareActivity.this, subject, text, wearFileUri, phoneFileThumbnail);
					}
					break;
				case PHONE:
			        Connection.checkConnection(ShareActivity.this, new Connection.ConnectionCallback() {

						@Override
						public void isConnected(boolean connected) {
							if (connected) {
								// Here the choice hinges on the watch-side URI: with none, the
								// chooser gets the phone-side URI, which may be null.
								if (wearFileUri == null)
									PhoneIntents.showShareActivityChooser(ShareActivity.this, subject, text, phoneFileUri);
								else
									PhoneIntents.showShareActivityChooserStandalone(ShareActivity.this, subject, text, wearFileUri);
						        // The activity closes only once the confirmation animation runs
						        // its callback.
						        ConfirmAnimation.showOpenOnPhone(ShareActivity.this, R.string.share_on_phone, new Runnable() {
									
									@Override
									public void run() {
										finish();
									}
								});
							} else {
								// Without a connection the user is offered the phone app install,
								// and this activity does not finish itself.
								PhoneIntents.installPhoneApp(ShareActivity.this);
							}
						}
					});
					break;
				}
			}
			
			@Override
			public void onItemLongClick(Integer object) {
			}
			
			@Override
			public void onTopEmptyRegionClick() {
			}
			
			@Override
			public void onTopEmptyRegionLongClick() {
			}
		});
		content.setListItems(items);
	}
}
