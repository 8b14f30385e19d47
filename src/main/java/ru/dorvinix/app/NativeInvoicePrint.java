/*
 * Turns a JSON invoice into Russian plain text, lays it out into pages and writes those pages as a
 * PDF through the Android print framework. open obtains the PrintManager and starts a print job
 * with this adapter. The constructor builds the text once and throws if the session check fails.
 * onLayout sizes the page, wraps the text and records which lines belong to each page in starts
 * and ends. onWrite draws the requested pages from that shared layout, and the session check is
 * repeated before and during both steps.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Holds state that onLayout fills and onWrite reads, so onWrite depends on a successful onLayout
 * having run first.
 */
final class NativeInvoicePrint extends PrintDocumentAdapter {
    private final Context context;
    private final String account;
    private final String cookie;
    /**
     * Parallel lists: page k covers layout lines from starts[k] inclusive to ends[k] exclusive.
     */
    private final ArrayList<Integer> starts = new ArrayList<>();
    private final ArrayList<Integer> ends = new ArrayList<>();
    private StaticLayout layout;
    private String text;
    /**
     * Page size and margins in PDF points, set by onLayout.
     */
    private int pages, width, height, left, top;

    NativeInvoicePrint(Context context, JSONObject invoice, String account, String cookie) throws Exception {
        this.context = context; this.account = account; this.cookie = cookie;
        text = document(invoice);
        if (!valid()) throw new IOException("Session changed");
    }

    /**
     * True only when text exists, the cookie is non-empty, the stored record's account matches,
     * the app lock for that account is unlocked and the cookie equals the client's current one;
     * any exception, such as a missing "account" key, gives false.
     */
    private boolean valid() {
        try {
            JSONObject pin = new PinStore(context).read();
            return text != null && pin != null && cookie != null && !cookie.isEmpty() &&
                    Objects.equals(account, pin.getString("account")) && AppLock.isUnlocked(account) &&
                    Objects.equals(cookie, MarketplaceClient.cookie());
        } catch (Exception ignored) { return false; }
    }

