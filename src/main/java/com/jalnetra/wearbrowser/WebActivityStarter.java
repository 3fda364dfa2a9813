/*
 * Builds an explicit intent for WibBrowserActivity that carries the address as its data URI. The
 * NEW_TASK flag lets openUrl start it from a context that is not an activity.
 */
package com.jalnetra.wearbrowser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebActivityStarter {
  public static void openUrl(final Context context, final String address) {
    context.startActivity(getStartIntent(context, address));
  }

  public static Intent getStartIntent(Context context, String address) {
    Intent intent = new Intent(context, WibBrowserActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setData(Uri.parse(address));
    return intent;
  }
}
