package com.jalnetra.util;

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

/**
 * Methods for viewing a pdf document
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfViewer {

    /**
     * Holds a single full-page render, keyed by file, page and size, that successive zoom crops of
     * the same page reuse.
     */
    private File lastZoomFile;
    private int lastZoomPage;
    private int lastZoomWidth;
    private int lastZoomHeight;
    private Bitmap lastZoomBitmap;

    /**
     * PdfRenderer needs API 21, so callers should check this before using the other methods.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns the number of pages in the pdf document.
     *
     * @param pdf file
     * @return number of pages
     * @throws IOException if page count cannot be determined
     */
    public int getPageCount(File pdf) throws IOException {
        ParcelFileDescriptor fileDescriptor =
                ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
        int pageCount = pdfRenderer.getPageCount();
        // The renderer owns the file descriptor and closes it along with itself.
        pdfRenderer.close();
        return pageCount;
    }

    /**
     * Returns the bytes for the scaled, rendered page.
     *
     * @param pdf file object
     * @param pageIndex index of page to render (0 based)
     * @param toWidth width available to render
     * @param toHeight height available to render
     * @return bytes of the page (usually a .png)
     * @throws IOException if page cannot be rendered
     */
    public byte[] getPageContent(File pdf, int pageIndex, int toWidth, int toHeight) throws IOException {
        Bitmap bitmap = renderPage(pdf, pageIndex, toWidth, toHeight);
        // get output buffer
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns the bytes for the rendered page (zoomed in with cropping). All of last rendered page is kept in memory.
     *
     * @param pdf file object (same file needs to be used)
     * @param pageIndex index of page to render (0 based, same page needs to be used)
     * @param maxCropWidth width of the cropped window for zoom
     * @param maxCropHeight height of the cropped window for zoom
     * @param maxTotalWidth total width when zooming (all will be kept in memory)
     * @param maxTotalHeight total height when zooming
     * @param relativePos position to zoom on
     * @return (same sized) bytes of the zoomed page (usually a .png)
     * @throws IOException if page cannot be rendered
     */
    public byte[] getPageZoomContent(File pdf,
                                     int pageIndex,
                                     int maxCropWidth,
                                     int maxCropHeight,
                                     int maxTotalWidth,
                                     int maxTotalHeight,
                                     RectF relativePos)
            throws IOException {
        // The whole page is rendered once at the maxTotal size and cached. Each call then crops a
        // maxCrop-sized window from it, so panning over one page does not render it again.
        Bitmap bitmap = getFullPageBitmap(pdf, pageIndex, maxTotalWidth, maxTotalHeight);
        bitmap = BitmapHelper.getBitmapRegion(bitmap, maxCropWidth, maxCropHeight, relativePos);
        // get output buffer
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Rasters a page with maxWidth, maxHeight, stores it in memory and returns a bitmap stored in memory.
     * The last created full page bitmap is stored in memory.
     *
     * @param pdf file object
     * @param pageIndex index of page to render (0 based)
     * @param maxWidth width available to render
     * @param maxHeight height available to render
     * @return bitmap (kept until another page or file is loaded)
     * @throws IOException if page cannot be rendered
     */
    public Bitmap getFullPageBitmap(File pdf, int pageIndex, int maxWidth, int maxHeight) throws IOException {
        // A cache hit needs the same path, page and size. A change to the file's content alone
        // does not trigger a new render. lastZoomFile starts as null, so the first call always
        // renders.
        if (!pdf.equals(lastZoomFile) || lastZoomPage != pageIndex || lastZoomWidth != maxWidth || lastZoomHeight != maxHeight) {
            lastZoomFile = pdf;
            lastZoomPage = pageIndex;
            lastZoomWidth = maxWidth;
            lastZoomHeight = maxHeight;
            // The previous bitmap is dropped, not recycled, so a caller still holding it keeps a
            // usable bitmap.
            lastZoomBitmap = renderPage(pdf, pageIndex, maxWidth, maxHeight);
        }
        return lastZoomBitmap;
    }

    /**
     * Returns a rasterized single page.
     *
     * @param pdf file object
     * @param pageIndex index of page to render (0 based)
     * @param maxWidth width available to render
     * @param maxHeight height available to render
     * @return bitmap (non null)
     * @throws IOException if page cannot be rendered
     */
    public Bitmap getPageBitmap(File pdf, int pageIndex, int maxWidth, int maxHeight) throws IOException {
        // Nothing is cached here: each call opens the file and renders again.
        return renderPage(pdf, pageIndex, maxWidth, maxHeight);
    }

    private Bitmap renderPage(File pdf, int pageIndex, int toWidth, int toHeight) throws IOException {
        long start = System.currentTimeMillis();
        // renderer
        ParcelFileDescriptor fileDescriptor =
                ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
        PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
        // page dim
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();
        // scaled dim
        float pageAspect = (float) pageHeight / pageWidth;
        float pageScreenAspect = (float) toHeight / toWidth;
        Bitmap bitmap;
        // Fits the page inside the box by comparing height/width ratios: a relatively taller page
        // fills toHeight, any other fills toWidth. Example: a 595x842 page (1.415) into 1080x1920
        // (1.778) becomes 1080x1528.
        if (pageAspect > pageScreenAspect) {
            // will be scaled to maxHeight
            int scaledWidth = (int) (toHeight / pageAspect);
            bitmap = Bitmap.createBitmap(scaledWidth, toHeight, Bitmap.Config.ARGB_8888);
        } else {
            // will be scaled to maxWidth
            int scaledHeight = (int) (toWidth * pageAspect);
            bitmap = Bitmap.createBitmap(toWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }
        // in case of alpha
        bitmap.eraseColor(0xffffffff);
        // A null clip and transform scale the page to the full bitmap.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // The page is closed before the renderer, because the renderer cannot be closed while a
        // page is open and only one page may be open at a time.
        page.close();
        pdfRenderer.close();
        Log.d("Documents", "Rendered " + pageIndex + " " + (System.currentTimeMillis() - start));
        return bitmap;
    }
}
