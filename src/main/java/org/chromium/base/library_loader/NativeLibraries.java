package org.chromium.base.library_loader;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.AssetLoader;

/**
 * Registers Chromium's native library and reports whether it is loaded.
 */
public class NativeLibraries {
  private static final String LIBRARY_VERSION = "1.0";
  /**
   * The content shell's native library, shipped as an asset and installed by AssetLoader.
   */
  private static final String LIBRARY_NAME = "content_shell_content_view";

  public static void register(Context context) {
    // This only registers the asset. Whether the library is loaded is answered by areAvailable.
    AssetLoader.registerLibraryAsset(context, LIBRARY_NAME, LIBRARY_VERSION);
  }

  public static boolean areAvailable(Context context) {
    return AssetLoader.isLoaded(context);
  }
}