    /**
     * Any missing required key makes getString or getJSONObject throw; only test and payerKpp are
     * optional.
     */
    static String document(JSONObject invoice) throws Exception {
        JSONObject r = invoice.getJSONObject("recipient");
        StringBuilder b = new StringBuilder();
        b.append("Счёт № ").append(invoice.getString("id")).append('\n');
        if (invoice.optBoolean("test")) b.append("ТЕСТОВЫЙ — не оплачивать реальными деньгами\n");
        // createdAt must be an ISO-8601 instant; it is shown in the device time zone with Russian
        // month names.
        String date = Instant.parse(invoice.getString("createdAt")).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("ru", "RU")));
        // Kopecks are divided by 100 as a double, so 150050 is formatted as 1500.5 in the ru-RU
        // currency format.
        b.append(NativeInvoiceScreens.status(invoice.getString("status"))).append("\nДата: ").append(date)
                .append("\nСумма: ").append(NumberFormat.getCurrencyInstance(new Locale("ru", "RU"))
                        .format(invoice.getLong("amountKopecks") / 100.0)).append("\n\nПолучатель\n");
        // Pairs of recipient key and label prefix; an empty prefix prints the value alone.
        String[][] fields = {{"fullName",""},{"address",""},{"inn","ИНН "},{"kpp","КПП "},{"bankName",""},
            {"bankBik","БИК "},{"correspondentAccount","Корр. счёт "},{"settlementAccount","Расчётный счёт "}};
        for (String[] f : fields) b.append(f[1]).append(r.getString(f[0])).append('\n');
        b.append("\nПлательщик\n").append(invoice.getString("payerName")).append("\nИНН ").append(invoice.getString("payerInn"));
        if (!invoice.optString("payerKpp").isEmpty()) b.append("\nКПП ").append(invoice.getString("payerKpp"));
        b.append("\n\nНазначение платежа: пополнение баланса платформы «Маркет-Пример» по счёту ")
                .append(invoice.getString("id")).append(".\n\nУкажите номер счёта в назначении платежа. " +
                        "Средства зачисляются после сверки поступления по банковской выписке в общий кошелёк пользователя.");
        return b.toString();
    }

    @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes attributes, CancellationSignal signal,
                                   LayoutResultCallback c, Bundle meta) {
        // A cancelled request or a changed session is reported as a cancellation, not a failure.
        if (signal.isCanceled() || !valid()) { c.onLayoutCancelled(); return; }
        try {
            // Sizes come in mils (1/1000 inch) and are converted to PDF points (1/72 inch).
            PrintAttributes.MediaSize media = attributes.getMediaSize(); PrintAttributes.Margins margins = attributes.getMinMargins();
            // Integer truncation: A4 at 8268 x 11693 mils gives 595 x 841 points; with no media
            // size the defaults are 595 x 842.
            width = media == null ? 595 : media.getWidthMils() * 72 / 1000;
            height = media == null ? 842 : media.getHeightMils() * 72 / 1000;
            // Each margin is at least 36 points, half an inch, even when the printer allows less.
            left = Math.max(36, margins == null ? 0 : margins.getLeftMils() * 72 / 1000);
            top = Math.max(36, margins == null ? 0 : margins.getTopMils() * 72 / 1000);
            int right = Math.max(36, margins == null ? 0 : margins.getRightMils() * 72 / 1000);
            int bottom = Math.max(36, margins == null ? 0 : margins.getBottomMils() * 72 / 1000);
            // Rejects pages over 3000 points and printable areas narrower or shorter than one
            // inch.
            if (width > 3000 || height > 3000 || width - left - right < 72 || height - top - bottom < 72) throw new IOException("Unsupported page size");
            TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(12f); p.setColor(Color.BLACK);
            // Wraps the text to the printable width, adding 2 points between lines.
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), p, width - left - right)
                    .setIncludePad(false).setLineSpacing(2f, 1f).build();
            starts.clear(); ends.clear();
            // Split the laid-out lines into pages: each page holds as many whole lines as fit its height.
            for (int i = 0; i < layout.getLineCount();) {
                // Starting j at i + 1 puts at least one line on every page, even one taller than
                // the printable area, so the loop always advances.
                int j = i + 1;
                while (j < layout.getLineCount() && layout.getLineBottom(j) - layout.getLineTop(i) <= height - top - bottom) j++;
                starts.add(i); ends.add(j); i = j;
            }
            pages = starts.size();
            // Passing true tells the framework the content changed and must be written again.
            c.onLayoutFinished(new PrintDocumentInfo.Builder("invoice.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages).build(), true);
        } catch (Exception e) { layout = null; c.onLayoutFailed("Не удалось подготовить счёт к печати."); }
    }

    @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor fd, CancellationSignal signal, WriteResultCallback c) {
        // The descriptor is closed here because no stream owns it yet.
        if (signal.isCanceled() || !valid() || layout == null) { try { fd.close(); } catch (IOException ignored) {} c.onWriteCancelled(); return; }
        PdfDocument pdf = new PdfDocument(); ArrayList<PageRange> written = new ArrayList<>();
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
            for (int i = 0; i < pages; i++) {
                if (signal.isCanceled() || !valid()) throw new InterruptedIOException("Cancelled");
                boolean keep = false;
                // Ranges are zero-based and inclusive at both ends, and a page is kept if any
                // range contains it.
                for (PageRange r : ranges) keep |= i >= r.getStart() && i <= r.getEnd();
                if (!keep) continue;
                // PDF page numbers are 1-based, so index i becomes page i + 1.
                PdfDocument.Page pg = pdf.startPage(new PdfDocument.PageInfo.Builder(width, height, i + 1).create());
                try {
                    // h is the height of this page's lines, from the top of the first line to the
                    // bottom of the last.
                    int s = starts.get(i), e = ends.get(i), h = layout.getLineBottom(e - 1) - layout.getLineTop(s);
                    pg.getCanvas().save(); pg.getCanvas().translate(left, top);
                    // Clipping to h hides the following lines, and shifting up by the first line's
                    // top puts it at the top margin.
                    pg.getCanvas().clipRect(0, 0, layout.getWidth(), h);
                    pg.getCanvas().translate(0, -layout.getLineTop(s)); layout.draw(pg.getCanvas()); pg.getCanvas().restore();
                } finally { pdf.finishPage(pg); }
                // Each written page is reported as its own single-page range.
                written.add(new PageRange(i, i));
            }
            // An empty or non-matching selection ends as a write failure rather than an empty PDF.
            if (written.isEmpty()) throw new IOException("No pages selected");
            pdf.writeTo(out);
        } catch (Exception e) { if (!signal.isCanceled() && valid() && !(e instanceof InterruptedIOException)) c.onWriteFailed("Не удалось сохранить счёт."); else c.onWriteCancelled(); return; }
        finally { pdf.close(); }
        // The session is checked again after the PDF is written, so a lock during writing still
        // reports cancellation.
        if (signal.isCanceled() || !valid()) c.onWriteCancelled(); else c.onWriteFinished(written.toArray(new PageRange[0]));
    }

    /**
     * Releases the invoice text and the layout once the print job ends.
     */
    @Override public void onFinish() { text = null; layout = null; starts.clear(); ends.clear(); }
    static void open(Activity activity, JSONObject invoice, String account, String cookie) throws Exception {
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (manager == null) throw new IOException("Print unavailable");
        // A4 is only the initial media size; the user's choice arrives later in onLayout.
        manager.print("Счёт на пополнение", new NativeInvoicePrint(activity, invoice, account, cookie),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }
}
