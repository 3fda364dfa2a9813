/*
 * Registers four native player libraries with AssetLoader under one version and remembers the file
 * paths it returns. load then calls System.load on each path, but only once AssetLoader reports
 * the assets as loaded, so register must run first.
 */
package com.jalnetra.wearbrowser;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.AssetLoader;

import java.util.ArrayList;
import java.util.List;

public class NativeMediaPlayerLibraries {
  private static final String LIBRARY_VERSION = "2.0";
  private static final String[] LIBRARY_NAMES = {"ijkffmpeg", "ijkutil", "ijksdl", "ijkplayer"};
  private static List<String> libFilePaths = new ArrayList<>();

  public static void register(Context context) {
    for (String lib : LIBRARY_NAMES) {
      libFilePaths.add(AssetLoader.registerLibraryAsset(context, lib, LIBRARY_VERSION));
    }
  }

  public static boolean load(final Context context) {
    boolean result = AssetLoader.isLoaded(context);
    if (result) {
      for (String lib : libFilePaths) {
        try {
          // A failure on one library is swallowed so the others are still tried. The returned
          // value reflects only AssetLoader's state.
          System.load(lib);
        } catch (Throwable e) {
          // ignore
        }
      }
    }
    return result;
  }
}
