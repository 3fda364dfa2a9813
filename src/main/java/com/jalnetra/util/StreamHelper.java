package com.jalnetra.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying, comparing and reading.
 */
public class StreamHelper {

    // Copies the input to the output, then closes both.
    public static void transfer(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed in finally, also when the copy fails.
            in.close();
            out.close();
        }
    }

    // True when both streams hold the same bytes; closes both.
    public static boolean equals(InputStream a, InputStream b) throws IOException {
        // Buffered so the single-byte reads below do not reach the underlying stream each time.
        a = new BufferedInputStream(a);
        b = new BufferedInputStream(b);
        try {
            int ca;
            do {
                ca = a.read();
                // Streams of different lengths differ where one returns -1 first. Reaching -1 on
                // both at once means they are equal.
                if (ca != b.read()) {
                    return false;
                }
            } while (ca != -1);
            return true;
        } finally {
            a.close();
            b.close();
        }
    }

    // Reads the stream to its end as UTF-8 text.
    public static String readFully(InputStream in) throws IOException {
        // The stream is left open; the caller closes it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
