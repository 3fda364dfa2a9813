package com.jalnetra.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The app's FileProvider (manifest authority "<package>.fileprovider", paths in
 * res/xml/share_file_paths.xml) giving content URIs for shared files.
 */
public class ShareFileProvider extends FileProvider {

    public static Uri getUriForFile(Context context, File file) {
        // This authority must equal the manifest's provider entry. Files outside the configured
        // paths get no URI.
        return getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
