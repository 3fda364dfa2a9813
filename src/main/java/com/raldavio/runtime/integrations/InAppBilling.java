/*
 * Reports Google Play in-app billing activity in the main process to HookController as
 * InAppProduct values. onApplicationCreate binds the Play billing service, and each connection
 * queues a query on a single-thread executor for owned "inapp" and then "subs" purchases, each of
 * which goes through processPurchase. The on_* methods take the result Bundle of a billing call
 * together with that call's arguments. SKU detail results fill the skuDetails cache, which later
 * supplies price and currency, and a successful buy-intent result is remembered so that launching
 * that intent reports an impression. Purchase lists are dropped when checkFakeVerifies returns
 * true.
 */
package com.raldavio.runtime.integrations;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.raldavio.api.InAppProduct;
import com.raldavio.api.Market;
import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.util.RuntimeLog;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
    /**
     * Cache keyed by product id. A later details response for the same id replaces the entry, and
     * entries are never removed.
     */
    private static Map<String, SkuDetails> skuDetails = new HashMap<>();
    private static IInAppBillingService inAppBillingService;
    /**
     * Guards assignment of inAppBillingService between the connection callbacks and the executor's
     * purchase queries.
     */
    private static Object inAppBillingServiceLock = new Object();
    /**
     * Set together with buyIntentProductId, only on a RESULT_OK buy-intent response. Each later
     * successful response overwrites both, so only the most recent buy intent can be matched.
     */
    private static IntentSender buyIntent;
    private static String buyIntentProductId;
    private static ServiceConnection serviceConnection;

    /**
     * One worker thread and an unbounded queue, so purchase queries run one at a time in
     * submission order. It stays null outside the main process, which turns startGettingPurchases
     * into a no-op.
     */
    private static ThreadPoolExecutor executor;

    public static void onApplicationCreate() {
        // Secondary processes skip binding entirely, so they never query or report purchases
        // through this path.
        if (RuntimeHolder.get().isMainProcess()) {
            try {
                executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (inAppBillingServiceLock) {
                            // Clearing the reference makes queued queries return early instead of
                            // calling a disconnected binder.
                            inAppBillingService = null;
                        }
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        synchronized (inAppBillingServiceLock) {
                            try {
                                inAppBillingService = IInAppBillingService.Stub.asInterface(binder);
                            } catch (Throwable t) {
                                RuntimeLog.d("InAppBilling", "Failed to initialize");
                            }
                        }
                        // Every connection, including a reconnection after a disconnect, queues a
                        // fresh purchase query.
                        InAppBilling.startGettingPurchases();
                    }
                };
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // The explicit package restricts the bind to the Play Store app. BIND_AUTO_CREATE
                // starts the service if it is not running.
                serviceIntent.setPackage("com.android.vending");
                RT.getApplication().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Throwable t) {
                RuntimeLog.d("InAppBilling", "Failed to initialize");
            }
        }
    }

    /**
     * Queues another purchase query. It does nothing until onApplicationCreate has created the
     * executor.
     */
    public static void reload() {
        startGettingPurchases();
    }

    private static void startGettingPurchases() {
        try {
            if(executor == null)
                return;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Both types run inside one task, in-app purchases first, so their reports
                    // come before subscription reports.
                    getPurchases("inapp");
                    getPurchases("subs");
                }

                private void getPurchases(String type) {
                    try {
                        synchronized (inAppBillingServiceLock) {
                            // With no connected service that purchase type is skipped; the next
                            // connection queues a new query.
                            if (inAppBillingService == null)
                                return;
                        }
                        // Uses billing API version 3 and passes a null continuation token. The
                        // returned token is never read, so only the first page of results is
                        // processed.
                        getPurchases(inAppBillingService.getPurchases(3, RT.getApplication().getPackageName(), type, null), "subs".equals(type));
                    } catch (DeadObjectException e) {
                        RuntimeLog.d("InAppBilling", "Dead object", e);
                    }
                    catch (Exception e)
                    {
                        RuntimeLog.wtf("InAppBilling", e);
                    }
                }

                private void getPurchases(Bundle bundle, boolean isSubscription) {
                    // A non-OK response, or a true result from checkFakeVerifies, skips the whole
                    // list.
                    if (ResponseCode.valueOf(bundle.getInt("RESPONSE_CODE")) == ResponseCode.RESULT_OK && !checkFakeVerifies()) {
                        ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // Data and signature lists are parallel, so index i of each belongs to the
                        // same purchase.
                        for (int i = 0; i < data.size(); i++)
                            processPurchase(data.get(i), signatures.get(i), isSubscription);
                    }
                }
            });
        }
        catch (Throwable e)
        {
            RuntimeLog.wtf("InAppBilling", e);
        }
    }

    /**
     * Synchronized on the class, so the executor thread and onActivityResult report one purchase
     * at a time. Data that fails to parse yields null, and nothing is reported.
     */
    private synchronized static void processPurchase(String purchaseData, String signature, boolean isSubscription) {
        Purchase purchase = getPurchase(purchaseData);
        if (purchase != null) {
            InAppProduct product = getInAppProduct(purchase.purchaseTime, purchase.productId, isSubscription);
            HookController.onInAppProductPurchase(purchase.purchaseTime, product);
        }
    }

    /**
     * Only the result Bundle is used; the call's arguments are ignored.
     */
    public static void on_getSkuDetails(Bundle bundle, Object thisBillingService, int apiVersion, String packageName, String skuType, Bundle skus) {
        addSkuDetails(bundle);
    }

    public static void on_getBuyIntent(Bundle bundle, Object thisBillingService, int apiVersion, String packageName, String productId, String skuType, String developerPayload) {
        if (ResponseCode.valueOf(bundle.getInt("RESPONSE_CODE")) == ResponseCode.RESULT_OK) {
            // The PendingIntent's IntentSender is stored so onStartIntentSender can match it with
            // equals.
            buyIntent = ((PendingIntent) bundle.getParcelable("BUY_INTENT")).getIntentSender();
            buyIntentProductId = productId;
        }
    }

    /**
     * Overload without options. Calls from a non-Activity object are ignored.
     */
    public static void on_startIntentSenderForResult(Object activity, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) {
        if (activity instanceof Activity)
            onStartIntentSender((Activity) activity, intent, requestCode);
    }

    /**
     * Overload with an options Bundle; it is handled exactly like the one without.
     */
    public static void on_startIntentSenderForResult(Object activity, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) {
        if (activity instanceof Activity)
            onStartIntentSender((Activity) activity, intent, requestCode);
    }

    private static void onStartIntentSender(Activity activity, IntentSender intent, int requestCode) {
        // Uses the current time as the purchase time, so a cached SKU entry always supplies price
        // and currency. isSubscription is false unless the cached entry's type is "subs".
        if (intent != null && intent.equals(buyIntent)) {
            HookController.onInAppProductImpression(getInAppProduct(System.currentTimeMillis(), buyIntentProductId, false));
        }
    }

    /**
     * Neither requestCode nor resultCode is checked. Any result carrying all three purchase extras
     * with a RESULT_OK code is processed as a non-subscription purchase. Results missing an extra
     * are ignored.
     */
    public static void onActivityResult(Object activity, int requestCode, int resultCode, Intent data) {
        if(activity instanceof Activity) {
            if (data != null && data.hasExtra("RESPONSE_CODE") && data.hasExtra("INAPP_PURCHASE_DATA") && data.hasExtra("INAPP_DATA_SIGNATURE")) {
                ResponseCode response = ResponseCode.valueOf(data.getIntExtra("RESPONSE_CODE", 0));
                RuntimeLog.d("InAppBilling", "onActivityResult " + response);
                if (response == ResponseCode.RESULT_OK) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    if (!checkFakeVerifies())
                        processPurchase(purchaseData, signature, false);
                }
            }
        }
    }

    /**
     * One parsed entry from a DETAILS_LIST response.
     */
    private static class SkuDetails {
        public final String type;
        public final String id;
        public final String title;
        public final String description;
        public final String price;
        /**
         * Price in micro-units, so 990000 means 0.99 in currencyCode.
         */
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
     * Fields parsed from one purchase JSON string by getPurchase.
     */
    private static class Purchase {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public String developerPayload;
        public String purchaseToken;

        public Purchase(String orderId, String packageName, String productId, long purchaseTime, String developerPayload, String purchaseToken) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
        }
    }

    /**
     * Declaration order is significant: a constant's ordinal equals the numeric billing response
     * code it stands for.
     */
    private static enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;

        /**
         * Maps a code by position. For example, 0 gives RESULT_OK and 7 gives
         * RESULT_ITEM_ALREADY_OWNED, while -1 or 9 (outside 0..8) give RESULT_ERROR.
         */
        private static ResponseCode valueOf(int response) {
            ResponseCode[] codes = values();
            if ((response >= 0) && (response < codes.length)) {
                return codes[response];
            }
            return RESULT_ERROR;
        }
    }

    /**
     * Returns null for null input or any JSON error, including a missing required field.
     */
    private static Purchase getPurchase(String data) {
        if (data == null)
            return null;

        try {
            JSONObject object = new JSONObject(data);
            // The value is discarded. The call only makes purchaseState a required field, because
            // its absence throws JSONException.
            object.getInt("purchaseState");
            String productId = object.getString("productId");
            String packageName = object.getString("packageName");
            long purchaseTime = object.getLong("purchaseTime");
            // orderId is optional and becomes an empty string when absent. developerPayload below
            // becomes null when absent.
            String orderId = object.optString("orderId");
            String purchaseToken = object.getString("purchaseToken");
            String developerPayload = object.optString("developerPayload", null);
            return new Purchase(orderId, packageName, productId, purchaseTime, developerPayload, purchaseToken);
        } catch (JSONException e) {
            return null;
        }
    }

    // Price details are only attached to purchases made within the last 24 hours.
    private static InAppProduct getInAppProduct(long purchaseTime, String productId, boolean isSubscription) {
        // Example: for a purchase made exactly 86400000 ms (24 h) ago, the <= test is true, so
        // price 0 and a null currency are reported even when details are cached.
        SkuDetails skuDetails = InAppBilling.skuDetails.get(productId);
        if (skuDetails == null || purchaseTime <= (System.currentTimeMillis() - 86400000)) {
            // Without cached details the caller's isSubscription flag is used. In the other branch
            // the flag comes from the cached type instead.
            return new InAppProduct(new Market("com.android.vending"), productId, isSubscription, 0, null);
        } else {
            return new InAppProduct(new Market("com.android.vending"), productId, "subs".equals(skuDetails.type), skuDetails.priceInMicros, skuDetails.currencyCode);
        }
    }

    private static void addSkuDetails(Bundle bundle) {
        try {
            if (ResponseCode.valueOf(bundle.getInt("RESPONSE_CODE")) == ResponseCode.RESULT_OK) {
                // A missing or non-OK list leaves the cache unchanged.
                ArrayList<String> jsonLines = bundle.getStringArrayList("DETAILS_LIST");
                if (jsonLines != null) {
                    for (String item : jsonLines) {
                        // A JSONException on any item ends the loop. Items parsed before it stay
                        // cached, and later ones are lost.
                        JSONObject object = new JSONObject(item);
                        String type = object.getString("type");
                        String productId = object.getString("productId");
                        String title = object.getString("title");
                        String description = object.getString("description");
                        String price = object.getString("price");
                        long priceAmount = object.getLong("price_amount_micros");
                        String priceCurrency = object.getString("price_currency_code");
                        skuDetails.put(productId, new SkuDetails(type, productId, title, description, price, priceAmount, priceCurrency));
                    }
                }
            }

        } catch (JSONException e) {
        }
    }

    // Returns true when signature verification accepts data it should reject, i.e. verification is faked.
    private static boolean checkFakeVerifies() {
        try {
            // Takes the first signing certificate of the running app. Any failure here lands in
            // the catch below.
            byte[] certificateBase64 = RT.getApplication().getPackageManager().getPackageInfo(RT.getApplication().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            ByteArrayInputStream array = new ByteArrayInputStream(certificateBase64);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(array);
            PublicKey publicKey = certificate.getPublicKey();
            // Builds a SHA1withRSA verifier from the certificate's public key and checks a fixed
            // signature over fixed data.
            final Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            signatureAlgorithm.update("xxx".getBytes());

            return signatureAlgorithm.verify(Base64.decode("xxx", Base64.DEFAULT));
        } catch (Throwable e) {
            // Any error returns false, which treats verification as genuine, so purchases are
            // still reported.
            RuntimeLog.wtf("Verify check error", e);
            return false;
        }
    }

}
