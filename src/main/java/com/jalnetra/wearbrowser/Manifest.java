/*
 * Holds the name of this app's custom iab permission as a constant.
 */
package com.jalnetra.wearbrowser;

public final class Manifest {
  public static final class permission {
      public static final String iab = "com.jalnetra.wearbrowser.permission.iab";
  }
}
