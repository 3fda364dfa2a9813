/*
 * Renders a plain text file as pages of up to 50 lines, drawing each page's text in black on a
 * white bitmap. getPageCount derives the page total from a newline count. Every bitmap or PNG path
 * goes through renderPage, which rereads the file from its start for the requested page.
 * getFullPageBitmap keeps the last rendered page in instance fields, so repeated zoom requests for
 * the same file, page and size reuse one bitmap. getPageZoomContent crops that bitmap through
 * BitmapHelper before encoding it.
 */
package com.jalnetra.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

@TargetApi(21)
public class TxtViewer
{
    private File                                                     lastZoomFile;
    private int                                                      lastZoomPage;
    private int                                                      lastZoomWidth;
    private int                                                      lastZoomHeight;
    private Bitmap                                                   lastZoomBitmap;
    /**
     * Page size in lines: page n covers zero-based lines n*50 through n*50+49.
     */
    private int                                                      linesPerPage = 50;

    public static boolean isSupported()
    {
        return Build.VERSION.SDK_INT >= 21;
    }

    public int getPageCount(File file) throws IOException
    {
        // The cast to double keeps the fraction, so 120 newlines give ceil(2.4) = 3 pages rather
        // than 2; an empty file gives 0 pages.
        return (int) Math.ceil(getLineCount(file) / (double) linesPerPage);
    }

    /**
     * Counts '\n' bytes in 8 KB chunks, so a line adds to the total only when a newline byte ends
     * it.
     */
    private int getLineCount(File file) throws IOException
    {
        FileInputStream fis = new FileInputStream(file);
        byte[] data = new byte[8192];
        int readBytes;
        int lineCount = 0;
        while ((readBytes = fis.read(data)) != -1)
        {
            for (int i = 0; i < readBytes; i++)
            {
                if (data[i] == '\n')
                {
                    lineCount++;
                }
            }
        }
        fis.close();
        return lineCount;
    }

    public byte[] getPageContent(File file, int page, int width, int height) throws IOException
    {
        Bitmap bitmap = renderPage(file, page, width, height);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    public byte[] getPageZoomContent(File file, int page, int originalWidth, int originalHeight, final int width, final int height, RectF zoomLocation) throws IOException
    {
        // The full page comes from the cache or a fresh render at width by height; the original
        // size and zoomLocation then tell BitmapHelper which region to cut.
        Bitmap pdfBitmap = getFullPageBitmap(file, page, width, height);
        Bitmap pageBitmap = BitmapHelper.getBitmapRegion(pdfBitmap, originalWidth, originalHeight, zoomLocation);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    public Bitmap getFullPageBitmap(File file, int page, int width, int height) throws IOException
    {
        // Caches one rendered page per file, page and size.
        if (!file.equals(lastZoomFile) || lastZoomPage != page || lastZoomWidth != width || lastZoomHeight != height)
        {
            lastZoomFile = file;
            lastZoomPage = page;
            lastZoomWidth = width;
            lastZoomHeight = height;
            // Only this call refreshes the cached bitmap; getPageBitmap and getPageContent render
            // afresh and leave the cache as it is.
            lastZoomBitmap = renderPage(file, page, width, height);
        }
        // A cache hit returns the same Bitmap object, so anything a caller draws on it or does to
        // it carries over to later hits.
        return lastZoomBitmap;
    }

    public Bitmap getPageBitmap(File file, int page, int width, int height) throws IOException
    {
        return renderPage(file, page, width, height);
    }

    private Bitmap renderPage(File file, int page, int width, int height) throws IOException
    {
        long start = System.currentTimeMillis();
        TextPaint gPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        gPaint.setColor(Color.WHITE);
        gPaint.setStyle(Paint.Style.FILL);

        BufferedReader reader = new BufferedReader(new FileReader(file));
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // drawPaint fills the whole canvas with the current colour, so the white fill must happen
        // before the paint is switched to black for the text.
        c.drawPaint(gPaint);
        gPaint.setColor(Color.BLACK);
        // Text size scales with the bitmap width: a 1200 px wide page gets 20 px text.
        int textSize = width / 60;
        gPaint.setTextSize(textSize);

        String line;
        String text = "";
        int startLine = page * linesPerPage;
        int endLine = (page + 1) * linesPerPage;
        int lineNum = 0;
        try
        {
            while ((line = reader.readLine()) != null && lineNum < endLine)
            {
                if (lineNum >= startLine)
                {
                    text += line + "\n";
                }
                lineNum++;
            }
        }
        catch (IOException ex)
        {
            // A read error is only logged, and the page is still drawn with the lines collected
            // before it.
            ex.printStackTrace();
        }
        finally
        {
            reader.close();
        }

        // Leaves a margin of four text sizes on each side: at width 1200 and text size 20, the
        // layout is 1200 - 160 = 1040 px wide.
        int textWidth = c.getWidth() - textSize * 8;
        StaticLayout layout = new StaticLayout(text, gPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        int textHeight = layout.getHeight();
        // Centres the text block on both axes; if the text is taller than the bitmap, y is
        // negative and the top and bottom lines fall outside the canvas.
        float x = (b.getWidth() - textWidth) / 2;
        float y = (b.getHeight() - textHeight) / 2;

        c.save();
        c.translate(x, y);
        layout.draw(c);
        c.restore();
        Log.d("Documents", "Rendered " + page + " " + (System.currentTimeMillis() - start));
        return b;
    }
}
