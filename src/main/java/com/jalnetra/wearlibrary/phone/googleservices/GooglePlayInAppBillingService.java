/*
 * Connects to the Play Store in-app billing service, reads product details, starts purchases and
 * checks existing purchases, then reports each verified license to a subclass through
 * onUpdateLicensed. The constructor starts the bind. Background billing work runs on a
 * single-thread executor and blocks in getInAppBillingService until the bind attempt has finished;
 * syncLock guards the service reference and the initComplete flag. Purchase query results are
 * saved as world-readable inapp.json and subs.json files, and the same files are read from the
 * packages the subclass names, so purchases made there also count here. Results reach callers
 * through callbacks, toasts and analytics hits posted from the executor.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the public key for each package, the package names whose saved purchases are
 * imported, and what to do when a license is verified.
 */
public abstract class GooglePlayInAppBillingService {

	/**
	 * Returns the most recently constructed instance, or null until a subclass constructor has
	 * run.
	 */
	protected static GooglePlayInAppBillingService getInstance() {
		return instance;
	}

	private static final String COMMUNICATION_ERROR = "Error communicating with Play Store service.";
	/**
	 * Maximum number of entries kept by log; beyond it the oldest entries are dropped from the
	 * front.
	 */
	private static final int LOG_CAPACITY = 2000;

	/**
	 * When false, hasInAppBillingPermission reports no permission, which skips binding and every
	 * billing call.
	 */
	private static final boolean IN_APP_PURCHASE_ENABLED = true;

	/**
	 * Share of the list price counted as revenue in analytics; a price of 2,000,000 micros is
	 * logged as 2.0 * 0.7 = 1.4.
	 */
	private static final double REVENUE_AFTER_GOOGLE_FACTOR = 0.7;
	/**
	 * Multiplier applied on top for subscriptions, so the same 2,000,000-micro subscription is
	 * logged as 1.4 * 2.0 = 2.8.
	 */
	private static final double SUBSCRIPTION_LIFETIME_VALUE_FACTOR = 2.0;
	/**
	 * API version passed to every billing service call.
	 */
	private static final int MINIMUM_API_VERSION = 3;

	/**
	 * Set under syncLock while binding; checkBillingSupported rejects all work when it is false.
	 */
	private boolean isGooglePlayStoreInstalled;
	/**
	 * True only when bindService returned true; unlike bindRequestedSuccessfully, this flag is not
	 * cleared on disconnect.
	 */
	private boolean isGooglePlayStoreIabServiceBindRequestedSuccessfully;
	private boolean isGooglePlayStoreIabServiceAvailable;
	/**
	 * Tells shutdown whether unbindService must be called; it is cleared on disconnect and on
	 * shutdown.
	 */
	private boolean bindRequestedSuccessfully;
	/**
	 * The connection is kept so that shutdown can unbind it.
	 */
	private ServiceConnection serviceConnection;
	
	/**
	 * When true, each purchase attempt also logs the response code of the buy-intent request.
	 */
	private static final boolean DEBUG = true;

	private Context context;
	/**
	 * Has one thread and an unbounded queue, so background billing tasks run one at a time in
	 * submission order.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Created in the constructor, so it posts to that thread's looper; callbacks, toasts and
	 * onUpdateLicensed all run there.
	 */
	private Handler handler;

	/**
	 * Set and cleared under syncLock by the connection callbacks and by shutdown; it is null
	 * before connecting or after a disconnect.
	 */
	private IInAppBillingService inAppBillingService;

	/**
	 * Guards inAppBillingService, initComplete and checkAlreadyPurchasedPending, and is the
	 * monitor that waiting callers block on.
	 */
	private Object syncLock = new Object();

	/**
	 * True once binding has either connected or failed at some step; getInAppBillingService waits
	 * while it is false.
	 */
	private boolean initComplete;
	/**
	 * Random developer payload of the latest purchase request; a result from the purchase activity
	 * is accepted only when its payload equals this value.
	 */
	private AtomicReference<String> payload = new AtomicReference<String>("");

	/**
	 * Sized one above the limit because log adds an entry before trimming.
	 */
	private ArrayDeque<String> lastLogEntries = new ArrayDeque<String>(
			LOG_CAPACITY + 1);
	private Object logLock = new Object();

	protected static GooglePlayInAppBillingService instance;
	/**
	 * Label from the latest startPurchaseProcessAsync call; it is sent with the conversion event.
	 */
	private String purchaseSource = "";

	/**
	 * Set while a purchase check is queued or running, so repeated requests do not pile up on the
	 * executor.
	 */
	private boolean checkAlreadyPurchasedPending;

	/**
	 * One purchase record as returned by the service: the raw purchase JSON and its signature.
	 */
	private static class InAppPurchaseDataItem {
		public String data;
		public String signature;

		public InAppPurchaseDataItem(String data, String signature) {
			this.data = data;
			this.signature = signature;
		}
	}

