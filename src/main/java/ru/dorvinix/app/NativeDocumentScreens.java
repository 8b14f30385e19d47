/*
 * Builds the legal-document, contacts and consent-history screens from JSON fetched from the
 * mobile documents endpoint, using the shared NativeMarketplace helper for views, requests and
 * navigation. render sends a URI path to one of three builders. Public documents and saved
 * revisions share one fetch-and-show routine. Contacts and history build their cards, buttons and
 * checkboxes inside the response callback. Support, confirm and withdraw actions go to the same
 * endpoint with a JSON body, and the history list loads only once its URI carries a requestId.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDocumentScreens {
    /**
     * Every view, request and navigation goes through this helper; this class holds no other
     * state.
     */
    private final NativeMarketplace ui;
    NativeDocumentScreens(NativeMarketplace ui) { this.ui = ui; }

    /**
     * Paths are matched exactly, so a variant such as "/rules/" is not supported and render
     * returns false for it.
     */
    static boolean supports(String path) {
        return path.equals("/rules") || path.equals("/privacy") || path.equals("/data-consent") || path.equals("/offer") || path.equals("/contacts") || path.equals("/account/legal");
    }

    boolean render(Uri uri) {
        String path = uri.getPath();
        if (!supports(path)) return false;
        // In the final branch, any path other than rules, privacy or offer maps to DATA_CONSENT,
        // which after supports can only be /data-consent; for example, /offer yields the query
        // "section=document&kind=OFFER".
        if (path.equals("/contacts")) contacts();
        else if (path.equals("/account/legal")) history(uri);
        else document("section=document&kind=" + (path.equals("/rules") ? "RULES" : path.equals("/privacy") ? "PRIVACY" : path.equals("/offer") ? "OFFER" : "DATA_CONSENT"));
        return true;
    }

    private String q(Uri uri, String key) { return ui.query(uri, key); }
    /**
     * GET-style fetch with no body; loaded receives the parsed root object, and ui::render is
     * passed as the second callback.
     */
    private void get(String query, NativeMarketplace.Loaded loaded) { ui.request("/api/mobile/documents?" + query, null, loaded, ui::render); }
    /**
     * Serves both public documents and single saved revisions from history, so both responses must
     * carry title and text.
     */
    private void document(String query) { get(query, root -> {
        ui.text(ui.toolbar, ui.s(root, "title"), 23, true);
        ui.text(ui.body, ui.s(root, "text"), 17, false);
    }); }

    private void contacts() {
        ui.text(ui.toolbar, "Связаться с нами", 25, true);
        get("section=contacts", root -> {
            JSONObject company = root.getJSONObject("company");
            LinearLayout card = ui.card();
            ui.text(card, ui.s(company, "fullName"), 21, true);
            // fields and labels are parallel arrays paired by index, so they must keep the same
            // length and order.
            String[] fields = {"inn","kpp","ogrn","address","phone","email","bankName","bankBik","settlementAccount","correspondentAccount"};
            String[] labels = {"ИНН","КПП","ОГРН","Адрес","Телефон","Почта","Банк","БИК","Расчётный счёт","Корреспондентский счёт"};
            for (int i = 0; i < fields.length; i++) ui.text(card, labels[i] + ": " + ui.s(company, fields[i]), 17, false);
            ui.text(card, "По вопросам оплаты, отказа от услуг и возврата можно обращаться по указанным контактам без входа в аккаунт.", 16, false);
            ui.button(card, "Написать в поддержку", () -> ui.request("/api/mobile/documents", ui.json("action", "support"), link -> {
                String href = ui.s(link, "href");
                // Only hrefs under /messages are followed; any other reply is ignored without
                // feedback.
                if (href.startsWith("/messages")) ui.navigate(href);
            }, ui::render));
            links(card);
        });
    }

    private void links(LinearLayout card) {
        ui.button(card, "Правила сервиса", () -> ui.navigate("/rules"));
        ui.button(card, "Обработка персональных данных", () -> ui.navigate("/privacy"));
        ui.button(card, "Дополнительное согласие на консультации", () -> ui.navigate("/data-consent"));
        ui.button(card, "Оферта платформы", () -> ui.navigate("/offer"));
    }

    private void history(Uri uri) {
        String id = q(uri, "id");
        // An id switches to showing one saved revision instead of the list, and the id is
        // URL-encoded into the query.
        if (!id.isEmpty()) { document("section=history&id=" + ui.enc(id)); return; }
        // Each visit gets its own requestId, sent with the confirmation request
        if (q(uri, "requestId").isEmpty()) {
            // Navigating re-enters render with the new parameter, so the second pass builds the
            // screen and keeps that requestId for every confirm attempt made from this visit.
            ui.navigate(uri.buildUpon().appendQueryParameter("requestId", UUID.randomUUID().toString()).build().toString());
            return;
        }
        ui.text(ui.toolbar, "Согласия и документы", 25, true);
        // An absent or empty page parameter falls back to the first page.
        String page = q(uri, "page").isEmpty() ? "1" : q(uri, "page");
        get("section=history&page=" + ui.enc(page), root -> {
            JSONObject status = root.getJSONObject("status");
            JSONObject consent = root.getJSONObject("consent");
            String version = ui.s(root, "version");
            LinearLayout requirements = ui.card();
            ui.text(requirements, status.optBoolean("rules") && status.optBoolean("privacy") ? "Актуальные документы подтверждены" : "Подтвердите актуальные документы", 21, true);
            ui.text(requirements, "Редакция: " + version + ". Подпись подтверждает действие аккаунта с подтверждённой почтой. Проверка паспортной личности и квалифицированная электронная подпись не выполняются.", 16, false);
            links(requirements);
            // The key joins the kind with the revision, so version "2" gives "rules@2", keeping
            // checkbox keys distinct per revision.
            CheckBox rules = ui.check(requirements, "Принимаю пользовательское соглашение и правила электронной подписи", "rules@" + version);
            CheckBox privacy = ui.check(requirements, "Ознакомился с политикой обработки персональных данных", "privacy@" + version);
            CheckBox data = ui.check(requirements, "Разрешаю дополнительные индивидуальные консультации поддержки (необязательно)", "data@" + version);
            // A one-element array lets the click lambda refer to the button returned by the same
            // call that receives it.
            final Button[] confirmButton = new Button[1];
            confirmButton[0] = ui.button(requirements, "Подтвердить документы", () -> {
                // Rules and privacy are required and checked in that order; the data checkbox is
                // optional and is sent as yes or no.
                if (!rules.isChecked()) { rules.setError("Подтвердите принятие правил"); rules.requestFocus(); return; }
                if (!privacy.isChecked()) { privacy.setError("Подтвердите ознакомление"); privacy.requestFocus(); return; }
                // Disabling first blocks repeated sends while the request is pending; the last
                // callback passed to request enables the button again.
                confirmButton[0].setEnabled(false);
                ui.request("/api/mobile/documents", ui.json("action", "confirm", "legalVersion", version, "rulesAccepted", "yes", "privacyRead", "yes", "dataConsent", data.isChecked() ? "yes" : "no", "requestId", q(uri, "requestId")),
                        response -> { ui.clearDraft(); Toast.makeText(ui.activity, "Документы подтверждены", Toast.LENGTH_LONG).show(); ui.navigate("/account/legal"); },
                        ui::render, () -> confirmButton[0].setEnabled(true));
            });
            ui.text(requirements, "Дополнительное согласие на консультации: " + (consent.optBoolean("granted") ? "действует" : "не действует"), 17, true);
            // The withdraw button exists only while consent is granted, and it asks for
            // confirmation before sending.
            if (consent.optBoolean("granted")) ui.button(requirements, "Отозвать дополнительное согласие", () -> ui.confirm("Отозвать дополнительное согласие на консультации?", () ->
                    ui.request("/api/mobile/documents", ui.json("action", "withdraw"), response -> { Toast.makeText(ui.activity, "Согласие отозвано", Toast.LENGTH_LONG).show(); ui.render(); }, ui::render)));

            ui.text(ui.body, "История подтверждений", 22, true);
            JSONArray items = root.getJSONArray("items");
            if (items.length() == 0) ui.text(ui.body, "Подтверждений пока нет", 17, false);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                LinearLayout card = ui.card();
                ui.text(card, ui.s(item, "title"), 19, true);
                String action = ui.s(item, "action");
                // Unrecognised action codes are still shown, prefixed and with the raw code
                // appended.
                String label = action.equals("ACCEPT") ? "Принято" : action.equals("ACKNOWLEDGE") ? "Ознакомление" : action.equals("GRANT") ? "Согласие дано" : action.equals("WITHDRAW") ? "Согласие отозвано" : action.equals("DECLINE") ? "Согласие не дано" : "Подтверждение: " + action;
                ui.text(card, label, 16, true);
                ui.text(card, "Редакция " + ui.s(item, "version"), 16, false);
                // Reopens this screen with an id, which takes the single-revision branch in
                // history.
                ui.button(card, "Сохранённая редакция", () -> ui.navigate("/account/legal?id=" + ui.enc(ui.s(item, "id"))));
            }
            ui.pages(root, uri);
        });
    }
}
