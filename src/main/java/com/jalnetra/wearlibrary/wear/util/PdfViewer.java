/*
 * Renders PDF pages with Android's PdfRenderer, available from API 21, and returns them as bitmaps
 * or PNG bytes. Every render opens the file, renders one page scaled to fit the requested box and
 * closes the renderer again. getFullPageBitmap keeps one full-size render per instance and reuses
 * it while the file, page and size stay the same. getPageZoomContent relies on that reuse to crop
 * successive regions of one page through BitmapHelper.getBitmapRegion without rendering it again.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

@TargetApi(21)
public class PdfViewer {
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Opens and closes a renderer just to read the page count.
     */
    public int getPageCount(File file) throws IOException {
        ParcelFileDescriptor descr = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer rend = new PdfRenderer(descr);
        int result = rend.getPageCount();
        rend.close();
        return result;
    }

    public byte[] getPageContent(File file, int page, int width, int height) throws IOException {
        Bitmap bitmap = renderPage(file, page, width, height);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bout);
        return bout.toByteArray();
    }

    /**
     * Key of the cached render (file, page and full size), with the rendered result in
     * lastZoomBitmap; lastZoomFile starts null, so the first call always renders.
     */
    private int lastZoomPage;
    private int lastZoomWidth;
    private int lastZoomHeight;
    private File lastZoomFile;
    private Bitmap lastZoomBitmap;
    /**
     * fullImgWidth and fullImgHeight select the cached full-page render; width, height and docRect
     * are passed unchanged to BitmapHelper.getBitmapRegion.
     */
    public byte[] getPageZoomContent(File file, int page, int width, int height, int fullImgWidth, int fullImgHeight, RectF docRect) throws IOException {
        Bitmap zoomBitmap = getFullPageBitmap(file, page, fullImgWidth, fullImgHeight);
        Bitmap bitmap = BitmapHelper.getBitmapRegion(zoomBitmap, width, height, docRect);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bout);
        return bout.toByteArray();
    }

    public Bitmap getFullPageBitmap(File file, int page, int fullImgWidth, int fullImgHeight) throws IOException {
        if (!file.equals(lastZoomFile) || lastZoomPage != page || lastZoomWidth != fullImgWidth || lastZoomHeight != fullImgHeight) {
            lastZoomFile = file;
            lastZoomPage = page;
            lastZoomWidth = fullImgWidth;
            lastZoomHeight = fullImgHeight;
            lastZoomBitmap = renderPage(file, page, fullImgWidth, fullImgHeight);
        }
        return lastZoomBitmap;
    }

    public Bitmap getPageBitmap(File file, int page, int width, int height) throws IOException {
        return renderPage(file, page, width, height);
    }

    /**
     * page is the zero-based index passed to PdfRenderer.openPage.
     */
    private Bitmap renderPage(File file, int page, int width, int height) throws IOException {
        long time = System.currentTimeMillis();
        ParcelFileDescriptor descr = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer rend = new PdfRenderer(descr);
        PdfRenderer.Page pdfPage = rend.openPage(page);
        // Size the bitmap to fit within the requested dimensions while keeping the page's aspect ratio.
        float docRatio = pdfPage.getHeight() / (float) pdfPage.getWidth();
        float imageRatio = height / (float) width;
        final Bitmap bitmap;
        // Example: a 612x792 page (ratio 1.294) in a 300x300 box is taller than the box, so the
        // height is fixed and the bitmap is 231x300; a 792x612 page (ratio 0.773) is fixed by
        // width instead and becomes 300x231.
        if (docRatio > imageRatio) {
            bitmap = Bitmap.createBitmap((int) (height / docRatio), height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(width, (int) (width * docRatio), Bitmap.Config.ARGB_8888);
        }
        // The page is drawn over opaque white, so areas of the page without content show as paper
        // white; null clip and transform scale the whole page to the bitmap.
        bitmap.eraseColor(0xFFFFFFFF);
        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // The page must be closed before its renderer.
        pdfPage.close();
        rend.close();
        Log.d("Documents", "Rendered " + page + " " + (System.currentTimeMillis() - time));
        return bitmap;
    }
}
