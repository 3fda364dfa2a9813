package com.jalnetra.wearlibrary.phone.googleservices;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks in-app billing purchase data against its signature before any field is used.
 */
public class Security {

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	private static final boolean DEBUG = true;

	public static class VerifiedPurchase {

		public PurchaseState purchaseState;
		public String productId;
		public String orderId;
		public String packageName;
		public String developerPayload;
		public long purchaseTime;
		public String purchaseToken;

		public VerifiedPurchase(String orderId, String packageName, String productId, long purchaseTime, PurchaseState purchaseState, String developerPayload, String purchaseToken) {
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
	 * Declaration order is the ordinal read from the purchase JSON; reordering changes how stored
	 * values are read.
	 */
	public enum PurchaseState {
		PURCHASED, // index 0
		CANCELED, // index 1
		REFUNDED; // index 2

		// Converts from an ordinal value to the PurchaseState
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				// An index outside the range is read as CANCELED, not as an error.
				return CANCELED;
			}
			return values[index];
		}
	}

	public static final String SYM_KEY = "WIBkeys";

	/**
	 * Verifies that the data was signed with the given signature, and returns the verified purchase. The data is in JSON format and signed with a private key.
	 *
	 * @param signedData
	 *            the signed JSON string (signed, not encrypted)
	 * @param signature
	 *            the signature for the data, signed with the private key
	 * @param configParameter
	 *            the RC4-encrypted Base64-encoded public key
	 */
	public static VerifiedPurchase verifyPurchase(String signedData, String signature, byte[] configParameter) {
		if (TextUtils.isEmpty(signedData)) {
			getGooglePlayInAppBillingService().log("Empty data.");
			
			return null;
		}

		if (TextUtils.isEmpty(signature)) {
			getGooglePlayInAppBillingService().log("Empty signature.");
			

			return null;
		}

		// The public key is stored RC4-encrypted with SYM_KEY and Base64-encoded, so it is
		// decrypted before it is parsed.
		RC4 rc = new RC4(SYM_KEY.getBytes());
		String s = new String(rc.decrypt(configParameter));
		
		// A key that fails to parse throws IllegalArgumentException from here instead of returning
		// null.
		PublicKey key = generatePublicKey(s);
		// The JSON is parsed only after the signature over its exact bytes has been checked.
		boolean verified = verify(key, signedData, signature);

		if (!verified) {
			getGooglePlayInAppBillingService().log("Signature does not match data.");
			return null;
		}

		int i = 0;
		VerifiedPurchase data = null;

		try {
			JSONObject jObject = new JSONObject(signedData);

			/*
			 * jObject.opt accepts a default parameter for cases when that item is not included in the JSON object. It is used by jObject purely for convenience.
			 */
			i = jObject.getInt("purchaseState");		
			PurchaseState purchaseState = PurchaseState.valueOf(i);
			String productId = jObject.getString("productId");
			String packageName = jObject.getString("packageName");
			long purchaseTime = jObject.getLong("purchaseTime");
			// orderId is optional and becomes the empty string when absent; developerPayload
			// becomes null when absent.
			String orderId = jObject.optString("orderId");		
			String purchaseToken = jObject.getString("purchaseToken");
			String developerPayload = jObject.optString("developerPayload", null);
			data = new VerifiedPurchase(orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken);
		} catch (JSONException e) {
			getGooglePlayInAppBillingService().log("JSON parse of datas failed: " + e.getMessage());
			GoogleServicesLog.e("JSON exception: ", e);
		}

		return data;
	}

	private static GooglePlayInAppBillingService getGooglePlayInAppBillingService() {
		return GooglePlayInAppBillingService.getInstance();
	}

	/**
	 * Generates a PublicKey instance from a string containing the Base64-encoded public key.
	 *
	 * @param encodedPublicKey
	 *            Base64-encoded public key
	 * @throws IllegalArgumentException
	 *             if encodedPublicKey is invalid
	 */
	private static PublicKey generatePublicKey(String encodedPublicKey) {
		
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

		} catch (NoSuchAlgorithmException e) {
			getGooglePlayInAppBillingService().log("NSA ex: " + e.getMessage());
			// A missing RSA provider is rethrown as unchecked, so callers do not need to catch it.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			getGooglePlayInAppBillingService().log("Invalid key spec ex: " + e.getMessage());
			GoogleServicesLog.e("Invalid key specification.");
			throw new IllegalArgumentException(e);

		}
	}

	/**
	 * Verifies that the signature from the server matches the computed signature on the data. Returns true if the data is correctly signed.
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
		
		// Stays false on any exception, so every error means not verified.
		boolean flag = false;
		try {

			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// Uses the platform default charset, which must match the bytes that were signed.
			sig.update(signedData.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				flag = true;
			}

		} catch (NoSuchAlgorithmException e) {
			getGooglePlayInAppBillingService().log("NSA ex: " + e.getMessage());

			if (DEBUG) {
				GoogleServicesLog.e("NoSuchAlgorithmException.");
			}
		} catch (InvalidKeyException e) {
			getGooglePlayInAppBillingService().log("Invalid key ex: " + e.getMessage());
			if (DEBUG) {
				GoogleServicesLog.e("Invalid key specification.");
			}
		} catch (SignatureException e) {
			getGooglePlayInAppBillingService().log("Invalid signature ex: " + e.getMessage());
			if (DEBUG) {
				GoogleServicesLog.e("Signature exception.");
			}
		}

		return flag;
	}

}
