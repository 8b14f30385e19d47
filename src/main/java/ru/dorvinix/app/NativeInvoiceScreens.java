/*
 * Builds the native screens for a wallet invoice area. Depending on the path, it shows a paged
 * list of invoices, a creation form, or the details of one invoice. render checks the path, puts a
 * title in ui.toolbar, then sends the request to one of three branches. The list and detail
 * branches fetch JSON through ui.request and build views in the success callback, with ui::render
 * passed as the second callback. summary draws the common header block for both list cards and the
 * detail screen. The cookie and account captured at construction are used only when the print
 * helper is opened.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeInvoiceScreens {

    /**
     * Single route prefix; supports, the form route, the list route and every navigation target
     * are all built from it.
     */
    private static final String BASE = "/account/wallet/invoices";
    private final NativeMarketplace ui;
    /**
     * Captured once at construction, so a print started later still uses this value even if
     * MarketplaceClient's cookie has changed since.
     */
    private final String cookie;
    /**
     * Stays null when no session is stored or reading it fails; it is passed on as-is to
     * NativeInvoicePrint.open.
     */
    private final String account;

    /**
     * Any exception while reading the session is swallowed, including the JSONException getString
     * throws for a missing "account" key, so construction never fails on session problems.
     */
    NativeInvoiceScreens(NativeMarketplace ui) {
        this.ui = ui;
        cookie = MarketplaceClient.cookie();
        String value = null;
        try {
            JSONObject session = new PinStore(ui.activity).read();
            if (session != null) value = session.getString("account");
        } catch (Exception ignored) {
        }
        account = value;
    }

    /**
     * True only for BASE itself or a path under BASE plus "/". So "/account/wallet/invoices/abc"
     * matches, "/account/wallet/invoicesX" does not, and null does not.
     */
    static boolean supports(String path) {
        return path != null
                && (path.equals(BASE) || path.startsWith(BASE + "/"));
    }

    private String readString(JSONObject object, String name) {
        return ui.s(object, name);
    }

    /**
     * Maps the exact codes "PENDING" and "PAID" to fixed labels; any other code falls to the
     * default label. The argument must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    static String status(String status) {
        switch (status) {
            case "PENDING":
                return "\u041e\u0436\u0438\u0434\u0430\u0435\u0442 \u043f\u043e\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u044f";
            case "PAID":
                return "\u041e\u043f\u043b\u0430\u0447\u0435\u043d, \u0431\u0430\u043b\u0430\u043d\u0441 \u043f\u043e\u043f\u043e\u043b\u043d\u0435\u043d";
            default:
                return "\u0421\u0442\u0430\u0442\u0443\u0441 \u043d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0441\u0447\u0451\u0442.";
        }
    }

    /**
     * Appends the id heading, an optional test warning, the status label, the amount from
     * "amountKopecks" and the creation date to parent, in that order.
     */
    private void summary(LinearLayout parent, JSONObject invoice) {
        ui.text(parent, "\u0421\u0447\u0451\u0442 \u2116 " + readString(invoice, "id"), 19, true);
        // optBoolean yields false when "test" is absent, so the warning appears only when the flag
        // is explicitly true; 0xFF9C3528 is an opaque ARGB colour.
        if (invoice.optBoolean("test")) {
            ui.text(parent, "\u0422\u0415\u0421\u0422\u041e\u0412\u042b\u0419 \u2014 \u043d\u0435 \u043e\u043f\u043b\u0430\u0447\u0438\u0432\u0430\u0442\u044c \u0440\u0435\u0430\u043b\u044c\u043d\u044b\u043c\u0438 \u0434\u0435\u043d\u044c\u0433\u0430\u043c\u0438", 18, true)
                    .setTextColor(0xFF9C3528);
        }
        ui.text(parent, status(readString(invoice, "status")), 17, true);
        ui.text(parent, ui.money(invoice, "amountKopecks", true), 24, true);
        String date = readString(invoice, "createdAt");
        // Parses an ISO-8601 instant and shows it in the device's time zone with a Russian month
        // name. Because of the zone conversion, the day shown can differ from the UTC day near
        // midnight. If parsing fails, the raw string is shown unchanged.
        try {
            date = Instant.parse(date)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern(
                            "d MMMM yyyy", new Locale("ru", "RU")));
        } catch (Exception ignored) {
        }
        ui.text(parent, "\u0414\u0430\u0442\u0430: " + date, 16, false);
    }

    /**
     * Returns false only for unsupported paths, so the caller can try other screens. Every
     * supported path returns true immediately, even though list and detail content arrives later
     * through callbacks.
     */
    boolean render(Uri uri) {
        if (!supports(uri.getPath())) return false;
        ui.text(ui.toolbar, "\u0421\u0447\u0435\u0442\u0430 \u043d\u0430 \u043f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435", 25, true);
        // Checked before the BASE comparison and before the id parsing, so "new" is never treated
        // as an invoice id.
        if ((BASE + "/new").equals(uri.getPath())) {
            new NativeInvoiceForm(ui).render();
            return true;
        }
        if (BASE.equals(uri.getPath())) {
            String page = ui.query(uri, "page");
            // A missing page parameter means page 1; the value is URL-encoded before it goes into
            // the query string.
            if (page.isEmpty()) page = "1";
            ui.request("/api/mobile/invoices?page=" + ui.enc(page), null, data -> {
                ui.text(ui.body, "\u0421\u0447\u0435\u0442\u0430 \u0432\u0441\u0435\u0445 \u0440\u0435\u0436\u0438\u043c\u043e\u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430. \u0422\u0435\u0441\u0442\u043e\u0432\u044b\u0435 \u0441\u0447\u0435\u0442\u0430 "
                        + "\u043f\u043e\u043c\u0435\u0447\u0435\u043d\u044b \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u043e.", 16, false);
                ui.button(ui.body, "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0441\u0447\u0451\u0442 \u043d\u0430 \u043f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435",
                        () -> ui.navigate(BASE + "/new"));
                // getJSONArray throws if "items" is missing, so the list body stops being built at
                // that point.
                JSONArray invoices = data.getJSONArray("items");
                if (invoices.length() == 0) ui.text(ui.body, "\u0421\u0447\u0435\u0442\u043e\u0432 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442", 18, false);
                for (int i = 0; i < invoices.length(); i++) {
                    JSONObject invoice = invoices.getJSONObject(i);
                    LinearLayout card = ui.card();
                    summary(card, invoice);
                    // Each lambda captures its own invoice, so every button opens the invoice on
                    // its card; the id is URL-encoded into the path.
                    ui.button(card, "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0447\u0451\u0442", () -> ui.navigate(
                            BASE + "/" + ui.enc(readString(invoice, "id"))));
                }
                ui.pages(data, uri);
                ui.button(ui.body, "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a", ui::render);
                ui.button(ui.body, "\u041c\u043e\u0439 \u0431\u0430\u043b\u0430\u043d\u0441", () -> ui.navigate("/account/wallet"));
            }, ui::render);
            return true;
        }
        // For "/account/wallet/invoices/<id>" the segments are account, wallet, invoices and the
        // id, giving a size of 4. Shorter or deeper paths give an empty id, which then fails the
        // pattern.
        List<String> segments = uri.getPathSegments();
        String id = segments.size() == 4 ? segments.get(3) : "";
        // Case-insensitive match for a version-4 UUID: the third group starts with 4 and the
        // fourth with 8, 9, a or b. For example, "123e4567-e89b-42d3-a456-426614174000" passes,
        // while the same string with "12d3" as its third group is rejected without any request.
        if (!id.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-"
                + "[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
            ui.text(ui.body, "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0441\u0447\u0451\u0442\u0430", 18, false);
            return true;
        }
        ui.request("/api/mobile/invoices?id=" + ui.enc(id), null, data -> {
            // getJSONObject throws if either "invoice" or "recipient" is absent, so the detail
            // cards are built only when both are present.
            JSONObject invoice = data.getJSONObject("invoice");
            JSONObject recipient = invoice.getJSONObject("recipient");
            summary(ui.card(), invoice);
            LinearLayout recipientCard = ui.card();
            ui.text(recipientCard, "\u041f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044c", 22, true);
            ui.text(recipientCard, readString(recipient, "fullName"), 18, true);
            ui.text(recipientCard, readString(recipient, "address"), 16, false);
            ui.text(recipientCard, "\u0418\u041d\u041d " + readString(recipient, "inn")
                    + " \u00b7 \u041a\u041f\u041f " + readString(recipient, "kpp"), 16, false);
            ui.text(recipientCard, readString(recipient, "bankName"), 17, false);
            ui.text(recipientCard, "\u0411\u0418\u041a " + readString(recipient, "bankBik"), 16, false);
            ui.text(recipientCard, "\u041a\u043e\u0440\u0440. \u0441\u0447\u0451\u0442 " + readString(recipient,
                    "correspondentAccount"), 16, false);
            ui.text(recipientCard, "\u0420\u0430\u0441\u0447\u0451\u0442\u043d\u044b\u0439 \u0441\u0447\u0451\u0442 " + readString(recipient,
                    "settlementAccount"), 16, false);
            LinearLayout payerCard = ui.card();
            ui.text(payerCard, "\u041f\u043b\u0430\u0442\u0435\u043b\u044c\u0449\u0438\u043a", 22, true);
            ui.text(payerCard, readString(invoice, "payerName"), 18, true);
            ui.text(payerCard, "\u0418\u041d\u041d " + readString(invoice, "payerInn"), 16, false);
            // The KPP line is added only when the payer value is non-empty, whereas the recipient
            // KPP is always printed.
            if (!readString(invoice, "payerKpp").isEmpty()) {
                ui.text(payerCard, "\u041a\u041f\u041f " + readString(invoice, "payerKpp"), 16, false);
            }
            // Uses the id already validated from the path rather than the id returned by the
            // server.
            ui.text(ui.body, "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u043b\u0430\u0442\u0435\u0436\u0430: \u043f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435 \u0431\u0430\u043b\u0430\u043d\u0441\u0430 \u043f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u044b "
                    + "\u00ab\u041a\u0443\u043f\u0438 \u043f\u0451\u0441\u0438\u043a\u0430\u00bb \u043f\u043e \u0441\u0447\u0451\u0442\u0443 " + id + ".", 17, false);
            ui.text(ui.body, "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440 \u0441\u0447\u0451\u0442\u0430 \u0432 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0438 \u043f\u043b\u0430\u0442\u0435\u0436\u0430. \u0421\u0440\u0435\u0434\u0441\u0442\u0432\u0430 "
                    + "\u0437\u0430\u0447\u0438\u0441\u043b\u044f\u044e\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u0441\u0432\u0435\u0440\u043a\u0438 \u043f\u043e\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u044f \u043f\u043e \u0431\u0430\u043d\u043a\u043e\u0432\u0441\u043a\u043e\u0439 \u0432\u044b\u043f\u0438\u0441\u043a\u0435 "
                    + "\u0432 \u043e\u0431\u0449\u0438\u0439 \u043a\u043e\u0448\u0435\u043b\u0451\u043a \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f.", 16, false);
            ui.button(ui.body, "\u041f\u0435\u0447\u0430\u0442\u044c \u0438\u043b\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c PDF", () -> {
                // Any exception from opening the print helper is caught and reported with a long
                // toast, so the screen stays usable.
                try {
                    NativeInvoicePrint.open(ui.activity, invoice, account, cookie);
                } catch (Exception exception) {
                    Toast.makeText(ui.activity,
                            "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u043f\u0435\u0447\u0430\u0442\u044c \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0441\u0447\u0451\u0442 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435.",
                            Toast.LENGTH_LONG).show();
                }
            });
            // Rerenders through ui::render, which runs this screen again and refetches the
            // invoice.
            ui.button(ui.body, "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u0447\u0451\u0442", ui::render);
            ui.button(ui.body, "\u0412\u0441\u0435 \u043c\u043e\u0438 \u0441\u0447\u0435\u0442\u0430", () -> ui.navigate(BASE));
            ui.button(ui.body, "\u041c\u043e\u0439 \u0431\u0430\u043b\u0430\u043d\u0441", () -> ui.navigate("/account/wallet"));
        }, ui::render);
        return true;
    }
}
