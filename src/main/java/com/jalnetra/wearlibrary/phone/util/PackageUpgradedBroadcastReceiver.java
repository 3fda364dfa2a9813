/*
 * Runs the registered ContextRunnable whenever this receiver gets a broadcast, deferring it
 * through UserPresentBroadcastReceiver until the user is present.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.util.ContextRunnable;
import com.jalnetra.util.UserPresentBroadcastReceiver;

public class PackageUpgradedBroadcastReceiver extends BroadcastReceiver {
  /**
   * Holds a single action: each setPackageUpgradedRunnable call replaces the previous one, and a
   * broadcast handled before any call in the process does nothing.
   */
  static private ContextRunnable packageUpgradedContextRunnable;

  static public void setPackageUpgradedRunnable(ContextRunnable packageUpgradedContextRunnable) {
    PackageUpgradedBroadcastReceiver.packageUpgradedContextRunnable = packageUpgradedContextRunnable;
  }

  @Override
  public void onReceive(final Context context, Intent intent) {
    if (packageUpgradedContextRunnable != null) {
      UserPresentBroadcastReceiver.runWhenUserIsPresent(context, packageUpgradedContextRunnable);
    }
  }

}
