package com.jalnetra.wearbrowser;

import com.jalnetra.util.ApplicationHelper;
import com.jalnetra.util.NotificationChannels;
import com.jalnetra.wear.browser.BrowserBasedApplication;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.marketing.WearInAppShop;
import com.jalnetra.wearlibrary.wear.util.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.wear.util.RateNotification;

public class WearBrowserApplication extends BrowserBasedApplication {
  private static final int HTTP_PROXY_PORT = 31415;

  @Override
  public void onCreate() {
    // do not initialize app if we are inside a sub process fired by per api iab
    if (ApplicationHelper.isRunningOnIabContentResolverSubProcess(this)) {
      return;
    }

    super.onCreate();

    // do not initialize app if we are inside a sub process fired by this application
    if (!ApplicationHelper.isRunningOnSubProcess(this)) {

      NotificationChannels.init(this);
      GoogleAnalyticsService.init(this, "UA-00000000-0");
      // register the protocol
      Connection.add(this, AppProtocol.class);
      NativeMediaPlayerLibraries.register(this);
      // Libraries must be registered before background asset loading starts.
      AssetLoader.startLoadingInBackground(this);
      // FavoritesApi.getInstance stays null until this line has run.
      FavoritesApi.init(this);

      RateNotification.init(this, 48953,
          R.drawable.ic_launcher,
          R.string.app_name);
      WearInAppShop.init(this,
          R.drawable.ic_launcher,
          R.string.app_name);
    }
  }

  @Override
  public int getHttpProxyPort() {
    return HTTP_PROXY_PORT;
  }
}
