// Stand-in for the system print service and the PDF writer under it (not the real ones).
// Robolectric has no print spooler, so PrintManager.print keeps the adapter the app hands over, for
// a test to drive as the spooler would. PdfDocument's core is native and Robolectric has none, so
// the pages the app finishes are kept as the document lists them and written as a minimal PDF of
// that many pages of their sizes; what was drawn on them is not kept.
package ru.dorvinix.stub.android;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class PrintStandIn {
    public static PrintDocumentAdapter adapter;
    public static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes requested) {
        adapter = document;
        attributes = requested;
        return null;
    }

    @Implements(PdfDocument.class)
    public static class Document {
        @RealObject private PdfDocument real;

        @Implementation protected long nativeCreateDocument() { return 1; }

        /** A page draws on a plain canvas of its own, which the page's canvas alone frees. */
        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
        }

        @Implementation protected void nativeFinishPage(long document) {}

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            List<PdfDocument.PageInfo> pages = real.getPages();
            StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[");
            for (int i = 0; i < pages.size(); i++) text.append(i + 3).append(" 0 R ");
            text.append("]/Count ").append(pages.size()).append(">>endobj\n");
            for (int i = 0; i < pages.size(); i++) text.append(i + 3).append(" 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 ")
                .append(pages.get(i).getPageWidth()).append(' ').append(pages.get(i).getPageHeight()).append("]>>endobj\n");
            out.write(text.append("trailer<</Root 1 0 R>>\n%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation protected void nativeClose(long document) {}
    }
}
