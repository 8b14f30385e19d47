// Stand-in for Android's PdfRenderer (not the real one): its pdfium core is native and Robolectric
// has none. It reads the document from the descriptor it is given, refuses anything that is not a
// PDF, and counts the pages; rendering leaves the bitmap as it is.
package ru.dorvinix.stub.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    @RealObject private PdfRenderer real;
    private int pages;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("Not a PDF");
        pages = text.split("/Type\\s*/Page(?!s)", -1).length - 1;
    }

    @Implementation protected int getPageCount() { return pages; }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pages) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation protected void close() {}

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        @Implementation protected void __constructor__(PdfRenderer document, int index) {}
        @Implementation protected int getWidth() { return 612; }
        @Implementation protected int getHeight() { return 792; }
        @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {}
        @Implementation protected void close() {}
    }
}
