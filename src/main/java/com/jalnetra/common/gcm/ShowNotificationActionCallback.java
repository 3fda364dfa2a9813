/*
 * Declares a callback interface that receives ShowNotificationActionData.
 */
package com.jalnetra.common.gcm;

public interface ShowNotificationActionCallback {
	public void dataReceived(ShowNotificationActionData data);
}
