/*
 * Opens a file or content URI as a stream, derives a MIME type and name from it, and copies
 * content URIs into a directory. The copy is matched against files already there by CRC32
 * checksum, so the same content is reused and different content gets a numbered name instead of
 * overwriting.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class UriHelper {

	public static InputStream getInputStream(Context context, Uri uri) throws FileNotFoundException {
		InputStream in;
		if ("file".equals(uri.getScheme())) {
			in = new FileInputStream(uri.getPath());
		} else {
			// The descriptor is closed together with the stream through the overridden close.
			final ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
		    in = new FileInputStream(pfd.getFileDescriptor()) {
				@Override
				public void close() throws IOException {
					super.close();
			        pfd.close();
				}
		    };
		}
	    return in;
	}

	public static String getMimeType(Context context, Uri uri) {
		String type = null;
		String extension = getFileExtension(context, uri);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}

	public static String getFileExtension(Context context, Uri uri) {
		String extension;
		// Taken from the URI text only, not from the content provider, so a URI whose text has no
		// extension yields no MIME type.
		extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		return extension;
	}

	public static String getFileName(Context context, Uri uri) {
		return uri.getLastPathSegment();
	}

	public static File createExternalFile(Context context, Uri uri, File directory) throws IOException {
		File finalFile;
		// A file URI is returned as its own path without copying.
		if ("file".equals(uri.getScheme())) {
			finalFile = new File(uri.getPath());
		} else {
			String name = getFileName(context, uri);
			finalFile = new File(directory, name);
			checkInsideDirectory(directory, finalFile);
			// The URI content is read twice, once for this checksum and once for the copy.
			long originalChecksum = getChecksum(getInputStream(context, uri));
			if (!finalFile.exists() || originalChecksum != getChecksum(finalFile)) {
				File tmpFile = new File(directory, name + ".tmp");
				try {
					InputStream in = getInputStream(context, uri);
					tmpFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(tmpFile);
					byte[] buf = new byte[2000];
					for (int c = in.read(buf); c != -1; c = in.read(buf)) {
						out.write(buf, 0, c);
					}
					out.close();
					in.close();
					if (finalFile.exists()) {
						// Tries "photo - 1.jpg", "photo - 2.jpg" and so on until a name is free or
						// holds the same checksum; a name with no dot or only a leading dot gets
						// the number at the end.
						int index = 1;
						do {
							int pos = name.lastIndexOf('.');
							if (pos > 0) {
								String ext = name.substring(pos, name.length());
								finalFile = new File(directory, name.substring(0, pos) + " - " + index + ext);
							} else {
								finalFile = new File(directory, name + " - " + index);
							}
							index++;
						} while (finalFile.exists() && originalChecksum != getChecksum(finalFile));
					}
					// Reaching here with an existing file means its content matches, so it is
					// replaced by the identical copy.
					if (finalFile.exists()) finalFile.delete();
					tmpFile.renameTo(finalFile);
				} finally {
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}
		return finalFile;
	}

	private static void checkInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		// The trailing separator stops a sibling such as dir2 from passing as inside dir.
		if (!base.endsWith(File.separator)) base += File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("File name outside of directory: " + file.getPath());
		}
	}

	private static long getChecksum(File file) throws IOException {
		return getChecksum(new FileInputStream(file));
	}

	private static long getChecksum(InputStream in) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buf = new byte[2000];
		for (int c = in.read(buf); c != -1; c = in.read(buf)) {
			crc.update(buf, 0, c);
		}
		in.close();
		return crc.getValue();
	}
	
	
}