	/**
	 * Our own package name, used in every billing service call; it is set only when the billing
	 * permission is granted.
	 */
	private String packageName;

	/**
	 * The constants are listed in the order of the service's numeric codes, because valueOf maps a
	 * code to the constant at that ordinal.
	 */
	private enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR, RESULT_ITEM_ALREADY_OWNED, RESULT_ITEM_NOT_OWNED;

		/**
		 * Any code outside 0..8 maps to RESULT_ERROR; for example, both 9 and -1 give
		 * RESULT_ERROR.
		 */
		private static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			return index >= 0 && index < values.length ? values[index]
					: RESULT_ERROR;
		}
	}

	/**
	 * Stored form of a purchase query result, written to the type.json files and read back from
	 * them.
	 */
	private static class InAppPurchaseData {
		public ResponseCode responseCode;
		public List<InAppPurchaseDataItem> items = new ArrayList<InAppPurchaseDataItem>();

		/**
		 * Returns null when the JSON is malformed or lacks a required key, so an unreadable or
		 * partly written file is skipped. ResponseCode is stored as an ordinal and mapped back
		 * through valueOf.
		 */
		public static InAppPurchaseData fromJson(String json) {
			InAppPurchaseData data;
			try {
				data = new InAppPurchaseData();
				JSONObject jsonObject = new JSONObject(json);

				data.responseCode = ResponseCode.valueOf(jsonObject
						.getInt("ResponseCode"));
				JSONArray arr = jsonObject.getJSONArray("items");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					InAppPurchaseDataItem item = new InAppPurchaseDataItem(
							o.getString("data"), o.getString("signature"));
					data.items.add(item);
				}
			} catch (JSONException e) {
				GoogleServicesLog.e(e);
				data = null;
			}
			return data;
		}

		/**
		 * Writes the same shape that fromJson reads: ResponseCode as an ordinal and items with
		 * data and signature. On a JSON error it returns an empty string.
		 */
		public String getJsonString() {
			JSONObject o = new JSONObject();
			try {
				o.put("ResponseCode", responseCode.ordinal());
				JSONArray arr = new JSONArray();
				for (InAppPurchaseDataItem item : items) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("data", item.data);
					itemJson.put("signature", item.signature);
					arr.put(itemJson);
				}
				o.put("items", arr);
			} catch (JSONException e) {
				GoogleServicesLog.e(e);
				return "";
			}
			return o.toString();
		}
	}

	/**
	 * Outcome of the purchase activity: a new purchase, an item already owned, or failure.
	 */
	private enum InAppPurchaseActivityResultState {
		OK_PURCHASED, OK_ALREADY_OWNED, ERROR
	}

	/**
	 * Carries the verified purchase for both OK states; the one-argument constructor leaves it
	 * null, which the code uses for ERROR.
	 */
	private static class InAppPurchaseActivityResult {
		public final InAppPurchaseActivityResultState state;
		public final Security.VerifiedPurchase purchase;

		private InAppPurchaseActivityResult(
				InAppPurchaseActivityResultState state,
				Security.VerifiedPurchase purchase) {
			this.state = state;
			this.purchase = purchase;
		}

		private InAppPurchaseActivityResult(
				InAppPurchaseActivityResultState state) {
			this.state = state;
			this.purchase = null;
		}
	}

	/**
	 * Only an OK or ALREADY_OWNED code whose purchase data passes processInAppPurchaseData,
	 * including the payload match, gives a success state; every other path returns ERROR.
	 */
	private InAppPurchaseActivityResult processInAppPurchaseActivityResult(
			Intent data) {
		if (data == null) {
			log("Null data in activity result");
			return new InAppPurchaseActivityResult(
					InAppPurchaseActivityResultState.ERROR);
		}

		// A missing RESPONSE_CODE extra reads as 0, which is RESULT_OK, so the outcome then rests
		// on the purchase data check.
		ResponseCode responseCode = ResponseCode.valueOf(data.getIntExtra(
				"RESPONSE_CODE", 0));
		log("Received activity result - response code: "
				+ data.getIntExtra("RESPONSE_CODE", 0));
		if (responseCode == ResponseCode.RESULT_OK
				|| responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// justPurchased is true, so the developer payload must match the one generated in
			// startPurchaseProcessAsync.
			Security.VerifiedPurchase purchase = processInAppPurchaseData(
					context.getPackageName(), purchaseData, dataSignature, true);
			if (purchase == null) {
				log("Null purchase in activity result");
				return new InAppPurchaseActivityResult(
						InAppPurchaseActivityResultState.ERROR);
			} else {
				if (responseCode == ResponseCode.RESULT_OK) {
					return new InAppPurchaseActivityResult(
							InAppPurchaseActivityResultState.OK_PURCHASED,
							purchase);
				} else if (responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
					log("Item already owned");
					// Refreshes all purchases in the background so that the owned item is also
					// reported through the normal query path.
					checkAlreadyPurchasedAsync();
					return new InAppPurchaseActivityResult(
							InAppPurchaseActivityResultState.OK_ALREADY_OWNED,
							purchase);
				}
			}
		} else {
			// Turns the code into an exception only for logging: a user cancellation is logged,
			// other billing errors are not, and both fall through to ERROR.
			try {
				checkResponseCode(responseCode);
			} catch (InAppBillingUserCancelledException e) {
				GoogleServicesLog.e(e);
			} catch (InAppBillingException e) {
			}
		}
		return new InAppPurchaseActivityResult(
				InAppPurchaseActivityResultState.ERROR);
	}

	/**
	 * Callback for getSkuDetails; apart from the missing-permission case, its methods are called
	 * on the handler's thread.
	 */
	public interface GetSkuDetailsCallback {
		public void onSuccess(Map<String, SkuDetails> skuDetails);

		public void onError(String errorMsg);
	}

	/**
	 * Product details parsed from the service; price is the display string and priceInMicros is
	 * the amount in millionths, which the analytics code divides by 1.0e6.
	 */
	public static class SkuDetails {
		public final String type;
		public final String id;
		public final String title;
		public final String description;
		public final String price;
		public final long priceInMicros;
		public final String currencyCode;

		public SkuDetails(String type, String id, String title,
				String description, String price, long priceInMicros,
				String currencyCode) {
			this.type = type;
			this.id = id;
			this.title = title;
			this.description = description;
			this.price = price;
			this.priceInMicros = priceInMicros;
			this.currencyCode = currencyCode;
		}
	}

	/**
	 * Checks the permission on the caller's thread, then runs the query on the executor and posts
	 * the map or an error message to the handler.
	 */
	public void getSkuDetails(final Collection<String> productIds,
			final GetSkuDetailsCallback callback) {
		// Runs on the caller's thread, so this error is delivered synchronously, unlike every
		// other result.
		if (!hasInAppBillingPermission()) {
			callback.onError("This app does not have in-app billing permission. Please enable it.");
			return;
		}

		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Waits for the bind to finish and fails early if the store or its service is
					// missing, or if billing is not supported.
					checkBillingSupported();
					final Map<String, SkuDetails> res = getSkuDetails(productIds);

					handler.post(new Runnable() {

						@Override
						public void run() {
							callback.onSuccess(res);
						}
					});
				} catch (RemoteException e) {
					GoogleServicesLog.e(e);
					onSkuError(callback, COMMUNICATION_ERROR);
				} catch (InterruptedException e) {
					GoogleServicesLog.e(e);
					onSkuError(callback,
							"Internal error in in-app billing (interrupted).");
				} catch (InAppBillingException e) {
					GoogleServicesLog.e(e);
					onSkuError(callback, e.getMessage());
				} catch (InAppBillingUserCancelledException e) {
					GoogleServicesLog.e(e);
					onSkuError(callback,
							"Internal error in in-app billing (cancelled).");
				} catch (JSONException e) {
					GoogleServicesLog.e(e);
					onSkuError(callback,
							"Internal error in in-app billing (JSON parse).");
				} catch (Throwable t) {
					GoogleServicesLog.e(t);
					// Also catches the RuntimeException thrown when some ids were not found; its
					// message becomes the error text.
					onSkuError(callback, t.getMessage());
				}
			}

			private void onSkuError(final GetSkuDetailsCallback callback,
					final String message) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						callback.onError(message);
					}
				});

			}
		});
	}

	/**
	 * Queries the ids first as subscriptions and then as in-app products, merging both answers
	 * into one map keyed by product id. It uses the inAppBillingService field directly, without
	 * waiting for the bind.
	 */
	private Map<String, SkuDetails> getSkuDetails(Collection<String> productIds)
			throws RemoteException, JSONException, InAppBillingException,
			InAppBillingUserCancelledException {
		ArrayList<String> skusToGet = new ArrayList<String>(productIds);
		Bundle skusToGetBundle = new Bundle();
		skusToGetBundle.putStringArrayList("ITEM_ID_LIST", skusToGet);
		Map<String, SkuDetails> res = new HashMap<String, SkuDetails>();

		Bundle bundleRes = inAppBillingService.getSkuDetails(
				MINIMUM_API_VERSION, packageName, "subs", skusToGetBundle);
		processSkuDetails(bundleRes, res);

		bundleRes = inAppBillingService.getSkuDetails(MINIMUM_API_VERSION,
				packageName, "inapp", skusToGetBundle);
		processSkuDetails(bundleRes, res);

		// Asking for three ids when only two are found gives 2 != 3 and throws. Duplicate ids in
		// the collection also cause a mismatch, because the map holds each id once.
		if (res.size() != productIds.size()) {
			GoogleServicesLog
					.e("Internal error in in-app billing (SKU details not found - expected: "
							+ productIds.size() + " actual: " + res.size() + ").");
			throw new RuntimeException("SKU Details not found");
		}

		return res;
	}

	/**
	 * Throws on a non-OK code before reading the list; a missing DETAILS_LIST adds nothing, and an
	 * entry with a productId already in the map replaces the earlier one.
	 */
	private void processSkuDetails(Bundle bundleRes, Map<String, SkuDetails> res)
			throws InAppBillingUserCancelledException, InAppBillingException,
			JSONException {
		ResponseCode responseCode = ResponseCode.valueOf(bundleRes
				.getInt("RESPONSE_CODE"));

		checkResponseCode(responseCode);

		ArrayList<String> data = bundleRes.getStringArrayList("DETAILS_LIST");
		if (data != null) {
			for (String sku : data) {
				GoogleServicesLog.d("SKU: " + sku);
				JSONObject jObject = new JSONObject(sku);
				String type = jObject.getString("type");
				String id = jObject.getString("productId");
				String title = jObject.getString("title");
				String description = jObject.getString("description");
				String price = jObject.getString("price");
				// A missing key throws JSONException, which aborts the whole query rather than
				// skipping this entry.
				long priceInMicros = jObject.getLong("price_amount_micros");
				String currencyCode = jObject.getString("price_currency_code");

				res.put(id, new SkuDetails(type, id, title, description, price,
						priceInMicros, currencyCode));
			}
		}
	}

	/**
	 * Background refresh that reads our purchases from the service and then the files saved by the
	 * other packages; errors are only logged.
	 */
	private void checkAlreadyPurchasedAsync() {
		if (!hasInAppBillingPermission()) {
			// no access to in-app billing - don't bother trying to check
			return;
		}

		// Coalesces requests: a call made while a check is queued or running returns at once. The
		// flag is cleared in finally, so the next call after completion schedules a new check.
		synchronized (syncLock) {
			if (checkAlreadyPurchasedPending) {
				return;
			}
			checkAlreadyPurchasedPending = true;
		}

		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					checkBillingSupported();
					checkAlreadyPurchased();
					checkAlreadyPurchasedOtherApps();
				} catch (InterruptedException e) {
					GoogleServicesLog.e(e);
				} catch (RemoteException e) {
					GoogleServicesLog.e(e);
				} catch (InAppBillingException e) {
					GoogleServicesLog.e(e);
				} catch (InAppBillingUserCancelledException e) {
					GoogleServicesLog.e(e);
				} finally {
					synchronized (syncLock) {
						checkAlreadyPurchasedPending = false;
					}
				}
			}
		});
	}

	/**
	 * Skips our own package, since its purchases were just read from the service.
	 */
	private void checkAlreadyPurchasedOtherApps() {
		String ourPackageName = context.getPackageName();
		for (String packageName : getInAppPurchaseExposingPackageNames()) {
			if (!ourPackageName.equals(packageName)) {
				handGetPurchaseResultFromFile(packageName, "inapp");
				handGetPurchaseResultFromFile(packageName, "subs");
			}
		}
	}

	/**
	 * Reads the file that another package's copy of this class wrote through saveJson, using the
	 * same type.json name, and hands it to the same handling as a live query. That package's own
	 * public key is used for verification.
	 */
	private void handGetPurchaseResultFromFile(String packageName, String type) {
		File otherAppFilesDir = new File("/data/data/" + packageName
				+ "/files");
		File inAppFile = new File(otherAppFilesDir, type + ".json");
		String json = readFileOrNull(inAppFile);
		if (json != null) {
			InAppPurchaseData data = InAppPurchaseData.fromJson(json);
			if (data != null) {
				handleGetPurchasesResult(packageName, data, type);
			}
		}
	}

	/**
	 * Returns null when the file is absent or a read fails; an empty file gives an empty string,
	 * which fromJson then rejects.
	 */
	private String readFileOrNull(File file) {
		String content = null;
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		try (FileReader fr = new FileReader(file)) {
			for (;;) {
				int count = fr.read(buf, 0, buf.length);
				// read returns -1 at end of file, which ends the loop.
				if (count > 0) {
					sb.append(buf, 0, count);
				} else {
					break;
				}
			}
			content = sb.toString();
		} catch (FileNotFoundException e) {
			// ignore: expected
		} catch (IOException e) {
			GoogleServicesLog.e(e);
		}
		return content;
	}

	/**
	 * Queries our purchases of both types and reports each verified one. A result is saved only
	 * when the service answered OK, so a failed query never overwrites an earlier file. The first
	 * call blocks until the bind attempt has finished.
	 */
	private void checkAlreadyPurchased() throws RemoteException,
			InterruptedException {
		String ourPackageName = context.getPackageName();
		Bundle bundleRes = getInAppBillingService().getPurchases(
				MINIMUM_API_VERSION, packageName, "inapp", null);
		if (handleGetPurchasesResult(ourPackageName,
				getInAppPurchaseDataFromBundle(bundleRes), "inapp")) {
			saveJson(getInAppPurchaseDataFromBundle(bundleRes), "inapp");
		}

		Bundle bundleResSubs = getInAppBillingService().getPurchases(
				MINIMUM_API_VERSION, packageName, "subs", null);
		if (handleGetPurchasesResult(ourPackageName,
				getInAppPurchaseDataFromBundle(bundleResSubs), "subs")) {
			saveJson(getInAppPurchaseDataFromBundle(bundleResSubs), "subs");
		}
	}

	/**
	 * Overwrites type.json in our own files directory; an I/O error is only logged and leaves
	 * whatever the failed write produced.
	 */
	private void saveJson(InAppPurchaseData inAppPurchaseData, String type) {
		// world-readable so that the other exposing apps can read it
		try (FileOutputStream fos = context.openFileOutput(type + ".json",
				Context.MODE_WORLD_READABLE)) {
			try (OutputStreamWriter osw = new OutputStreamWriter(fos)) {
				osw.write(inAppPurchaseData.getJsonString());
			}
		} catch (IOException e) {
			GoogleServicesLog.e(e);
		}
	}

	/**
	 * Records the source, then on the executor waits for the bind, refreshes purchases, makes a
	 * new payload, requests a buy intent and launches it on the handler thread. The activity
	 * result for requestCode is the Intent that onInAppPurchaseResult expects.
	 */
	public void startPurchaseProcessAsync(final Activity activity,
			final int requestCode, final String productId,
			final boolean isSubscription, String source) {
		// Set on the caller's thread before queuing, so a later call replaces the label even while
		// an earlier attempt is still pending.
		purchaseSource = source;
		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					checkBillingSupported();
					checkAlreadyPurchased();

					// A fresh random payload for each attempt; a result carrying any other payload
					// is rejected, so only the latest attempt can complete.
					payload.set(Long.toString(new SecureRandom().nextLong()));

					Bundle bundleRes = getInAppBillingService().getBuyIntent(
							MINIMUM_API_VERSION, packageName, productId,
							isSubscription ? "subs" : "inapp", payload.get());
					ResponseCode responseCode = ResponseCode.valueOf(bundleRes
							.getInt("RESPONSE_CODE"));
					if (DEBUG) {
						log("resp code for intent getting: " + responseCode);
					}
					if (responseCode == ResponseCode.RESULT_OK) {
						final PendingIntent pendingIntent = bundleRes
								.getParcelable("BUY_INTENT");
						// Launching the purchase UI runs on the handler's thread rather than on
						// the executor.
						handler.post(new Runnable() {

							@Override
							public void run() {
								startInAppPurchaseIntent(activity,
										pendingIntent, requestCode);
							}
						});
					} else if (responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
						// If the item is already owned, purchases are refreshed so the license is
						// reported, and no purchase UI is shown.
						checkAlreadyPurchasedAsync();
					} else {
						checkResponseCode(responseCode);
					}
				} catch (RemoteException e) {
					reportServiceCommunicationErrorToUI();
					GoogleServicesLog.e(e);
				} catch (InterruptedException e) {
					GoogleServicesLog.e(e);
				} catch (InAppBillingUserCancelledException e) {
				} catch (InAppBillingException e) {
					GoogleServicesLog.e(e);
					reportErrorToUI(e.getMessage());
				}
			}
		});
	}

	private void startInAppPurchaseIntent(Activity activity,
			PendingIntent pendingIntent, int requestCode) {
		try {
			// Passes an empty fill-in intent and zero flag values.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					requestCode, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));
		} catch (IntentSender.SendIntentException e) {
			GoogleServicesLog.e(e);
		}
	}

	/**
	 * Only a new purchase triggers a refresh and analytics here; the ALREADY_OWNED path has
	 * already scheduled its refresh during processing.
	 */
	public void onInAppPurchaseResult(Intent data) {
		InAppPurchaseActivityResult res = processInAppPurchaseActivityResult(data);
		if (res.state == InAppPurchaseActivityResultState.OK_PURCHASED) {
			checkAlreadyPurchasedAsync();

			logConversionToECommerceAnalyticsInBackground(res);
		}
	}

	/**
	 * Looks up the product's price and type, then sends the revenue to analytics. For example,
	 * 4,990,000 micros for an in-app item gives 4.99 * 0.7 = 3.493, and as a subscription 6.986.
	 */
	private void logConversionToECommerceAnalyticsInBackground(
			final InAppPurchaseActivityResult res) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// The order id is prefixed to form the analytics transaction id.
				String transactionId = "GooglePlay:" + res.purchase.orderId;
				String affiliation = "Google Play";
				String productId = res.purchase.productId;
				try {
					Map<String, SkuDetails> skuDetails = getSkuDetails(Collections
							.singleton(productId));
					SkuDetails productSkuDetails = skuDetails.get(productId);
					// The product id also serves as the item name.
					String productName = res.purchase.productId;
					boolean isSubscription = "subs"
							.equals(productSkuDetails.type);
					String productCategory = isSubscription ? "Subscription"
							: "In-app purchase";
					double price = productSkuDetails.priceInMicros / 1.0e6
							* REVENUE_AFTER_GOOGLE_FACTOR;
					if (isSubscription) {
						price *= SUBSCRIPTION_LIFETIME_VALUE_FACTOR;
					}
					String currencyCode = productSkuDetails.currencyCode;
					logConversion(context, transactionId, affiliation,
							productId, productName, productCategory, price,
							currencyCode);
				} catch (RemoteException e) {
					GoogleServicesLog.e(e);
				} catch (JSONException e) {
					GoogleServicesLog.e(e);
				} catch (InAppBillingException e) {
					GoogleServicesLog.e(e);
				} catch (InAppBillingUserCancelledException e) {
					GoogleServicesLog.e(e);
				}
			}
		});
	}

	/**
	 * Sends three hits: a conversion event labelled with purchaseSource, a transaction with the
	 * computed revenue and zero tax and shipping, and one item of quantity 1 at the same price.
	 */
	private void logConversion(Context context, String transactionId,
			String affiliation, String productId, String productName,
			String productCategory, double price, String currencyCode) {
		GoogleAnalyticsService
				.getTracker()
				.send(new HitBuilders.EventBuilder("Conversions",
						"PurchasedFrom: " + purchaseSource).build());
		GoogleAnalyticsService
				.getTracker()
				.send(new HitBuilders.TransactionBuilder()
						.setTransactionId(transactionId)
						.setAffiliation(affiliation)
						// Transaction affiliation (Optional)
						.setCurrencyCode(currencyCode).setRevenue(price)
						// Total transaction value (incl. tax and shipping)
						.setTax(0).setShipping(0).build());
		GoogleAnalyticsService
				.getTracker()
				.send(new HitBuilders.ItemBuilder()
						.setTransactionId(transactionId).setName(productName)
						// Product name (required)
						.setSku(productId)
						// Product SKU (required)
						.setCategory(productCategory)
						// Product category (Optional)
						.setPrice(price)
						// Product price (Optional)
						.setQuantity(1).setCurrencyCode(currencyCode).build());
	}

	/**
	 * Every bind and query path is gated on this check of the billing permission.
	 */
	private boolean hasInAppBillingPermission() {
		if (!IN_APP_PURCHASE_ENABLED) {
			return false;
		}
		int res = context.checkCallingOrSelfPermission("com.android.vending.BILLING");
		return (res == android.content.pm.PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Looks up the store's package; NameNotFoundException means it is not installed.
	 */
	private boolean isGooglePlayStoreInstalled() {
		boolean installed = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo("com.android.vending", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Each branch that ends binding sets initComplete and notifies under syncLock, so threads
	 * blocked in getInAppBillingService wake up even when the store, its service or the bind is
	 * missing.
	 */
	private void ensureBindToMarketServiceRequested() {
		try {
			synchronized (syncLock) {
				isGooglePlayStoreInstalled = isGooglePlayStoreInstalled();
				if (!isGooglePlayStoreInstalled) {
					initComplete = true;
					syncLock.notify();
					log("Google Play Store not installed.");
					return;
				}
			}

			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					log("service disconnected.");
					bindRequestedSuccessfully = false;

					synchronized (syncLock) {
						inAppBillingService = null;
						initComplete = false;
					}
				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					log("service connected.");

					// Publishes the service and wakes every waiting caller before starting a
					// purchase refresh.
					synchronized (syncLock) {
						inAppBillingService = IInAppBillingService.Stub
								.asInterface(service);
						initComplete = true;
						syncLock.notifyAll();
					}

					checkAlreadyPurchasedAsync();
				}
			};

			// Explicit intent aimed at the store package's billing service.
			Intent serviceIntent = new Intent(
					"com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");

			synchronized (syncLock) {
				// Checks that a matching service exists before binding, so a missing service
				// completes init instead of leaving callers waiting.
				isGooglePlayStoreIabServiceAvailable = !context
						.getPackageManager()
						.queryIntentServices(serviceIntent, 0).isEmpty();
				if (!isGooglePlayStoreIabServiceAvailable) {
					log("Google Play Store IAB Service not found.");
					initComplete = true;
					syncLock.notifyAll();
					return;
				}
			}

			// Binding is asynchronous: true means only that the request was accepted, and callers
			// keep waiting until onServiceConnected.
			boolean bindResult = context.bindService(serviceIntent,
					serviceConnection, Context.BIND_AUTO_CREATE);
			synchronized (syncLock) {
				isGooglePlayStoreIabServiceBindRequestedSuccessfully = bindResult;
				if (!isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
					log("Google Play Store IAB Service bind request failed.");
					initComplete = true;
					syncLock.notifyAll();
					return;
				}
			}
			log("Google Play Store IAB bind requested.");

			// Always true at this point, since a false result has already returned above.
			if (bindResult) {
				bindRequestedSuccessfully = true;
			}
		} catch (SecurityException e) {
			GoogleServicesLog.e(e);

			synchronized (syncLock) {
				isGooglePlayStoreIabServiceBindRequestedSuccessfully = false;
				initComplete = true;
				syncLock.notifyAll();
			}
		}
	}

	/**
	 * Returns the public key bytes used to check purchase signatures for the given package,
	 * whether ours or another one.
	 */
	protected abstract byte[] getPublicKeyBytes(String packageName);

	/**
	 * Packages whose saved purchase files are read; our own package is skipped if it is listed.
	 */
	protected abstract Set<String> getInAppPurchaseExposingPackageNames();

	/**
	 * Registers itself as the shared instance and creates the handler and executor before binding,
	 * since the binding callbacks use them. new Handler() needs a looper on the constructing
	 * thread. Without the permission, no bind happens and packageName stays null.
	 */
	public GooglePlayInAppBillingService(Context context) {
		this.context = context;
		GooglePlayInAppBillingService.instance = this;
		this.handler = new Handler();
		this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());
		if (hasInAppBillingPermission()) {
			packageName = context.getPackageName();
			ensureBindToMarketServiceRequested();
		}
	}

	/**
	 * Called on the handler's thread for each purchased or refunded product, with the package that
	 * owns it; each refresh can call it again for the same product.
	 */
	protected abstract void onUpdateLicensed(String packageName,
			String productId);

	/**
	 * Unbinds only if a bind request succeeded and no disconnect has cleared the flag. Nulling the
	 * connection makes a second call do nothing. The executor is left running.
	 */
	public void shutdown() {
		if (serviceConnection != null) {
			if (bindRequestedSuccessfully) {
				context.unbindService(serviceConnection);
			}

			synchronized (syncLock) {
				inAppBillingService = null;
			}

			bindRequestedSuccessfully = false;
			serviceConnection = null;
		}
	}

	/**
	 * Verifies the signature with the package's key, rejects digit-only tokens, requires a
	 * matching payload for a fresh purchase, and reports purchased or refunded states; every other
	 * case returns null.
	 */
	private Security.VerifiedPurchase processInAppPurchaseData(
			String packageName, String data, String signature,
			boolean justPurchased) {
		log("Processing data: " + data);
		log("...with signature: " + signature);
		Security.VerifiedPurchase verifiedPurchase = Security.verifyPurchase(
				data, signature, getPublicKeyBytes(packageName));

		// A null result from Security.verifyPurchase ends processing without reporting anything.
		if (verifiedPurchase == null) {
			return null;
		}

		// reject purchase tokens consisting only of digits
		if (verifiedPurchase.purchaseToken.matches("[0-9]*")) {
			return null;
		}

		log("Purchase verified");
		// Saved and queried purchases pass false, since their payloads belong to earlier requests.
		if (justPurchased
				&& !payload.get().equals(verifiedPurchase.developerPayload)) {
			log("Invalid payload");
			return null;
		}
		// Refunded purchases count as licensed as well as purchased ones; every other state
		// returns null.
		if (verifiedPurchase.purchaseState == Security.PurchaseState.PURCHASED
				|| verifiedPurchase.purchaseState == Security.PurchaseState.REFUNDED) {
			log("Product " + verifiedPurchase.productId + " found in "
					+ verifiedPurchase.packageName);
			final Security.VerifiedPurchase purchase = verifiedPurchase;
			// Posted so that subclass code runs on the handler's thread rather than on the
			// executor.
			handler.post(new Runnable() {

				@Override
				public void run() {
					onUpdateLicensed(purchase.packageName, purchase.productId);
				}
			});
		} else {
			verifiedPurchase = null;
		}

		return verifiedPurchase;
	}

	/**
	 * Pairs entry i of the data list with entry i of the signature list; when either list is
	 * missing, the items stay empty and only the response code is kept.
	 */
	private InAppPurchaseData getInAppPurchaseDataFromBundle(Bundle bundleRes) {
		InAppPurchaseData res = new InAppPurchaseData();
		res.responseCode = ResponseCode.valueOf(bundleRes
				.getInt("RESPONSE_CODE"));
		ArrayList<String> datas = bundleRes
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = bundleRes
				.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// lists are missing when the response code is not OK
		if (datas != null && signatures != null) {
			for (int i = 0; i < datas.size(); ++i) {
				String data = datas.get(i);
				String signature = signatures.get(i);
				res.items.add(new InAppPurchaseDataItem(data, signature));
			}
		}
		return res;
	}

	/**
	 * Returns true only for an OK result, after processing each item without the payload check;
	 * checkAlreadyPurchased uses this to decide whether to save the result.
	 */
	private boolean handleGetPurchasesResult(String packageName,
			InAppPurchaseData inAppPurchaseData, String type) {
		boolean handled = false;
		if (inAppPurchaseData.responseCode != ResponseCode.RESULT_OK) {
			log("Response code for checking purchases in " + packageName + " ("
					+ type + "): " + inAppPurchaseData.responseCode);
		} else {
			log("Response code for checking purchases in "
					+ packageName
					+ " ("
					+ type
					+ "): "
					+ inAppPurchaseData.responseCode
					+ " - number of datas: "
					+ inAppPurchaseData.items.size());

			for (InAppPurchaseDataItem item : inAppPurchaseData.items) {
				processInAppPurchaseData(packageName, item.data, item.signature,
						false);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Blocks until the bind attempt has finished; it returns null when the store or its service is
	 * missing, or after a failed bind or shutdown.
	 */
	private IInAppBillingService getInAppBillingService()
			throws InterruptedException {
		synchronized (syncLock) {
			if (!initComplete) {
				log("Waiting for bound service");
				syncLock.wait();
			}
			return inAppBillingService;
		}
	}

	/**
	 * Checks the flags set during binding first, then asks the service whether in-app and
	 * subscription billing are supported; any non-OK answer becomes an exception.
	 */
	private void checkBillingSupported() throws InterruptedException,
			InAppBillingException, InAppBillingUserCancelledException,
			RemoteException {
		// These flags are written in the constructor, before any executor task exists, so they are
		// already settled when read here.
		if (!isGooglePlayStoreInstalled) {
			throw new InAppBillingException(
					"Google Play store is not installed. Please install it and restart the app.");
		}

		if (!isGooglePlayStoreIabServiceAvailable) {
			throw new InAppBillingException(
					"Google Play store IAB service is not available. Please install the latest version of the Google Play Store and restart your device.");
		}

		if (!isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
			throw new InAppBillingException(
					"Google Play store IAB service bind requested failed. Please install the latest version of the Google Play Store and restart your device.");
		}

		ResponseCode resInapp = ResponseCode
				.valueOf(getInAppBillingService().isBillingSupported(
						MINIMUM_API_VERSION, packageName, "inapp"));
		checkResponseCode(resInapp);

		ResponseCode resSubs = ResponseCode
				.valueOf(getInAppBillingService().isBillingSupported(
						MINIMUM_API_VERSION, packageName, "subs"));
		checkResponseCode(resSubs);
	}

	/**
	 * A separate type so that callers can treat a user cancellation silently.
	 */
	private static class InAppBillingUserCancelledException extends Exception {
	}

	private static class InAppBillingException extends Exception {

		public InAppBillingException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InAppBillingException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Every non-OK code becomes an exception; only cancellation gets its own type, which carries
	 * no message.
	 */
	private static void checkResponseCode(ResponseCode res)
			throws InAppBillingUserCancelledException, InAppBillingException {
		switch (res) {
		case RESULT_OK:
			return;
		case RESULT_USER_CANCELED:
			throw new InAppBillingUserCancelledException();
		case RESULT_BILLING_UNAVAILABLE:
			throw new InAppBillingException(
					"In-app billing not supported. Upgrade to a newer version of the Play Store.");
		case RESULT_SERVICE_UNAVAILABLE:
			throw new InAppBillingException(
					"In-app billing not available. Check your network connection!");
		case RESULT_DEVELOPER_ERROR:
			throw new InAppBillingException(
					"Internal error in in-app billing (DEVELOPER_ERROR).");
		case RESULT_ERROR:
			throw new InAppBillingException(
					"Error in in-app billing. Check your network connection!");
		case RESULT_ITEM_ALREADY_OWNED:
			throw new InAppBillingException(
					"Error in in-app billing (ITEM_ALREADY_OWNED).");
		case RESULT_ITEM_NOT_OWNED:
			throw new InAppBillingException(
					"Error in in-app billing (ITEM_NOT_OWNED).");
		case RESULT_ITEM_UNAVAILABLE:
			throw new InAppBillingException(
					"Error in in-app billing (ITEM_UNAVAILABLE).");
		default:
			throw new InAppBillingException(
					"Internal error in in-app billing (unexpected response code).");
		}
	}

	/**
	 * Shows a long toast on the handler's thread, since callers run on the executor.
	 */
	private void reportErrorToUI(final String msg) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void reportServiceCommunicationErrorToUI() {
		reportErrorToUI(COMMUNICATION_ERROR);
	}

	/**
	 * Also writes to GoogleServicesLog. A message equal to the previous one is stored once, so
	 * "a", "a", "b" keeps "a", "b". Beyond 2000 entries, the oldest are evicted.
	 */
	public void log(String msg) {
		GoogleServicesLog.d("In-app Billing: " + msg);
		synchronized (logLock) {
			if (lastLogEntries.isEmpty() || !msg.equals(lastLogEntries.getLast())) {
				lastLogEntries.addLast(msg);
				while (lastLogEntries.size() > LOG_CAPACITY) {
					lastLogEntries.removeFirst();
				}
			}
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate it while logging continues.
	 */
	public List<String> getLastLogEntries() {
		synchronized (logLock) {
			return new ArrayList<>(lastLogEntries);
		}
	}

}
