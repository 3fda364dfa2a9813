/*
 * A complication provider service that names its complication with
 * FavoritesApi.WEBSITE_COMPLICATION.
 */
package com.jalnetra.wearbrowser;

import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;

public class WebsiteComplication extends ComplicationProviderServiceBase {
  @Override
  protected String getComplication() {
    return FavoritesApi.WEBSITE_COMPLICATION;
  }
}
