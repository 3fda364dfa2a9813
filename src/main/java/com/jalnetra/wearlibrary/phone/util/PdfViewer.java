/*
 * Renders pages of a PDF file into bitmaps sized to fit a width and height, and PNG-encodes whole
 * pages or cropped regions of them. Each render opens the file, renders one page and closes it
 * again. Zoomed views share a one-entry cache of the last full-page render, keyed by file, page
 * and size, so repeated crops of the same page skip rendering.
 */
package com.jalnetra.wearlibrary.phone.util;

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

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfViewer {

	/**
	 * PdfRenderer is only available from Lollipop on, which the class annotation also targets.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public int getPageCount(File file) throws IOException {
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		PdfRenderer pdf = new PdfRenderer(fd);
		int count = pdf.getPageCount();
		pdf.close();
		return count;
	}

	public byte[] getPageContent(File file, int index, int contentWidthDP, int contentHeightDP) throws IOException {
		Bitmap bitmap = renderPage(file, index, contentWidthDP, contentHeightDP);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Cache for getFullPageBitmap; lastZoomFile starts null, so the first call always renders.
	 */
	private Bitmap lastZoomBitmap;
	private File lastZoomFile;
	private int lastZoomPage;
	private int lastZoomWidth;
	private int lastZoomHeight;
	

	/**
	 * Renders or reuses the page at the total size and hands it, with docRect and the content
	 * size, to BitmapHelper to get the region that is encoded.
	 */
	public byte[] getPageZoomContent(File file, int index, int contentWidthDP, int contentHeightDP, int totalWidthDP, int totalHeightDP, RectF docRect) throws IOException {
		Bitmap bitmap = getFullPageBitmap(file, index, totalWidthDP, totalHeightDP);
		bitmap = BitmapHelper.getBitmapRegion(bitmap, contentWidthDP, contentHeightDP, docRect);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public Bitmap getFullPageBitmap(File file, int index, int contentWidthDP, int contentHeightDP) throws IOException {
		if (!file.equals(lastZoomFile) || lastZoomPage != index || lastZoomWidth != contentWidthDP || lastZoomHeight != contentHeightDP) {
			lastZoomFile = file;
			lastZoomPage = index;
			lastZoomWidth = contentWidthDP;
			lastZoomHeight = contentHeightDP;
			lastZoomBitmap = renderPage(file, index, contentWidthDP, contentHeightDP);
		}
		return lastZoomBitmap;
	}

	public Bitmap getPageBitmap(File file, int index, int contentWidthDP, int contentHeightDP) throws IOException {
		return renderPage(file, index, contentWidthDP, contentHeightDP);
	}
	
	
	/**
	 * Keeps the page's aspect ratio: the bitmap takes the full target height when the page is
	 * relatively taller than the target, otherwise the full width.
	 */
	private Bitmap renderPage(File file, int index, int contentWidthDP, int contentHeightDP) throws IOException {
    	long start = System.currentTimeMillis();
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		PdfRenderer pdf = new PdfRenderer(fd);
		PdfRenderer.Page page = pdf.openPage(index);
		int h = page.getHeight();
		int w = page.getWidth();

		float pdfRatio = ((float)h)/w;
		float destRatio = ((float)contentHeightDP)/contentWidthDP;
		Bitmap bitmap;
		if (pdfRatio > destRatio) {
			// E.g. a 612x792 page into 300x300: 792/612 is about 1.29, above 1, so the bitmap is
			// 231x300.
			bitmap = Bitmap.createBitmap((int)(contentHeightDP/pdfRatio), contentHeightDP, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(contentWidthDP, (int)(contentWidthDP*pdfRatio), Bitmap.Config.ARGB_8888);
		}
		// Fills white so areas the page leaves unpainted come out white rather than transparent.
		bitmap.eraseColor(0xFFFFFFFF);
		
		page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		page.close();
		pdf.close();
        Log.d("Documents", "Rendered " + index + " " + (System.currentTimeMillis() - start));
        
        return bitmap;
	}
	
}
