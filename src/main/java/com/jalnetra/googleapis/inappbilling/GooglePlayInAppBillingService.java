/*
 * Wraps the Play Store in-app billing service (API version 3) for this app and a set of sibling
 * packages. The constructor binds to the service, and billing calls then run one at a time on a
 * single-thread executor, off the caller's thread. Owned purchases come from three sources: the
 * Play Store, other apps' content providers or their cached JSON files, and a web service. Each
 * signed purchase is checked against a per-package RSA key before onUpdateLicensed turns its
 * product id into license flags for the subclass. UI callbacks are posted through a Handler
 * created on the constructing thread, and billing calls wait on syncLock until initComplete is set
 * by the bind logic.
 */
package com.jalnetra.googleapis.inappbilling;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.util.DeviceHelper;
import com.jalnetra.util.StreamHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GooglePlayInAppBillingService {
	/**
	 * Multiplies the net value of subscriptions in logConversionToECommerceAnalyticsInBackground;
	 * in-app products are not multiplied.
	 */
	private static final double ApiProfitOverCostFactor = 2;
	/**
	 * Share of the store price counted as income when logging a conversion, e.g. 2,990,000 micros
	 * becomes 2.99 × 0.7 = 2.093.
	 */
	private static final double IncomeAfterGoogleFactor = 0.7;
	
	/**
	 * When false, checkBillingSupported throws before any service call, so every billing task
	 * fails with a message.
	 */
	private static final boolean IN_APP_PURCHASE_ENABLED = true;
	/**
	 * Passed as the API version to every call on the bound billing interface.
	 */
	private static final int MINIMUM_API_VERSION = 3;
	public static final String SHARED_PREFERENCES_FILENAME = "gpiab";
	/**
	 * Preference key holding the set of installed sibling packages that were last queried;
	 * onServiceConnected compares it with the current set to decide whether to ask them again.
	 */
	public static final String APPS_ASKED_KEY = "APPS_ASKED_KEY";
	
	/**
	 * Product ids grouped by onUpdateLicensed into flat-bundle and full-unlock sets; discounted
	 * variants unlock exactly what their base id does.
	 */
	public static final String APP_BUNDLE_ESSENTIALS_PRODUCT_ID = "app_bundle_essentials";
	public static final String APP_BUNDLE_ESSENTIALS_SPECIAL_33_PERCENT_OFF_PRODUCT_ID =
			"app_bundle_essentials_special_33_percent_off";
	public static final String APP_BUNDLE_FLAT_PRODUCT_ID =
			"app_bundle_flat";
	public static final String APP_BUNDLE_FLAT_SPECIAL_33_PERCENT_OFF_PRODUCT_ID =
			"app_bundle_flat_special_33_percent_off";
	public static final String UNLOCK_KEY_PRODUCT_ID =
			"full_unlock_key";
	public static final String UNLOCK_KEY_SPECIAL_50_PERCENT_OFF_PRODUCT_ID =
			"full_unlock_key_special_50_percent_off";

	/**
	 * Kept private but still listed in both license sets inside onUpdateLicensed.
	 */
	private static final String APP_BUNDLE_5_PRODUCT_ID =
			"app_bundle_5";
	private static final String APP_BUNDLE_5_SPECIAL_33_PERCENT_OFF_PRODUCT_ID =
			"app_bundle_5_special_33_percent_off";

	/**
	 * Private file holding the last response from the restore endpoint;
	 * processInAppPurchaseFromServerFile replays it on each check.
	 */
	private static final String SERVER_IAP_PURCHASES_FILENAME = "serverPurchases.json";

	private static final boolean DEBUG = false;

	/**
	 * Fixed at construction: subscription queries are skipped on watches.
	 */
	private final boolean areSubscriptionsSupported;
	private Context context;
	/**
	 * Null until onServiceConnected and again after a disconnect or shutdown; read and written
	 * under syncLock.
	 */
	private IInAppBillingService inAppBillingService;
	/**
	 * True once the service is connected or binding is known to be impossible, so threads blocked
	 * in getInAppBillingService can continue; reset to false on disconnect so callers wait for the
	 * reconnect.
	 */
	private boolean initComplete;
	/**
	 * Guards the service reference, initComplete, the Play Store availability flags and
	 * checkAlreadyPurchasedPending, and is the monitor billing calls wait on.
	 */
	private Object syncLock = new Object();
	private ServiceConnection serviceConnection;
	/**
	 * Set to the most recently constructed object; the static Security helpers log through it.
	 */
	protected static GooglePlayInAppBillingService instance;
	private boolean bindRequestedSuccessfully;
	/**
	 * Random nonce for the purchase flow in progress; the activity result is rejected unless its
	 * developerPayload equals it.
	 */
	private AtomicReference<String> payload = new AtomicReference<String>("");
	/**
	 * One core thread, one maximum thread and an unbounded queue, so billing tasks run strictly in
	 * submission order.
	 */
	private ThreadPoolExecutor executor;
	private Handler handler;
	private WsClient wsClient;
	/**
	 * Coalesces overlapping checkAlreadyPurchasedAsync calls into one queued task.
	 */
	private boolean checkAlreadyPurchasedPending;
	private String ourPackageName;
	private boolean isGooglePlayStoreInstalled;
	private boolean isGooglePlayStoreIabServiceAvailable;
	private boolean isGooglePlayStoreIabServiceBindRequestedSuccessfully;
	/**
	 * Volatile because callers set it on their own thread while the executor task reads and clears
	 * it.
	 */
	private volatile boolean restorePurchasesAskOtherApps;
	
	/**
	 * Sized one above LOG_CAPACITY because log adds an entry before trimming back to the limit.
	 */
	private ArrayDeque<String> lastLogEntries = new ArrayDeque<String>(LOG_CAPACITY+1);
	private Object logLock = new Object();
	
	/**
	 * Segment reported with the next conversion; each startPurchaseProcessAsync call overwrites
	 * it.
	 */
	private String purchaseSource = "";
	
	private static final int LOG_CAPACITY = 2000;
	private static final String COMMUNICATION_ERROR = "Error communicating with Play Store service.";

	/**
	 * Static and shared by all instances; once cleared it stays false, and registerPurchases then
	 * returns without sending anything.
	 */
	private static AtomicBoolean signatureVerificationWorkingOK = new AtomicBoolean(true);

	/**
	 * Called after checkAlreadyPurchased writes a changed inapp.json or subs.json.
	 */
	protected abstract void onInAppPurchasesChanged();
	/**
	 * Packages probed for installed state and, except our own, queried for their purchases.
	 */
	protected abstract Set<String> getInAppPurchaseExposingPackageNames();
	/**
	 * Receives the two flags computed by onUpdateLicensed; it is called once per owned purchase,
	 * so it can run several times in a row.
	 */
	protected abstract void updateLicenseState(Context context, boolean fullRegisterUnlocked, boolean flatBundleUnlocked);
	
	/**
	 * Called on the billing executor with the value computed from the SKU price and the two
	 * factors above.
	 */
	protected abstract void logConversion(Context context,
			String orderRef,
			String purchaseChannelId, 
			String actionId, 
			String productId,
			String productType,
			double value,
			String currencyCode, 
			String segment,
			long millisSinceAppInstall);

	/**
	 * Both methods are invoked on the handler thread, never both for one request.
	 */
	public interface GetSkuDetailsCallback {
		void onSuccess(Map<String,SkuDetails> productIdToDetail);
		void onError(String reason);
	}

	/**
	 * priceInMicros is the price times 1,000,000; price is the store's formatted string.
	 */
	public static class SkuDetails {
		public final String type;
		public final String id;
		public final String title;
		public final String description;
		public final String price;
		public final long priceInMicros;
		public final String currencyCode;

		public SkuDetails(String type, String id, String title, String description, String price, long priceInMicros, String currencyCode) {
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
	 * Thin wrapper that sends everything to the platform log under one tag; separate from the
	 * in-memory log kept by log(String).
	 */
	public static class GoogleServicesLog {
		private static final String TAG = "A4GS";

		public static void e(String message) {
			Log.e(TAG, message);
		}

		public static void e(Throwable t) {
			Log.e(TAG, "Exception", t);
		}

		public static void d(String message) {
			Log.d(TAG, message);
		}

		public static void e(String message, JSONException e) {
			Log.e(TAG, message, e);
		}
	}

	/**
	 * Handler, executor and instance are set before the permission check, so they exist even when
	 * the app lacks the billing permission; in that case ourPackageName and wsClient stay null and
	 * no bind is requested.
	 */
	public GooglePlayInAppBillingService(Context context) {
		this.context = context;
		areSubscriptionsSupported = !DeviceHelper.isWatch(context);
		instance = this;
		handler = new Handler();
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		if (!hasInAppBillingPermission()) {
			return;
		}
		this.ourPackageName = context.getPackageName();
		SharedPreferences sp = getSharedPreferences();
		wsClient = new WsClient(sp);
		
		// Starts the asynchronous bind; results arrive through the ServiceConnection callbacks.
		ensureBindToMarketServiceRequested();
	}
	
	/**
	 * A NameNotFoundException means the package is not installed, so it is left out; the result is
	 * the installed subset of getInAppPurchaseExposingPackageNames.
	 */
	protected Set<String> getInstalledApps(Context context) {
		PackageManager packageManager = context.getPackageManager();

		// Check installed apps
		Set<String> installedAppsWithIapExposed = new HashSet<String>();

		for (String appPackageName : getInAppPurchaseExposingPackageNames()) {
			try {
				packageManager.getPackageInfo(appPackageName, 0);
				installedAppsWithIapExposed.add(appPackageName);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return installedAppsWithIapExposed;
	}

	/**
	 * Returns the key bytes for that package, which verifyPurchase decrypts with RC4 before use.
	 */
	private byte[] getPublicKeyBytes(String appPackageName) {
		return JalnetraWearApps.getPublicKey(appPackageName);
	}

	/**
	 * Both id sets are rebuilt on each call. Every flat-bundle id is also an unlock-key id, so a
	 * flat unlock implies a full unlock. Example: app_bundle_flat for a package outside the flat
	 * bundle collection yields full=true, flat=false.
	 */
	protected void onUpdateLicensed(String packageName, String productId) {
		Set<String> flatBundleIds = new HashSet<String>();
		flatBundleIds.add(APP_BUNDLE_FLAT_PRODUCT_ID);
		flatBundleIds.add(APP_BUNDLE_FLAT_SPECIAL_33_PERCENT_OFF_PRODUCT_ID);

		flatBundleIds.add(APP_BUNDLE_ESSENTIALS_PRODUCT_ID);
		flatBundleIds.add(APP_BUNDLE_ESSENTIALS_SPECIAL_33_PERCENT_OFF_PRODUCT_ID);

		flatBundleIds.add(APP_BUNDLE_5_PRODUCT_ID);
		flatBundleIds.add(APP_BUNDLE_5_SPECIAL_33_PERCENT_OFF_PRODUCT_ID);

		Set<String> unlockKeyIds = new HashSet<String>();
		unlockKeyIds.add(UNLOCK_KEY_PRODUCT_ID);
		unlockKeyIds.add(UNLOCK_KEY_SPECIAL_50_PERCENT_OFF_PRODUCT_ID);

		unlockKeyIds.add(APP_BUNDLE_5_PRODUCT_ID);
		unlockKeyIds.add(APP_BUNDLE_5_SPECIAL_33_PERCENT_OFF_PRODUCT_ID);


		unlockKeyIds.add(APP_BUNDLE_FLAT_PRODUCT_ID);
		unlockKeyIds.add(APP_BUNDLE_FLAT_SPECIAL_33_PERCENT_OFF_PRODUCT_ID);

		unlockKeyIds.add(APP_BUNDLE_ESSENTIALS_PRODUCT_ID);
		unlockKeyIds.add(APP_BUNDLE_ESSENTIALS_SPECIAL_33_PERCENT_OFF_PRODUCT_ID);

		// These ids count only toward the full unlock, never toward the flat bundle.
		unlockKeyIds.addAll(Arrays.asList(
				"wib_unlock_key_300",
				"wib_unlock_key_new_early",
				"wib_unlock_key_special_early",
				"wib_unlock_key_special",
				"wib_unlock_key_new",
				"wib_unlock_key_special_33_percent_off",
				"wib_unlock_key_new_late",
				"wib_unlock_key_special_50_percent_off",
				"wib_unlock_key_special_existing"));

		// Needs both a bundle product id and a package that JalnetraWearApps lists in the flat
		// bundle collection.
		boolean flatBundleUnlocked = flatBundleIds.contains(productId) &&
				JalnetraWearApps.isInFlatBundleCollection(context, packageName);
		boolean fullRegisterUnlocked = unlockKeyIds.contains(productId);
		updateLicenseState(context, fullRegisterUnlocked, flatBundleUnlocked);
	}
	
	protected static GooglePlayInAppBillingService getInstance() {
		return instance;
	}

	/**
	 * Looks up the Play Store package; a NameNotFoundException means it is absent.
	 */
	private boolean isGooglePlayStoreInstalled() {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo("com.android.vending", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Unbinds only if a bind request had succeeded. initComplete is left as it is, so after
	 * shutdown getInAppBillingService returns null instead of waiting.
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
	 * RC4 with the same key as Security.SYM_KEY, so verifyPurchase can recover the text; getBytes
	 * uses the platform default charset on both sides.
	 */
	public static byte[] keyToBytes(String s) {
		return (new RC4("WIBkeys".getBytes())).encrypt(s.getBytes());
	}

	/**
	 * Indexed by the integer purchaseState in the signed JSON, so declaration order must stay 0,
	 * 1, 2.
	 */
	private enum PurchaseState {
		PURCHASED, // User was charged for the order.
		CANCELED, // The charge failed on the server.
		REFUNDED; // User received a refund for the order.

		// Converts from an ordinal value to the PurchaseState
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				// Unknown values map to CANCELED, which processInAppPurchaseData treats as not
				// owned.
				return CANCELED;
			}
			return values[index];
		}
	}

	/**
	 * Fields parsed from the signed purchase JSON after its signature checks out.
	 */
	private static class VerifiedPurchase {
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public PurchaseState purchaseState;
		public String developerPayload;
		public String purchaseToken;

		public VerifiedPurchase(String orderId, String packageName, String productId, long purchaseTime, PurchaseState purchaseState,
				String developerPayload, String purchaseToken) {
			this.orderId = orderId;
			this.packageName = packageName;
			this.productId = productId;
			this.purchaseTime = purchaseTime;
			this.purchaseState = purchaseState;
			this.developerPayload = developerPayload;
			this.purchaseToken = purchaseToken;
		}
	}

	/**
	 * Very minimal code to do RC4 encrypt/decrypt.
	 */
	private static class RC4 {
		/**
		 * Permutation of 0..255 held in signed bytes; every index is masked with 0xff before use.
		 */
		private final byte[] state = new byte[256];
		private final byte[] mastermap = new byte[256];
		private final int keylen;

		/**
		 * Key scheduling: the key is repeated cyclically over 256 slots, and each slot is swapped
		 * with one chosen by the running sum j.
		 */
		public RC4(byte[] key) {
			if (key.length < 1 || key.length > 256) {
				throw new IllegalArgumentException("key must be between 1 and 256 bytes");
			}
			keylen = key.length;
			for (int i = 0; i < 256; i++) {
				state[i] = (byte) i;
				mastermap[i] = key[i % keylen];
			}
			int j = 0, k;
			for (int i = 0; i < 256; i++) {
				// Java bytes are signed, but the sum taken modulo 256 with & 0xff gives the same
				// index as with unsigned values.
				j = (j + state[i] + mastermap[i]) & 0xff;
				k = state[i];
				state[i] = state[j];
				state[j] = (byte) k;
			}
		}

		/**
		 * Advances the shared state, so one instance yields a continuing keystream; each caller
		 * here creates a fresh RC4 for each use.
		 */
		public byte[] encrypt(byte[] input) {
			int i = 0, j = 0, k;
			byte[] o = new byte[input.length];

			for (int x = 0; x < input.length; x++) {
				i = (i + 1) & 0xff;
				j = (j + state[i]) & 0xff;
				k = state[i];
				state[i] = state[j];
				state[j] = (byte) k;
				// Masked for the same signed-byte reason before indexing the keystream byte.
				k = (state[i] + state[j]) & 0xff;
				o[x] = (byte) (state[k] ^ input[x]);
			}
			return o;
		}

		/**
		 * XOR with the same keystream undoes encryption, so decrypting is the same operation.
		 */
		public byte[] decrypt(byte[] input) {
			return encrypt(input);
		}
	}

	private static class Security {
		private static final boolean DEBUG = true;
		private static final String KEY_FACTORY_ALGORITHM = "RSA";
		private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
		/**
		 * Prepended to every value before SHA-256 in hash.
		 */
		private static final String HASH_PREFIX = "a4wear:";

		public static final String SYM_KEY = "WIBkeys";

		private static GooglePlayInAppBillingService getGooglePlayInAppBillingService() {
			return GooglePlayInAppBillingService.getInstance();
		}

		/**
		 * Verifies that the data was signed with the given signature, and
		 * returns the verified purchase. The data is in JSON format and
		 * signed with a private key. The data also contains the PurchaseState
		 * and product ID of the purchase.
		 * 
		 * @param signedData
		 *            the signed JSON string (signed, not encrypted)
		 * @param signature
		 *            the signature for the data, signed with the private key
		 * @param publicKeyBytes
		 *            the RC4-encrypted Base64 public key
		 */
		public static VerifiedPurchase verifyPurchase(String signedData, String signature, byte[] publicKeyBytes) {
			// Empty data or signature ends verification early with null and a log entry.
			if (TextUtils.isEmpty(signedData)) {
				getGooglePlayInAppBillingService().log("Empty data.");
				return null;
			}

			if (TextUtils.isEmpty(signature)) {
				getGooglePlayInAppBillingService().log("Empty signature.");
				return null;
			}

			// Generate the PublicKey object.
			String s = new String((new RC4(SYM_KEY.getBytes())).decrypt(publicKeyBytes));
			// An invalid key spec throws IllegalArgumentException, which is not caught here and
			// leaves this method.
			PublicKey key = generatePublicKey(s);

			if (!verify(key, signedData, signature)) {
				getGooglePlayInAppBillingService().log("Signature does not match data: " + signedData);
				return null;
			}

			// A correct verifier must reject data with an extra character. If it accepts it, the
			// global flag is cleared to stop server registration, but this purchase is still
			// parsed and returned.
			if (verify(key, signedData + "x", signature)) {
				// Signature ok for wrong data.
				signatureVerificationWorkingOK.set(false);
			}

			VerifiedPurchase verifiedPurchase = null;
			try {
				JSONObject json = new JSONObject(signedData);
				// getInt, getString and getLong throw JSONException for missing keys, which yields
				// null; orderId defaults to an empty string and developerPayload to null.
				PurchaseState purchaseState = PurchaseState.valueOf(json.getInt("purchaseState"));
				String productId = json.getString("productId");
				String packageName = json.getString("packageName");
				long purchaseTime = json.getLong("purchaseTime");
				String orderId = json.optString("orderId");
				String purchaseToken = json.getString("purchaseToken");
				String developerPayload = json.optString("developerPayload", null);

				verifiedPurchase = new VerifiedPurchase(orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken);
			} catch (JSONException e) {
				getGooglePlayInAppBillingService().log("JSON parse of datas failed: " + e.getMessage());
				GoogleServicesLog.e("JSON exception: ", e);
			}
			return verifiedPurchase;
		}

		/**
		 * Generates a PublicKey instance from a string containing the
		 * Base64-encoded public key.
		 * 
		 * @param encodedPublicKey
		 *            Base64-encoded public key
		 * @throws IllegalArgumentException
		 *             if encodedPublicKey is invalid
		 */
		private static PublicKey generatePublicKey(String encodedPublicKey) {
			// Decodes Base64 to X.509 SubjectPublicKeyInfo bytes and builds an RSA key; a missing
			// algorithm becomes a RuntimeException.
			try {
				byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
				KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
				return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
			} catch (NoSuchAlgorithmException e) {
				getGooglePlayInAppBillingService().log("NSA ex: " + e.getMessage());
				throw new RuntimeException(e);
			} catch (InvalidKeySpecException e) {
				getGooglePlayInAppBillingService().log("Invalid key spec ex: " + e.getMessage());
				GoogleServicesLog.e("Invalid key specification.");
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Verifies that the signature from the server matches the computed
		 * signature on the data. Returns true if the data is correctly signed.
		 * 
		 * @param publicKey
		 *            public key associated with the developer account
		 * @param signedData
		 *            signed data from server
		 * @param signature
		 *            server signature
		 * @return true if the data and signature match
		 */
		private static boolean verify(PublicKey publicKey, String signedData, String signature) {
			// Returns false on any of the three checked exceptions, as it does for a mismatch.
			// Data bytes use the default charset, and a signature that is not valid Base64 throws
			// IllegalArgumentException from Base64.decode.
			Signature sig;
			try {
				sig = Signature.getInstance(SIGNATURE_ALGORITHM);
				sig.initVerify(publicKey);
				sig.update(signedData.getBytes());
				if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
					return false;
				}
				return true;
			} catch (NoSuchAlgorithmException e) {
				getGooglePlayInAppBillingService().log("NSA ex: " + e.getMessage());
				GoogleServicesLog.e("NoSuchAlgorithmException.");
			} catch (InvalidKeyException e) {
				getGooglePlayInAppBillingService().log("Invalid key ex: " + e.getMessage());
				GoogleServicesLog.e("Invalid key specification.");
			} catch (SignatureException e) {
				getGooglePlayInAppBillingService().log("Invalid signature ex: " + e.getMessage());
				GoogleServicesLog.e("Signature exception.");
			}
			return false;
		}

		/**
		 * Hashes the secure ANDROID_ID, so the raw id is not what goes into the server requests.
		 */
		public static String getDeviceIdHash(Context context) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return hash(androidId);
		}

		/**
		 * Only "com.google" accounts with non-empty names are hashed. Any exception, such as a
		 * missing accounts permission, gives an empty list, and both WsClient calls then return
		 * without a request.
		 */
		public static List<String> getAccountHashes(Context context) {
			try {
				List<String> accountHashes = new ArrayList<String>();
				AccountManager accountManager = AccountManager.get(context);
				for (Account account : accountManager.getAccountsByType("com.google")) {
					if (account.name != null && account.name.length() != 0) {
						accountHashes.add(hash(clean(account.name)));
					}
				}
				return accountHashes;
			} catch (Exception e) {
				return Collections.emptyList();
			}
		}

		// Normalizes an account name before hashing.
		private static String clean(String accountName) {
			// Lower-casing with Locale.US and trimming makes "  Name@X " and "name@x" hash the
			// same.
			if (accountName == null) {
				return "";
			}
			return accountName.trim().toLowerCase(Locale.US);
		}

		/**
		 * SHA-256 of the prefixed UTF-8 text, Base64 without line breaks; the 32-byte digest
		 * becomes a 44-character string.
		 */
		public static String hash(String stringToBeHashed) {
			String salted = HASH_PREFIX + stringToBeHashed;
			try {
				return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(salted.getBytes("UTF-8")), Base64.NO_WRAP);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Thrown by checkResponseCode only for RESULT_USER_CANCELED, so callers can tell a cancel from
	 * a failure.
	 */
	private static class InAppBillingUserCancelledException extends Exception {
	}

	/**
	 * Inner class so its workers can post to the outer handler and deliver restore results. It has
	 * its own single-thread executor, so a request stuck in its retry loop delays every later
	 * request.
	 */
	private class WsClient {
		private static final String URL_PREFIX = "https://api.wearapps.example/androidwearservices/iap/v1/";
		private static final String REGISTER_URL = URL_PREFIX + "registerPurchases";
		private static final String RESTORE_URL = URL_PREFIX + "restorePurchases";
		private final Executor executor;
		private final SharedPreferences sharedPreferences;
		/**
		 * Latest list to register; the queued task reads this field when it runs, not when it was
		 * queued.
		 */
		private List<String> purchaseDatas;
		/**
		 * Set while a restore is queued or retrying, so later restore calls return until it
		 * succeeds.
		 */
		private boolean restorePurchasesPending;

		public WsClient(SharedPreferences sharedPreferences) {
			this.sharedPreferences = sharedPreferences;
			executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setName("WS client");
					return t;
				}
			});
		}

		/**
		 * Skips the call when verification was flagged, when there are no purchases, or when there
		 * are no account hashes.
		 */
		public void registerPurchases(final List<String> purchaseDatas, final String deviceId,
				final List<String> accountIds) {
			if (!signatureVerificationWorkingOK.get()) {
				return;
			}
			if (purchaseDatas.isEmpty()) {
				return;
			}
			if (accountIds.isEmpty()) {
				return;
			}

			// Sorting in place makes the hash independent of order, so the same set returned in
			// another order counts as already registered.
			Collections.sort(purchaseDatas);
			StringBuilder sb = new StringBuilder();
			for (String purchaseData : purchaseDatas) {
				sb.append(purchaseData);
			}
			final String dataHash = Security.hash(sb.toString());
			synchronized (this) {
				String lastRegisteredDatasHash = sharedPreferences.getString("lastRegisteredDatasHash", null);
				// The stored hash is written only after a successful post, so an unchanged set is
				// not sent again.
				if ((lastRegisteredDatasHash != null) && lastRegisteredDatasHash.equals(dataHash)) {
					// Already registered.
					return;
				}
				// If a newer list arrives before an earlier queued task runs, that task sends the
				// newer list.
				this.purchaseDatas = purchaseDatas;
			}

			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Retries every five minutes until a post succeeds, blocking this client's
					// executor in the meantime.
					while (true) {
						try {
							JSONObject json = new JSONObject();
							// Starting with an empty array makes accumulate append, so the key
							// holds an array even with zero or one entry.
							json.put("purchasedProducts", new JSONArray());

							for (String purchaseData : WsClient.this.purchaseDatas) {
								JSONObject jsonForString = jsonForString(purchaseData);
								if (jsonForString != null) {
									json.accumulate("purchasedProducts", jsonForString);
								}
							}
							json.put("deviceId", deviceId);

							json.put("accountIds", new JSONArray());
							for (String accountHash : accountIds) {
								json.accumulate("accountIds", accountHash);
							}

							postJson(REGISTER_URL, json);
							synchronized (WsClient.this) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("lastRegisteredDatasHash", dataHash);
								editor.apply();
							}
							return;
						} catch (Exception e) {
							GoogleServicesLog.e(e);
							try {
								Thread.sleep(5 * 60 * 1000);
							} catch (InterruptedException ie) {
							}
						}
					}
				}
			});
		}

		/**
		 * Throttled to once an hour unless forceSync; e.g. a success 30 minutes ago makes a
		 * non-forced call return. The check time is stored only after a successful post.
		 */
		public void restorePurchases(final String deviceId, final List<String> accountIds, boolean forceSync) {
			synchronized (this) {
				if (accountIds.isEmpty()) {
					return;
				}
				long lastRestorePurchasessCheckTime = sharedPreferences.getLong("lastRestorePurchasesCheckTime",
						0);
				if (!forceSync && (lastRestorePurchasessCheckTime > System.currentTimeMillis() - (1000 * 60 * 60))) {
					return;
				}
				if (restorePurchasesPending) {
					return;
				}
				restorePurchasesPending = true;
			}

			executor.execute(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							JSONObject json = new JSONObject();
							json.put("deviceId", deviceId);

							json.put("accountIds", new JSONArray());
							for (String accountHash : accountIds) {
								json.accumulate("accountIds", accountHash);
							}

							final JSONObject result = postJson(RESTORE_URL, json);
							// The response is handed to the handler thread, which writes it to the
							// server file and reapplies licenses.
							handler.post(new Runnable() {
								@Override
								public void run() {
									GooglePlayInAppBillingService.this.receivedPurchasesFromServer(result);
								}
							});

							synchronized (WsClient.this) {
								restorePurchasesPending = false;
								SharedPreferences.Editor edit = sharedPreferences.edit();
								edit.putLong("lastRestorePurchasesCheckTime", System.currentTimeMillis());
								edit.apply();
							}

							return;
						} catch (Exception e) {
							GoogleServicesLog.e(e);
							try {
								Thread.sleep(5 * 60 * 1000);
							} catch (InterruptedException ie) {
							}
						}
					}
				}
			});
		}

		/**
		 * Any status outside 200–299 becomes an IOException, which drives the callers' retry
		 * loops. The body is written with the default charset, and the reply must parse as a JSON
		 * object.
		 */
		private JSONObject postJson(String url, JSONObject json) throws IOException, JSONException {
			URL u = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) u.openConnection();
			try {
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setRequestProperty("Content-Type", "application/json");
				httpURLConnection.setRequestProperty("Accept", "application/json");
				httpURLConnection.setRequestMethod("POST");
				OutputStreamWriter wr = new OutputStreamWriter(httpURLConnection.getOutputStream());
				wr.write(json.toString());
				wr.flush();

				int httpResult = httpURLConnection.getResponseCode();
				if (httpResult < 200 || httpResult >= 300) {
					throw new IOException("HTTP error " + httpResult + " - " + httpURLConnection.getResponseMessage());
				} else {
					InputStreamReader isr = new InputStreamReader(httpURLConnection.getInputStream());
					StringBuilder sb = new StringBuilder();
					char[] buf = new char[512];
					// Reads until end of stream, 512 characters at a time.
					while (true) {
						int bytesRead = isr.read(buf, 0, buf.length);
						if (bytesRead < 0) {
							break;
						}
						sb.append(buf, 0, bytesRead);
					}
					return new JSONObject(sb.toString());
				}
			} finally {
				// Disconnects on success and on failure alike.
				httpURLConnection.disconnect();
			}
		}

		/**
		 * Malformed purchase data is logged and left out of the request instead of failing it.
		 */
		private JSONObject jsonForString(String s) {
			try {
				return new JSONObject(s);
			} catch (JSONException e) {
				GoogleServicesLog.e(e);
				return null;
			}
		}
	}

	/**
	 * One raw purchase JSON string with the signature that covers it exactly as stored.
	 */
	private static class InAppPurchaseDataItem {
		public String data;
		public String signature;

		public InAppPurchaseDataItem(String data, String signature) {
			super();
			this.data = data;
			this.signature = signature;
		}
	}

	/**
	 * Serialized to inapp.json or subs.json by saveJson and parsed back from other apps' provider
	 * output or cache files.
	 */
	private static class InAppPurchaseData {
		public ResponseCode responseCode;
		public List<InAppPurchaseDataItem> items = new ArrayList<InAppPurchaseDataItem>();

		/**
		 * Any missing key or malformed item makes the whole result null, so no partial data is
		 * used.
		 */
		public static InAppPurchaseData fromJson(String jsonString) {
			try {
				InAppPurchaseData cachedData = new InAppPurchaseData();
				JSONObject json = new JSONObject(jsonString);
				cachedData.responseCode = ResponseCode.valueOf(json.getInt("ResponseCode"));
				JSONArray jsonItems = json.getJSONArray("items");
				for (int i = 0; i < jsonItems.length(); i++) {
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					InAppPurchaseDataItem data = new InAppPurchaseDataItem(jsonItem.getString("data"),
							jsonItem.getString("signature"));
					cachedData.items.add(data);
				}

				return cachedData;
			} catch (JSONException e) {
				GoogleServicesLog.e(e);
				return null;
			}
		}

		/**
		 * Stores the response code as its ordinal so fromJson can restore it with valueOf; returns
		 * an empty string if building the JSON fails.
		 */
		public String getJsonString() {
			JSONObject json = new JSONObject();
			try {
				json.put("ResponseCode", responseCode.ordinal());
				JSONArray jsonItems = new JSONArray();
				for (InAppPurchaseDataItem item : items) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("data", item.data);
					jsonItem.put("signature", item.signature);
					jsonItems.put(jsonItem);
				}
				json.put("items", jsonItems);
			} catch (JSONException e) {
				GoogleServicesLog.e(e);
				return "";
			}
			return json.toString();
		}
	}

	private static class InAppBillingException extends Exception {
		public InAppBillingException(String string, Throwable t) {
			super(string, t);
		}

		public InAppBillingException(String string) {
			super(string);
		}
	}

	/**
	 * Ordinals must match the numeric billing response codes, 0 for OK through 8 for
	 * ITEM_NOT_OWNED, because valueOf indexes by position.
	 */
	private static enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR, RESULT_ITEM_ALREADY_OWNED, RESULT_ITEM_NOT_OWNED;

		private static ResponseCode valueOf(int responseCode) {
			ResponseCode[] values = ResponseCode.values();
			if (responseCode < 0 || responseCode >= values.length) {
				// Codes outside the known range are treated as a generic error.
				return RESULT_ERROR;
			}
			return values[responseCode];
		}
	}

	/**
	 * Without the billing permission the error goes to the callback at once, on the calling
	 * thread; every other outcome is posted to the handler thread.
	 */
	public void getSkuDetails(final Collection<String> productIds, final GetSkuDetailsCallback callback) {
		if (!hasInAppBillingPermission()) {
			callback.onError("This app does not have in-app billing permission. Please enable it.");
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					checkBillingSupported();
					final Map<String, SkuDetails> skuDetails = getSkuDetails(productIds);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(skuDetails);
						}
					});
				} catch (RemoteException e) {
					GoogleServicesLog.e(e);
					onSkuError(COMMUNICATION_ERROR);
				} catch (InterruptedException e) {
					GoogleServicesLog.e(e);
					onSkuError("Internal error in in-app billing (interrupted).");
				} catch (InAppBillingException e) {
					GoogleServicesLog.e(e);
					onSkuError(e.getMessage());
				} catch (InAppBillingUserCancelledException e) {
					GoogleServicesLog.e(e);
					onSkuError("Internal error in in-app billing (cancelled).");
				} catch (JSONException e) {
					GoogleServicesLog.e(e);
					onSkuError("Internal error in in-app billing (JSON parse).");
				} catch (Throwable t) {
					GoogleServicesLog.e(t);
					onSkuError(t.getMessage());
				}
			}

			private void onSkuError(final String error) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(error);
					}
				});
			}
		});
	}

	/**
	 * Queries subscriptions (when supported) and then in-app products with the same list, merging
	 * into one map. If the map size differs from the input size it throws; e.g. three ids with two
	 * found, or a collection with a duplicate id, fails.
	 */
	private Map<String, SkuDetails> getSkuDetails(Collection<String> productIds) throws RemoteException, JSONException,
	InAppBillingException, InAppBillingUserCancelledException {
		ArrayList<String> productIdsList = new ArrayList<String>(productIds);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", productIdsList);

		Map<String, SkuDetails> result = new HashMap<String, SkuDetails>();

		if (areSubscriptionsSupported) {
			// Uses the field directly instead of getInAppBillingService, so the service must
			// already be connected.
			Bundle skuDetails = inAppBillingService.getSkuDetails(MINIMUM_API_VERSION, ourPackageName, "subs",
					querySkus);
			processSkuDetails(skuDetails, result);
		}

		Bundle skuDetails = inAppBillingService.getSkuDetails(MINIMUM_API_VERSION, ourPackageName, "inapp",
				querySkus);
		processSkuDetails(skuDetails, result);

		if (result.size() != productIds.size()) {
			GoogleServicesLog.e("Internal error in in-app billing (SKU details not found - expected: "
					+ productIds.size() + " actual: " + result.size() + ").");
			throw new RuntimeException("SKU Details not found");
		}
		return result;
	}

	/**
	 * A non-OK code throws before any details are read; a missing DETAILS_LIST adds nothing, and a
	 * repeated productId overwrites the earlier entry.
	 */
	private void processSkuDetails(Bundle skuDetails, Map<String, SkuDetails> result)
			throws InAppBillingUserCancelledException, InAppBillingException, JSONException {
		ResponseCode responseCode = ResponseCode.valueOf(skuDetails.getInt("RESPONSE_CODE"));
		checkResponseCode(responseCode);
		List<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		if (detailsList != null) {
			for (String thisResponse : detailsList) {
				GoogleServicesLog.d("SKU: " + thisResponse);
				JSONObject json = new JSONObject(thisResponse);

				String type = json.getString("type");
				String productId = json.getString("productId");
				String title = json.getString("title");
				String description = json.getString("description");
				String price = json.getString("price");
				long priceAmountMicros = json.getLong("price_amount_micros");
				String priceCurrencyCode = json.getString("price_currency_code");

				result.put(productId, new SkuDetails(type, productId, title, description, price, priceAmountMicros, priceCurrencyCode));
			}
		}
	}

	/**
	 * Returns at once without the billing permission. A request to ask other apps is recorded even
	 * when a check is already pending, so the queued or running task can still pick it up.
	 */
	public void checkAlreadyPurchasedAsync(final boolean forceSyncFromServer, boolean askOtherApps) {
		log("checkAlreadyPurchasedAsync called");
		if (!hasInAppBillingPermission()) {
			return;
		}
		synchronized (syncLock) {
			if (askOtherApps) {
				restorePurchasesAskOtherApps = true;
			}
			if (checkAlreadyPurchasedPending) {
				return;
			}
			checkAlreadyPurchasedPending = true;
		}
		log("checkAlreadyPurchasedAsync scheduled");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					checkBillingSupported();
					checkAlreadyPurchased();
					// Read after the own-purchase check, so a flag set while that check runs still
					// takes effect; if set later it waits for the next run.
					if (restorePurchasesAskOtherApps) {
						checkAlreadyPurchasedOtherApps();
						restorePurchasesAskOtherApps = false;
					} else {
						checkAlreadyPurchasedOtherAppsCached();
					}

					// Asynchronous; new server results arrive later through
					// receivedPurchasesFromServer.
					wsClient.restorePurchases(Security.getDeviceIdHash(context),
							Security.getAccountHashes(context), forceSyncFromServer);

					// Replays the server file from the previous restore right away, so server-side
					// unlocks apply even before the new response arrives.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Unlock based on purchases from Android or the backend server.
							processInAppPurchaseFromServerFile();
						}
					});
				} catch (InterruptedException e) {
					GoogleServicesLog.e(e);
				} catch (RemoteException e) {
					GoogleServicesLog.e(e);
				} catch (InAppBillingException e) {
					GoogleServicesLog.e(e);
				} catch (InAppBillingUserCancelledException e) {
					GoogleServicesLog.e(e);
				} finally {
					// Cleared in finally so a failed check does not block later ones.
					synchronized (syncLock) {
						checkAlreadyPurchasedPending = false;
					}
				}
			}
		});
	}

	/**
	 * Runs on the handler thread; a failed write returns before reprocessing, leaving the old file
	 * in place.
	 */
	private void receivedPurchasesFromServer(JSONObject result) {
		try (FileOutputStream fos = context.openFileOutput(SERVER_IAP_PURCHASES_FILENAME, Context.MODE_PRIVATE)) {
			try (OutputStreamWriter writer = new OutputStreamWriter(fos)) {
				writer.write(result.toString());
			}
		} catch (IOException e) {
			GoogleServicesLog.e(e);
			return;
		}
		// Unlock based on purchases from Android or the backend server.
		processInAppPurchaseFromServerFile();
	}

	/**
	 * Expects a purchasedProducts array whose entries carry packageName and productId; each entry
	 * triggers onUpdateLicensed. A missing file is normal before the first restore and is ignored.
	 */
	private void processInAppPurchaseFromServerFile() {
		try (FileInputStream fis = context.openFileInput(SERVER_IAP_PURCHASES_FILENAME)) {
			try (InputStreamReader isr = new InputStreamReader(fis)) {
				String json = readFully(isr);
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.getJSONArray("purchasedProducts");
				for (int i = 0; i < jsonArray.length(); i++) {
					String packageName = jsonArray.getJSONObject(i).getString("packageName");
					String productId = jsonArray.getJSONObject(i).getString("productId");

					log("calling onUpdateLicensed() 1");
					onUpdateLicensed(packageName, productId);
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException | JSONException e) {
			GoogleServicesLog.e(e);
		}
	}

	/**
	 * Reads in 8K-character chunks until read reports no more characters.
	 */
	private static String readFully(final Reader reader) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8 * 1024];
		do {
			int charCount = bufferedReader.read(buf, 0, buf.length);
			if (charCount <= 0) {
				break;
			}
			sb.append(buf, 0, charCount);
		} while (true);
		return sb.toString();
	}

	/**
	 * Queries each sibling app live and then records the installed set, so onServiceConnected
	 * skips this step until another listed app is installed.
	 */
	private void checkAlreadyPurchasedOtherApps() {
		log("checkAlreadyPurchasedOtherApps called");
		String ourPackageName = context.getPackageName();
		for (String appPackageName : getInAppPurchaseExposingPackageNames()) {
			if (!ourPackageName.equals(appPackageName)) {
				queryPurchaseResultsViaContentProvider(appPackageName, "inapp");
				queryPurchaseResultsViaContentProvider(appPackageName, "subs");
			}
		}
		getSharedPreferences().edit().putStringSet(APPS_ASKED_KEY, getInstalledApps(context)).apply();
		log("Finished checking other acme apps for purchases.");
	}

	/**
	 * Same loop as the live query but reads the files stored by earlier live queries, so no other
	 * app is contacted.
	 */
	private void checkAlreadyPurchasedOtherAppsCached() {
		log("checkAlreadyPurchasedOtherAppsCached called");
		String ourPackageName = context.getPackageName();
		for (String appPackageName : getInAppPurchaseExposingPackageNames()) {
			if (!ourPackageName.equals(appPackageName)) {
				handleGetPurchaseResultFromCachedFile(appPackageName, "inapp");
				handleGetPurchaseResultFromCachedFile(appPackageName, "subs");
			}
		}
		getSharedPreferences().edit().putStringSet(APPS_ASKED_KEY, getInstalledApps(context)).apply();
	}

	private SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}

	private void queryPurchaseResultsViaContentProvider(String appPackageName, String type) {
		String authority = appPackageName + ".provider.iab";
		if (ContextCompat.checkSelfPermission(context, appPackageName + ".permission.iab") != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		boolean hasAuthority = false;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(appPackageName, PackageManager.GET_PROVIDERS);
			if (pInfo.providers != null) {
				for (ProviderInfo pi : pInfo.providers) {
					// Does not stop at the first match; any provider with the authority is enough.
					if (pi.authority.equals(authority)) {
						hasAuthority = true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e1) {
		}
		if (!hasAuthority) {
			return;
		}

		Uri contentProviderUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(type + ".json")
				.build();

		try (InputStream is = context.getContentResolver().openInputStream(contentProviderUri)) {
			if (is == null) {
				// Provider returned no stream.
				return;
			}
			String str = StreamHelper.readFully(is);
			// Caches the text before parsing, so a later cached check can reuse it when the
			// provider is not asked.
			storeOtherAppCachedFile(appPackageName, type, str);
			handleGetPurchaseResultFromString(appPackageName, str, type);
		} catch (SecurityException | FileNotFoundException e) {
		} catch (IOException e) {
			GoogleServicesLog.e(e);
		}
	}

	private void handleGetPurchaseResultFromCachedFile(String appPackageName, String type) {
		// Cache name is "<package>-<type>.json" in the app's files directory, as written by
		// storeOtherAppCachedFile.
		File file = new File(context.getFilesDir(), appPackageName + "-" + type + ".json");
		String json = readFileOrNull(file);
		if (json != null) {
			log("Reading cached json for package: " + appPackageName + ", type: " + type + ", json: " + json);
			handleGetPurchaseResultFromString(appPackageName, json, type);
		}
	}

	private void storeOtherAppCachedFile(String appPackageName, String type, String str) {
		// Empty output is not stored, so an earlier cache survives a blank provider reply.
		if ((str == null) || str.isEmpty()) {
			return;
		}
		log("Storing cached json for package: " + appPackageName + ", type: " + type + ", json: " + str);
		File file = new File(context.getFilesDir(), appPackageName + "-" + type + ".json");
		try (FileWriter fileWriter = new FileWriter(file)) {
			fileWriter.write(str);
		} catch (IOException e) {
			GoogleServicesLog.e(e);
		}
	}

	/**
	 * Purchases from other apps are verified and applied but passed with sendToServer false, so
	 * only our own purchases are registered.
	 */
	private void handleGetPurchaseResultFromString(final String appPackageName, String str, String type) {
		InAppPurchaseData data = InAppPurchaseData.fromJson(str);
		if (data != null) {
			handleGetPurchasesResult(appPackageName, data, type, false);
		}
	}

	/**
	 * purchase is null only for the ERROR state.
	 */
	private static class InAppPurchaseActivityResult {
		public final InAppPurchaseActivityResultState state;
		public final VerifiedPurchase purchase;

		private InAppPurchaseActivityResult(InAppPurchaseActivityResultState state, VerifiedPurchase purchase) {
			this.state = state;
			this.purchase = purchase;
		}

		private InAppPurchaseActivityResult(InAppPurchaseActivityResultState state) {
			this.state = state;
			this.purchase = null;
		}
	}

	private static enum InAppPurchaseActivityResultState {
		OK_PURCHASED, OK_ALREADY_OWNED, ERROR;
	}

	/**
	 * Returns null both for a missing file and for a read error.
	 */
	private static String readFileOrNull(File file) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		try (FileReader fileReader = new FileReader(file)) {
			do {
				int charsRead = fileReader.read(buf, 0, buf.length);
				if (charsRead <= 0) {
					break;
				}
				sb.append(buf, 0, charsRead);
			} while (true);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			GoogleServicesLog.e(e);
			return null;
		}
		return sb.toString();
	}

	/**
	 * Only the in-app query registers with the server. onInAppPurchasesChanged runs in finally
	 * when either file changed, even if the subscription query then throws.
	 */
	private void checkAlreadyPurchased() throws RemoteException, InterruptedException {
		log("checkAlreadyPurchased called");
		String ourPackageName = context.getPackageName();
		boolean savedJson = false;
		try {
			// Check our own purchases.
			Bundle purchases = getInAppBillingService().getPurchases(MINIMUM_API_VERSION, ourPackageName, "inapp", null);
			// The file is saved only when the response code was OK, because
			// handleGetPurchasesResult returns false otherwise.
			if (handleGetPurchasesResult(ourPackageName, getInAppPurchaseDataFromBundle(purchases), "inapp", true)) {
				savedJson = saveJson(getInAppPurchaseDataFromBundle(purchases), "inapp");
			}
			if (areSubscriptionsSupported) {
				purchases = getInAppBillingService().getPurchases(MINIMUM_API_VERSION, ourPackageName, "subs", null);
				if (handleGetPurchasesResult(ourPackageName, getInAppPurchaseDataFromBundle(purchases), "subs", false)) {
					savedJson |= saveJson(getInAppPurchaseDataFromBundle(purchases), "subs");
				}
			}
		} finally {
			if (savedJson) {
				log("calling onInAppPurchasesChanged()");
				onInAppPurchasesChanged();
			}
		}
	}

	/**
	 * Compares with the existing "<type>.json" and skips the write when the text is identical, so
	 * an unchanged purchase list does not count as a change.
	 */
	private boolean saveJson(InAppPurchaseData cachedData, String type) {
		String oldJson = null;
		try (FileInputStream fis = context.openFileInput(type + ".json")) {
			char[] buf = new char[1024];
			try (InputStreamReader inputStreamReader = new InputStreamReader(fis)) {
				int cnt;
				StringBuilder sb = new StringBuilder();
				do {
					cnt = inputStreamReader.read(buf, 0, buf.length);
					if (cnt < 0) {
						break;
					}
					sb.append(buf, 0, cnt);
				} while (true);
				oldJson = sb.toString();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			GoogleServicesLog.e(e);
		}

		String newJson = cachedData.getJsonString();
		// A missing file leaves oldJson null, so the first result is always written.
		if ((oldJson != null) && newJson.equals(oldJson)) {
			return false;
		}

		try (FileOutputStream fos = openWorldWritableFileOutputIfPossible(type + ".json")) {
			try (OutputStreamWriter writer = new OutputStreamWriter(fos)) {
				writer.write(newJson);
			}
		} catch (IOException e) {
			GoogleServicesLog.e(e);
			return false;
		}
		return true;
	}

	/**
	 * Tries MODE_WORLD_READABLE first; platforms that refuse that mode with SecurityException get
	 * a private file instead.
	 */
	private FileOutputStream openWorldWritableFileOutputIfPossible(String filename) throws FileNotFoundException {
		try {
			return context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
		} catch (SecurityException e) {
			return context.openFileOutput(filename, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Refreshes owned purchases before buying and creates a new payload for each flow.
	 * ITEM_ALREADY_OWNED queues another check instead of reporting an error; a cancel is silent,
	 * and other failures show a toast.
	 */
	public void startPurchaseProcessAsync(final Activity activity, final int requestCode, final String productId, final boolean subscription,
			String purchaseSource) {
		this.purchaseSource = purchaseSource;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					checkBillingSupported();
					checkAlreadyPurchased();

					payload.set(Long.toString(new SecureRandom().nextLong()));
					Bundle buyIntentBundle = getInAppBillingService().getBuyIntent(MINIMUM_API_VERSION, ourPackageName, productId,
							(subscription ? "subs" : "inapp"), payload.get());

					ResponseCode responseCode = ResponseCode.valueOf(buyIntentBundle.getInt("RESPONSE_CODE"));
					log("resp code for intent getting: " + responseCode);
					if (responseCode == ResponseCode.RESULT_OK) {
						final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						handler.post(new Runnable() {
							@Override
							public void run() {
								startInAppPurchaseIntent(activity, pendingIntent, requestCode);
							}
						});
					} else if (responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
						// Called from the executor thread, so the new check is simply queued
						// behind this task.
						checkAlreadyPurchasedAsync(false, false);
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

	/**
	 * Posted to the handler because the purchase screen has to be launched from the activity's
	 * thread; the activity gets the result under requestCode.
	 */
	private void startInAppPurchaseIntent(Activity activity, PendingIntent pendingIntent, int requestCode) {
		try {
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));
		} catch (IntentSender.SendIntentException e) {
			GoogleServicesLog.e(e);
		}
	}

	/** Verifies the purchase returned by the purchase activity and returns the outcome. */
	private InAppPurchaseActivityResult processInAppPurchaseActivityResult(Intent data) {
		if (data == null) {
			log("Null data in activity result");
			return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
		}

		ResponseCode responseCode = ResponseCode.valueOf(data.getIntExtra("RESPONSE_CODE", 0));
		log("Received activity result - response code: " + data.getIntExtra("RESPONSE_CODE", 0));
		boolean ok = responseCode == ResponseCode.RESULT_OK;
		boolean alreadyOwned = responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED;
		if (ok || alreadyOwned) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			VerifiedPurchase purchase = processInAppPurchaseData(context.getPackageName(), purchaseData, dataSignature, true);
			if (purchase == null) {
				log("Null purchase in activity result");
				return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
			}
			if (ok) {
				return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.OK_PURCHASED, purchase);
			} else if (alreadyOwned) {
				log("Item already owned");
				checkAlreadyPurchasedAsync(/* forceSyncFromServer= */ false, false);
				return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.OK_ALREADY_OWNED, purchase);
			}
		} else {
			try {
				checkResponseCode(responseCode);
			} catch (InAppBillingUserCancelledException e) {
				GoogleServicesLog.e(e);
			} catch (InAppBillingException e) {
			}
		}
		return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
	}

	/**
	 * Returns true whenever the code is OK, even if no item verifies, so an empty owned list is
	 * still saved. Each verified item also posts its own license update.
	 */
	private boolean handleGetPurchasesResult(String packageName, InAppPurchaseData data, String type, boolean sendToServer) {
		if (data.responseCode != ResponseCode.RESULT_OK) {
			log("Response code for checking purchases in " + packageName + " (" + type + "): " + data.responseCode);
			return false;
		}

		log("Response code for checking purchases in " + packageName + " (" + type + "): " + data.responseCode + " - number of datas: "
				+ data.items.size());
		List<String> purchaseDatas = new ArrayList<String>();
		for (InAppPurchaseDataItem dataItem : data.items) {
			VerifiedPurchase verifiedPurchase = processInAppPurchaseData(packageName, dataItem.data, dataItem.signature, /* checkPayload= */ false);
			if (verifiedPurchase != null) {
				purchaseDatas.add(dataItem.data);
			}
		}
		if (sendToServer) {
			wsClient.registerPurchases(purchaseDatas, Security.getDeviceIdHash(context),
					Security.getAccountHashes(context));
		}

		return true;
	}

	/**
	 * Checks the Play billing permission for the caller or this process.
	 */
	private boolean hasInAppBillingPermission() {
		return (context.checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Each failure path sets initComplete and wakes waiters, so billing calls either throw in
	 * checkBillingSupported or get a null service instead of waiting forever.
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
				public void onServiceConnected(ComponentName name, IBinder service) {
					log("service connected.");
					synchronized (syncLock) {
						inAppBillingService = IInAppBillingService.Stub.asInterface(service);
						initComplete = true;
						syncLock.notifyAll();
					}

					boolean checkOtherApps = true;
					if (getSharedPreferences().getStringSet(APPS_ASKED_KEY, Collections.<String>emptySet())
							.containsAll(getInstalledApps(context))) {
						log("Already checked other acme apps for purchases.");
						checkOtherApps = false;
					} else {
						log("Other acme apps detected, checking them for purchases.");
					}

					checkAlreadyPurchasedAsync(/* forceSyncFromServer= */ false, checkOtherApps);
				}
			};

			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			synchronized (syncLock) {
				// An empty result means the Play Store is installed but offers no billing service
				// to bind to.
				isGooglePlayStoreIabServiceAvailable = !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty();
				if (!isGooglePlayStoreIabServiceAvailable) {
					log("Google Play Store IAB Service not found.");
					initComplete = true;
					syncLock.notifyAll();
					return;
				}
			}

			boolean bindRequestSuccessful = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			synchronized (syncLock) {
				isGooglePlayStoreIabServiceBindRequestedSuccessfully = bindRequestSuccessful;
				if (!isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
					log("Google Play Store IAB Service bind request failed.");
					initComplete = true;
					syncLock.notifyAll();
					return;
				}
			}
			log("Google Play Store IAB bind requested.");

			if (bindRequestSuccessful) {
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
	 * Returns the verified purchase if it is purchased or refunded (and schedules the unlock), otherwise null.
	 */
	private VerifiedPurchase processInAppPurchaseData(String packageName, String data, String signature, boolean checkPayload) {
		log("Processing data: " + data);
		log("...with signature: " + signature);
		// A null result covers a bad signature, missing fields and empty input alike.
		final VerifiedPurchase verifiedPurchase = Security.verifyPurchase(data, signature, getPublicKeyBytes(packageName));
		if (verifiedPurchase != null) {
			if (verifiedPurchase.purchaseToken.matches("[0-9]*")) {
				// Reject purchase tokens consisting only of digits.
				return null;
			}
			log("Purchase verified");
			if (checkPayload) {
				// A missing payload is null and never equals the stored string, so it is rejected.
				if (!payload.get().equals(verifiedPurchase.developerPayload)) {
					log("Invalid payload");
					return null;
				}
			}
			if ((verifiedPurchase.purchaseState == PurchaseState.PURCHASED)
					|| (verifiedPurchase.purchaseState == PurchaseState.REFUNDED)) {
				// Unlock package.
				log("Product " + verifiedPurchase.productId + " found in " + verifiedPurchase.packageName);
				// The license update is posted, so it runs on the handler thread after this method
				// returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onUpdateLicensed(verifiedPurchase.packageName, verifiedPurchase.productId);
						log("calling onUpdateLicensed() 2");
					}
				});
				return verifiedPurchase;
			}
		}
		return null;
	}

	/**
	 * Signature list entries are paired by index with purchase data. A missing data list is marked
	 * SERVICE_UNAVAILABLE so callers neither verify nor save it.
	 */
	private InAppPurchaseData getInAppPurchaseDataFromBundle(Bundle ownedItems) {
		InAppPurchaseData data = new InAppPurchaseData();
		data.responseCode = ResponseCode.valueOf(ownedItems.getInt("RESPONSE_CODE"));
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (purchaseDataList == null) {
			data.responseCode = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		} else {
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				data.items.add(new InAppPurchaseDataItem(purchaseData, signature));
			}
		}
		return data;
	}

	/**
	 * Waits once for initComplete and releases syncLock while waiting; after a failed bind it
	 * returns null.
	 */
	private IInAppBillingService getInAppBillingService() throws InterruptedException {
		synchronized (syncLock) {
			if (!initComplete) {
				log("Waiting for bound service");
				syncLock.wait();
			}
			return inAppBillingService;
		}
	}

	/**
	 * The cheap flag checks come first so a missing store fails without waiting on the service;
	 * subscription support is checked only off watches.
	 */
	private void checkBillingSupported() throws InterruptedException, InAppBillingException, InAppBillingUserCancelledException,
	RemoteException {
		if (!IN_APP_PURCHASE_ENABLED) {
			throw new InAppBillingException("In-app billing is disabled by app developer.");
		}
		if (!isGooglePlayStoreInstalled) {
			throw new InAppBillingException("Google Play store is not installed. Please install it and restart the app.");
		}
		if (!isGooglePlayStoreIabServiceAvailable) {
			throw new InAppBillingException("Google Play store IAB service is not available. Please install the latest version of the Google Play Store and restart your device.");
		}
		if (!isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
			throw new InAppBillingException("Google Play store IAB service bind requested failed. Please install the latest version of the Google Play Store and restart your device.");
		}
		checkResponseCode(ResponseCode.valueOf(getInAppBillingService().isBillingSupported(MINIMUM_API_VERSION, ourPackageName, "inapp")));
		if (areSubscriptionsSupported) {
			checkResponseCode(ResponseCode.valueOf(getInAppBillingService().isBillingSupported(MINIMUM_API_VERSION, ourPackageName, "subs")));
		}
	}

	/**
	 * Only RESULT_OK returns; a cancel has its own exception type, and every other code becomes a
	 * message for the user.
	 */
	private static void checkResponseCode(ResponseCode responseCode) throws InAppBillingUserCancelledException, InAppBillingException {
		switch (responseCode) {
		case RESULT_OK:
			return;
		case RESULT_USER_CANCELED:
			throw new InAppBillingUserCancelledException();
		case RESULT_BILLING_UNAVAILABLE:
			throw new InAppBillingException("In-app billing not supported. Upgrade to a newer version of the Play Store.");
		case RESULT_SERVICE_UNAVAILABLE:
			throw new InAppBillingException("In-app billing not available. Check your network connection!");
		case RESULT_DEVELOPER_ERROR:
			throw new InAppBillingException("Internal error in in-app billing (DEVELOPER_ERROR).");
		case RESULT_ERROR:
			throw new InAppBillingException("Error in in-app billing. Check your network connection!");
		case RESULT_ITEM_ALREADY_OWNED:
			throw new InAppBillingException("Error in in-app billing (ITEM_ALREADY_OWNED).");
		case RESULT_ITEM_NOT_OWNED:
			throw new InAppBillingException("Error in in-app billing (ITEM_NOT_OWNED).");
		case RESULT_ITEM_UNAVAILABLE:
			throw new InAppBillingException("Error in in-app billing (ITEM_UNAVAILABLE).");
		default:
			throw new InAppBillingException("Internal error in in-app billing (unexpected response code).");
		}
	}

	/**
	 * Toasts are shown on the handler thread, so this can be called from the executor.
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
	 * Keeps at most 2000 entries in memory and drops a message equal to the one just added; e.g.
	 * A, A, B stores A, B.
	 */
	public void log(String message) {
		synchronized (logLock) {
			if (!lastLogEntries.isEmpty() && message.equals(lastLogEntries.getLast())) {
				return;
			}
			lastLogEntries.addLast(message);
			while (lastLogEntries.size() > LOG_CAPACITY) {
				lastLogEntries.removeFirst();
			}
		}
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock.
	 */
	public List<String> getLastLogEntries() {
		synchronized (logLock) {
			return new ArrayList<>(lastLogEntries);
		}
	}

	/**
	 * Only a new purchase refreshes state and logs a conversion; an already-owned result queues
	 * its own check inside processing.
	 */
	public void onInAppPurchaseResult(Intent data) {
		final InAppPurchaseActivityResult res = processInAppPurchaseActivityResult(data);
		if (res.state == InAppPurchaseActivityResultState.OK_PURCHASED) {
			checkAlreadyPurchasedAsync(/* forceSyncFromServer= */ false, false);

			logConversionToECommerceAnalyticsInBackground(res);
		}
	}

	/**
	 * Runs on the billing executor because it queries SKU details. Example: a subscription priced
	 * 4,990,000 micros is logged as 4.99 × 0.7 × 2 = 6.986.
	 */
	private void logConversionToECommerceAnalyticsInBackground(final InAppPurchaseActivityResult res) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String orderRef = "GooglePlay:" + res.purchase.orderId;
				String productId = res.purchase.productId;
				try {
					SkuDetails skuDetails = getSkuDetails(Collections.singleton(productId)).get(productId);
					String actionId = res.purchase.productId;
					boolean subscription = "subs".equals(skuDetails.type);
					String productType = subscription ? "Subscription" : "In-app purchase";
					double value = skuDetails.priceInMicros / (1000d * 1000d) * IncomeAfterGoogleFactor;
					if (subscription) {
						value *= ApiProfitOverCostFactor;
					}
					String currencyCode = skuDetails.currencyCode;

					logConversion(context, orderRef, "Google Play", productId, actionId, productType, value, currencyCode, purchaseSource, getMillisSinceInstall(context));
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
	 * Returns 0 if the package info cannot be found.
	 */
	private static long getMillisSinceInstall(Context context) {
		try {
			long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).firstInstallTime;
			return System.currentTimeMillis() - firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
