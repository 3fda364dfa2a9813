/*
 * Resolves Android Uris to streams, lengths, MIME types and local File copies. file: Uris are used
 * as direct paths, and others go through the ContentResolver. In createExternalFile, the copy is
 * named after the Uri's last path segment, and every candidate path is checked to stay inside
 * outDir. CRC32 checksums let content that is already present under a candidate name be reused
 * instead of copied. New content is written to a .tmp file and then renamed onto the chosen name,
 * so a content Uri is read once for the checksum and again for the copy.
 */
package com.jalnetra.util;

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

public class UriHelper
{
    /**
     * A non-file Uri that the resolver cannot open yields null, but a missing file: path throws
     * FileNotFoundException from the FileInputStream constructor.
     */
    public static InputStream getInputStream(Context context, Uri uri) throws FileNotFoundException
    {
        if ("file".equals(uri.getScheme()))
        {
            return new FileInputStream(uri.getPath());
        }
        else
        {
            try
            {
                final ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                // The anonymous subclass ties the descriptor's lifetime to the stream, so closing
                // the stream also closes pfd.
                return new FileInputStream(pfd.getFileDescriptor())
                {
                    @Override
                    public void close() throws IOException
                    {
                        super.close();
                        pfd.close();
                    }
                };
            }
            catch (FileNotFoundException ex)
            {
                return null;
            }
        }
    }

    public static long getLength(Context context, Uri uri) throws IOException
    {
        if ("file".equals(uri.getScheme()))
        {
            File file = new File(uri.getPath());
            return file.length();
        }
        // For content Uris the length is found by reading the whole stream and summing the byte
        // counts, so the cost grows with the content size.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
        byte[] data = new byte[1000];
        long length = 0;
        int readBytes;
        while ((readBytes = fis.read(data)) != -1)
        {
            length += readBytes;
        }
        fis.close();
        pfd.close();
        return length;
    }

    public static String getMimeType(Context context, Uri uri)
    {
        // Only the extension in the Uri string decides the type; with no extension or no mapping
        // the result is application/octet-stream, while ".../a.pdf" maps to application/pdf.
        String extension = getFileExtension(context, uri);
        if (extension != null)
        {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null)
            {
                return mimeType;
            }
        }
        return "application/octet-stream";
    }

    public static String getFileExtension(Context context, Uri uri)
    {
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    }

    public static String getFileName(Context context, Uri uri)
    {
        return uri.getLastPathSegment();
    }

    public static File createExternalFile(Context context, Uri uri, File outDir) throws IOException
    {
        if ("file".equals(uri.getScheme()))
        {
            return new File(uri.getPath());
        }
        // The last path segment becomes the local name, and ensureInsideDir rejects a name such as
        // "../x" that would resolve outside outDir.
        String localFileName = getFileName(context, uri);
        long sourceChecksum = 0;
        File destFile = new File(outDir, localFileName);
        ensureInsideDir(outDir, destFile);
        // The checksum is a CRC32 of the content.
        InputStream sourceStream = getInputStream(context, uri);
        // getInputStream reports an unopenable content Uri as null, which is turned back into an
        // exception here.
        if (sourceStream == null)
        {
            throw new FileNotFoundException(uri.toString());
        }
        sourceChecksum = getChecksum(sourceStream);
        // The same name with the same CRC32 means the content is already in place, and the
        // existing file is returned without copying.
        if (destFile.exists())
        {
            long destChecksum = getChecksum(destFile);
            if (sourceChecksum == destChecksum)
            {
                return destFile;
            }
        }
        // The copy goes to name.tmp first, so the destination name is given only to a finished
        // copy by renaming.
        File tmpFile = new File(outDir, localFileName + ".tmp");
        ensureInsideDir(outDir, tmpFile);
        try
        {
            InputStream fis = getInputStream(context, uri);
            // mkdirs creates outDir if it does not exist yet.
            tmpFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(tmpFile);
            byte data[] = new byte[2000];
            int readBytes;
            while ((readBytes = fis.read(data)) != -1)
            {
                fos.write(data, 0, readBytes);
            }
            fos.close();
            fis.close();

            // An existing different file is kept; the copy gets a numbered name, "a.txt" becoming
            // "a - 1.txt", then "a - 2.txt", until a free name or one with the same content is
            // found.
            if (destFile.exists())
            {
                int fileIndex = 1;
                // Find a local file name that is free or already holds the same content
                do
                {
                    // The idx > 0 test keeps a leading dot as part of the name, so ".bashrc"
                    // becomes ".bashrc - 1".
                    int idx = localFileName.lastIndexOf('.');
                    if (idx > 0)
                    {
                        destFile = new File(outDir, localFileName.substring(0, idx) + " - " + fileIndex + localFileName.substring(idx, localFileName.length()));
                    }
                    else
                    {
                        destFile = new File(outDir, localFileName + " - " + fileIndex);
                    }
                    ensureInsideDir(outDir, destFile);
                    fileIndex++;
                }
                while (destFile.exists() && sourceChecksum != getChecksum(destFile));
            }
            // After the loop, destFile exists only if it holds matching content, so deleting it
            // and renaming the identical copy onto it keeps the content the same.
            destFile.delete();
            tmpFile.renameTo(destFile);
            return destFile;
        }
        finally
        {
            // Runs after a successful rename too, when no tmpFile is left, and removes a partial
            // copy if copying threw.
            tmpFile.delete();
        }
    }

    /**
     * Comparing canonical paths resolves ".." segments and symlinks; the trailing separator stops
     * a sibling such as /data/out2 from matching the base /data/out.
     */
    private static void ensureInsideDir(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix))
        {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    private static long getChecksum(File file) throws IOException
    {
        return getChecksum(new FileInputStream(file));
    }

    /**
     * Reads the stream to its end and closes it, so the caller cannot reuse the stream afterwards.
     */
    private static long getChecksum(InputStream fis) throws IOException
    {
        byte data[] = new byte[2000];
        CRC32 checksum = new CRC32();
        int readBytes = 0;
        while ((readBytes = fis.read(data)) != -1)
        {
            checksum.update(data, 0, readBytes);
        }
        fis.close();
        return checksum.getValue();
    }
}
