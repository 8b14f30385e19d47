/*
 * Renders the account activity screens (service bookings, slot booking for an offer, buyer sale
 * requests, notifications and mating requests) into the host screen's toolbar and body. render
 * picks a screen from the URI path. Each screen reads its state from the query string and loads
 * JSON from the activity endpoint with a section parameter. It then builds cards whose buttons
 * either navigate to the same path with changed query values or send an action body to that
 * endpoint. The page is rebuilt by re-rendering or navigating, so the URI is the only state that
 * survives between steps.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the shared host; every view, request, draft and navigation call goes
 * through ui.
 */
final class NativeActivityScreens {
    /**
     * Host that owns the toolbar, body, activity and request plumbing used by every screen here.
     */
    private final NativeMarketplace ui;

    NativeActivityScreens(NativeMarketplace ui) { this.ui = ui; }

    /**
     * Matches exact paths only, so a trailing slash or extra segment is not supported. The
     * services booking path that render also accepts is not listed here.
     */
    static boolean supports(String path) {
        return path.equals("/account/mating") || path.equals("/account/sales") || path.equals("/notifications") || path.equals("/account/bookings") || path.equals("/account/service-bookings");
    }

    /**
     * Returns false and draws nothing for any path it does not recognise. The four-segment
     * services check comes first because it is the only pattern matched by segments rather than by
     * the whole path.
     */
    boolean render(Uri uri) {
        String path = uri.getPath(); List<String> segments = uri.getPathSegments();
        // For example, /services/grooming/book/42 gives segments [services, grooming, book, 42],
        // so the slug is grooming and the offer id is 42.
        if (segments.size() == 4 && segments.get(0).equals("services") && segments.get(2).equals("book")) { schedule(uri, segments.get(1), segments.get(3)); return true; }
        if (path.equals("/account/bookings") || path.equals("/account/service-bookings")) { bookings(uri); return true; }
        if (path.equals("/account/sales")) { sales(uri); return true; }
        if (path.equals("/notifications")) { notifications(uri); return true; }
        if (path.equals("/account/mating")) { mating(uri); return true; }
        return false;
    }

    private String param(Uri uri, String key) { return ui.query(uri, key); }
    private String text(JSONObject item, String key) { return ui.s(item, key); }
    /**
     * Each piece starts with "&", so pieces can be appended straight after a leading "section=..."
     * to form one query string.
     */
    private String q(String key, String value) { return "&" + key + "=" + ui.enc(value); }
    /**
     * A missing or empty page parameter means page 1.
     */
    private String page(Uri uri) { return param(uri, "page").isEmpty() ? "1" : param(uri, "page"); }
    // Copies the current query (without page), then applies key/value pairs; a null value removes the key.
    private String withParam(Uri uri, String... changes) {
        Map<String, String> values = new LinkedHashMap<>();
        // The page parameter is dropped, so any filter or selection change lands on the first page
        // again.
        for (String name : uri.getQueryParameterNames()) if (!name.equals("page")) values.put(name, param(uri, name));
        // The changes array must hold name/value pairs; an odd length fails on the missing value.
        // For example, /account/sales?kennelId=7&page=3 with ("id","9") becomes
        // /account/sales?kennelId=7&id=9.
        for (int i = 0; i < changes.length; i += 2) { if (changes[i + 1] == null) values.remove(changes[i]); else values.put(changes[i], changes[i + 1]); }
        // Only the path is carried over, so the result is a relative path plus query with no
        // scheme or host.
        Uri.Builder builder = new Uri.Builder().path(uri.getPath());
        for (Map.Entry<String, String> entry : values.entrySet()) builder.appendQueryParameter(entry.getKey(), entry.getValue());
        return builder.build().toString();
    }

    /**
     * Every screen loads through this one endpoint and differs only in the query; ui::render is
     * passed as the failure callback.
     */
    private void get(String query, NativeMarketplace.Loaded target) { ui.request("/api/mobile/activity?" + query, null, target, ui::render); }
    private void confirmed(LinearLayout parent, String label, JSONObject body) {
        // Every action sent through here asks "label?" first and
        // re-renders on both success and failure.
        ui.button(parent, label, () -> ui.confirm(label + "?", () -> ui.request("/api/mobile/activity", body, response -> { Toast.makeText(ui.activity, "Изменения сохранены", Toast.LENGTH_SHORT).show(); ui.render(); }, ui::render)));
    }
    /**
     * Shown when a screen needs a kennel or provider id first. Choosing a card adds targetKey=id
     * to the current query, so the same screen opens again with the selection filled in.
     */
    private void profiles(Uri uri, String kind, String targetKey) {
        ui.text(ui.body, "Выберите профиль", 20, true);
        get("section=profiles" + q("kind", kind) + q("page", page(uri)), response -> {
            JSONArray items = response.getJSONArray("items");
            if (items.length() == 0) ui.text(ui.body, "На этой странице нет профилей.", 17, false);
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); LinearLayout card = ui.card(); ui.text(card, text(item, "name"), 21, true); ui.text(card, text(item, "city"), 16, false); ui.button(card, "Выбрать этот профиль", () -> ui.navigate(withParam(uri, targetKey, text(item, "id")))); }
            ui.pages(response, uri);
        });
    }

    private void bookings(Uri uri) {
        // The same method serves both paths; the service-bookings path switches to the provider
        // view, which needs a providerId.
        boolean provider = uri.getPath().equals("/account/service-bookings");
        ui.text(ui.toolbar, provider ? "Записи моих клиентов" : "Мои записи на услуги", 25, true);
        String providerId = param(uri, "providerId");
        // Without a provider id, the profile picker replaces the list and nothing else is loaded.
        if (provider && providerId.isEmpty()) { profiles(uri, "provider", "providerId"); return; }
        if (provider) ui.button(ui.body, "Другой профиль поставщика", () -> ui.navigate("/account/service-bookings"));
        get("section=bookings" + q("page", page(uri)) + (provider ? q("providerId", providerId) : ""), response -> {
            JSONArray items = response.getJSONArray("items");
            if (items.length() == 0) ui.text(ui.body, "На этой странице пока нет записей.", 18, false);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i); LinearLayout card = ui.card();
                ui.text(card, text(item, "offerName"), 21, true);
                String cancelledBy = text(item, "cancelledBy"); boolean upcoming = item.optBoolean("upcoming");
                // Cancellation wins over timing. For example, cancelledBy "CUSTOMER" with upcoming
                // true shows "cancelled by client", and an empty cancelledBy with upcoming false
                // shows that the time has passed.
                ui.text(card, cancelledBy.equals("PROVIDER") ? "Отменена поставщиком" : cancelledBy.equals("CUSTOMER") ? "Отменена клиентом" : upcoming ? "Подтверждена" : "Время записи прошло", 17, true);
                ui.text(card, text(item, "time"), 18, false);
                ui.text(card, ui.money(item, "priceRubles", false) + " · оплата на месте", 17, false);
                ui.text(card, (provider ? "Клиент: " + text(item, "customerName") : text(item, "providerName")) + " · Питомец: " + text(item, "petName"), 17, false);
                ui.text(card, text(item, "address"), 16, false);
                // Only an upcoming, uncancelled booking can be cancelled. The customer view sends
                // an empty providerId.
                if (cancelledBy.isEmpty() && upcoming) confirmed(card, "Отменить запись", ui.json("action", "cancelBooking", "id", text(item, "id"), "providerId", provider ? providerId : ""));
            }
            ui.pages(response, uri);
            ui.button(ui.body, "Обновить записи", ui::render);
        });
    }

    private void schedule(Uri uri, String serviceSlug, String offerId) {
        // When a slot is chosen but no requestId exists yet, the screen navigates once to add a
        // fresh UUID. The book request then carries a requestId that stays the same across retries
        // from this URL.
        if (!param(uri, "slotId").isEmpty() && param(uri, "requestId").isEmpty()) { ui.navigate(withParam(uri, "requestId", UUID.randomUUID().toString())); return; }
        ui.text(ui.toolbar, "Запись к специалисту", 25, true);
        get("section=schedule" + q("slug", serviceSlug) + q("offerId", offerId), response -> {
            JSONObject offer = response.getJSONObject("offer"); LinearLayout info = ui.card();
            ui.text(info, text(offer, "name"), 22, true); ui.text(info, text(offer, "providerName"), 18, false);
            ui.text(info, text(offer, "city") + ", " + text(offer, "address"), 17, false);
            ui.text(info, "Оплата на месте. Проверьте адрес, время и стоимость перед подтверждением.", 16, false);
            JSONArray slots = response.getJSONArray("slots");
            // Returning from the callback only stops building the card. The offer details already
            // shown stay visible.
            if (slots.length() == 0) { ui.text(info, "Свободного времени пока нет", 18, false); return; }
            JSONObject selected = null; String selectedId = param(uri, "slotId");
            // Each slot button keeps the current requestId if there is one, so changing slots does
            // not mint a new id. The selected slot gets a check mark and is remembered for the
            // form below.
            for (int i = 0; i < slots.length(); i++) { JSONObject slot = slots.getJSONObject(i); String slotId = text(slot, "id"); if (slotId.equals(selectedId)) selected = slot; ui.button(info, (slotId.equals(selectedId) ? "✓ " : "") + text(slot, "time") + " · " + ui.money(slot, "priceRubles", false), () -> ui.navigate(withParam(uri, "slotId", slotId, "requestId", param(uri, "requestId").isEmpty() ? UUID.randomUUID().toString() : param(uri, "requestId")))).setContentDescription("Выбрать время: " + text(slot, "time")); }
            // The pet name field and the submit button appear only after a slot from the loaded
            // list matches slotId.
            if (selected == null) { ui.text(info, "Выберите свободное время", 17, false); return; }
            EditText petName = ui.draft(info, "Кличка питомца", 80);
            // A one-element array lets the click handler reach the button that is being created by
            // this same call.
            Button[] submit = new Button[1];
            // The lambda needs an effectively final copy, because selected is reassigned inside
            // the loop.
            JSONObject slot = selected;
            submit[0] = ui.button(info, "Подтвердить запись", () -> {
                String name = petName.getText().toString().trim();
                // An empty or whitespace-only pet name stops the submit and puts the error on the
                // field.
                if (name.isEmpty()) { petName.setError("Введите кличку питомца"); petName.requestFocus(); return; }
                // Disabled before the request to block a second tap. The last callback turns it
                // back on.
                submit[0].setEnabled(false);
                JSONObject body = ui.json("action", "book", "slug", serviceSlug, "offerId", offerId, "slotId", text(slot, "id"), "requestId", param(uri, "requestId"), "petName", name, "name", text(offer, "name"), "city", text(offer, "city"), "address", text(offer, "address"));
                // On success the draft is cleared and the screen moves to the customer's bookings.
                // On failure a hint is appended and the draft is not cleared.
                ui.request("/api/mobile/activity", body, after -> { ui.clearDraft(); Toast.makeText(ui.activity, "Запись подтверждена", Toast.LENGTH_LONG).show(); ui.navigate("/account/bookings"); }, () -> ui.text(ui.body, "Проверьте «Мои записи» перед повтором. Кличка сохранена.", 16, false), () -> submit[0].setEnabled(true));
            });
        });
    }

    private void notifications(Uri uri) {
        ui.text(ui.toolbar, "Уведомления", 25, true);
        // Only the exact string "true" turns on the unread filter.
        boolean unread = param(uri, "unread").equals("true");
        // The toggle builds a fresh URL, so page and any other query values are dropped.
        ui.button(ui.body, unread ? "Показать все" : "Только непрочитанные", () -> ui.navigate("/notifications?unread=" + !unread));
        get("section=notifications" + q("page", page(uri)) + q("unread", String.valueOf(unread)), response -> {
            ui.text(ui.body, "Непрочитанных: " + response.optInt("unread"), 17, true);
            JSONArray items = response.getJSONArray("items");
            if (items.length() == 0) ui.text(ui.body, "На этой странице уведомлений нет", 18, false);
            // "Посмотреть" sends openNotice and follows the returned href only when
            // NativeMarketplace.supports accepts it. Otherwise it notes in the card that the
            // notice was read. The separate mark-read button appears only while readAt is null.
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); LinearLayout card = ui.card(); ui.text(card, text(item, "title"), 21, true); ui.text(card, text(item, "context"), 15, true); ui.text(card, text(item, "body"), 17, false); ui.button(card, "Посмотреть", () -> { ui.request("/api/mobile/activity", ui.json("action", "openNotice", "id", text(item, "id")), after -> { String href = text(after, "href"); if (!href.isEmpty() && NativeMarketplace.supports(href)) ui.navigate(href); else ui.text(card, "Уведомление прочитано. Связанный раздел ещё переносится в приложение.", 16, false); }, ui::render); }); if (item.isNull("readAt")) confirmed(card, "Отметить прочитанным", ui.json("action", "readNotice", "id", text(item, "id"))); }
            ui.pages(response, uri);
            // Sends readAllNotices with no id; it is added after the list and pager.
            confirmed(ui.body, "Отметить все прочитанными", ui.json("action", "readAllNotices"));
        });
    }

    private void sales(Uri uri) {
        ui.text(ui.toolbar, "Заявки покупателей", 25, true);
        String kennelId = param(uri, "kennelId");
        // Sales requests are listed per kennel, so an empty kennelId shows the kennel picker
        // instead.
        if (kennelId.isEmpty()) { profiles(uri, "kennel", "kennelId"); return; }
        // Base URL for this kennel; the list and detail links append their own "&..." pieces to
        // it.
        String salesUrl = "/account/sales?kennelId=" + ui.enc(kennelId);
        ui.button(ui.body, "Другой питомник", () -> ui.navigate("/account/sales"));
        get("section=sales" + q("kennelId", kennelId) + q("page", page(uri)) + q("id", param(uri, "id")), response -> {
            // An id parameter switches to detail mode, where the response holds one "item" instead
            // of "items".
            if (!param(uri, "id").isEmpty()) {
                JSONObject item = response.getJSONObject("item"); LinearLayout card = saleCard(item);
                String id = text(item, "id"); JSONObject buyer = item.optJSONObject("buyer");
                ui.text(card, "Покупатель: " + text(buyer, "name"), 17, true); ui.text(card, text(buyer, "phone"), 17, false); ui.button(card, "Обсудить в чате", () -> ui.navigate("/messages/SALE/" + ui.enc(id)));
                if (text(item, "status").equals("PENDING")) {
                    EditText reply = ui.draft(card, "Ответ покупателю (необязательно)", 1000);
                    ui.text(card, "Принятие заявки резервирует собаку за покупателем.", 16, false);
                    // One button per decision, each behind its own confirm dialog. The reply text
                    // is read at tap time, so edits made after rendering are sent.
                    for (String decision : new String[]{"ACCEPTED", "DECLINED"}) ui.button(card, decision.equals("ACCEPTED") ? "Принять и зарезервировать" : "Отклонить заявку", () -> ui.confirm(decision.equals("ACCEPTED") ? "Зарезервировать собаку за этим покупателем?" : "Отклонить заявку?", () -> ui.request("/api/mobile/activity", ui.json("action", "answerSale", "kennelId", kennelId, "id", id, "answer", decision, "responseMsg", reply.getText().toString()), after -> { ui.clearDraft(); Toast.makeText(ui.activity, "Ответ сохранён", Toast.LENGTH_SHORT).show(); ui.render(); }, ui::render)));
                }
                ui.button(card, "К заявкам покупателей", () -> ui.navigate(salesUrl));
                return;
            }
            JSONArray items = response.getJSONArray("items");
            if (items.length() == 0) ui.text(ui.body, "На этой странице заявок нет", 18, false);
            // For example, with kennelId 7 and item id 9, the link becomes
            // /account/sales?kennelId=7&id=9.
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); LinearLayout card = saleCard(item); ui.text(card, "Покупатель: " + text(item.optJSONObject("buyer"), "name"), 17, false); ui.button(card, "Открыть заявку", () -> ui.navigate(salesUrl + q("id", text(item, "id")))); }
            ui.pages(response, uri);
        });
    }

    /**
     * Shared header for list and detail sale cards: dog name, mapped status and the buyer's
     * message.
     */
    private LinearLayout saleCard(JSONObject item) { LinearLayout card = ui.card(); ui.text(card, text(item.optJSONObject("dog"), "name"), 21, true); ui.text(card, ui.status(text(item, "status")), 18, true); ui.text(card, text(item, "message"), 17, false); return card; }

    private void mating(Uri uri) {
        ui.text(ui.toolbar, "Заявки на вязку", 25, true);
        String kennelId = param(uri, "kennelId");
        if (kennelId.isEmpty()) { profiles(uri, "kennel", "kennelId"); return; }
        String matingUrl = "/account/mating?kennelId=" + ui.enc(kennelId);
        ui.button(ui.body, "Другой питомник", () -> ui.navigate("/account/mating"));
        // The step check comes before the id check, so a URL with both shows the wizard.
        if (!param(uri, "step").isEmpty()) { wizard(uri, matingUrl); return; }
        if (!param(uri, "id").isEmpty()) { matingDetail(uri, matingUrl); return; }
        boolean outgoing = param(uri, "direction").equals("outgoing");
        // The direction toggle rebuilds from matingUrl, so page is dropped; any direction other
        // than "outgoing" counts as incoming.
        ui.button(ui.body, outgoing ? "Показать входящие" : "Показать отправленные", () -> ui.navigate(matingUrl + "&direction=" + (outgoing ? "incoming" : "outgoing")));
        ui.button(ui.body, "Предложить вязку", () -> ui.navigate(matingUrl + "&step=mine"));
        ui.text(ui.body, outgoing ? "Отправленные заявки" : "Входящие заявки", 20, true);
        get("section=mating" + q("kennelId", kennelId) + q("direction", outgoing ? "outgoing" : "incoming") + q("page", page(uri)), response -> {
            JSONArray items = response.getJSONArray("items");
            if (items.length() == 0) ui.text(ui.body, "На этой странице заявок нет", 18, false);
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); LinearLayout card = ui.card(); ui.text(card, text(item.optJSONObject("dog"), "name"), 21, true); ui.text(card, text(item.optJSONObject("partner"), "name"), 17, false); ui.text(card, ui.status(text(item, "status")), 17, true); ui.text(card, text(item, "message"), 16, false); ui.button(card, "Открыть заявку", () -> ui.navigate(matingUrl + q("id", text(item, "id")))); }
            ui.pages(response, uri);
        });
    }

    private void matingDetail(Uri uri, String backUrl) {
        get("section=mating" + q("kennelId", param(uri, "kennelId")) + q("id", param(uri, "id")), response -> {
            // receiver comes from the response, not the URI, and decides whether the answer
            // buttons or the withdraw button is shown.
            JSONObject item = response.getJSONObject("item"); boolean receiver = response.optBoolean("receiver"); LinearLayout card = ui.card();
            ui.text(card, ui.status(text(item, "status")), 21, true); ui.text(card, "Предлагает: " + text(item.optJSONObject("fromKennel"), "name"), 18, true); dog(card, item.optJSONObject("dog")); ui.text(card, "Партнёр: " + text(item.optJSONObject("toKennel"), "name"), 18, true); dog(card, item.optJSONObject("targetDog")); ui.text(card, text(item, "message"), 17, false); ui.text(card, text(item, "responseMsg"), 17, false);
            String kennelId = param(uri, "kennelId"); String id = text(item, "id");
            ui.button(card, "Обсудить в чате", () -> ui.navigate("/messages/MATING/" + ui.enc(id)));
            // The else belongs to the inner receiver check, so withdraw appears only for a pending
            // request the viewer did not receive. Each answer button disables itself until its
            // request finishes.
            if (text(item, "status").equals("PENDING")) if (receiver) { EditText reply = ui.draft(card, "Ответ отправителю (необязательно)", 1000); for (String decision : new String[]{"ACCEPTED", "DECLINED"}) { Button[] button = new Button[1]; button[0] = ui.button(card, decision.equals("ACCEPTED") ? "Принять заявку" : "Отклонить заявку", () -> { button[0].setEnabled(false); ui.request("/api/mobile/activity", ui.json("action", "answerMating", "kennelId", kennelId, "id", id, "answer", decision, "responseMsg", reply.getText().toString()), after -> { ui.clearDraft(); Toast.makeText(ui.activity, "Ответ сохранён", Toast.LENGTH_SHORT).show(); ui.render(); }, ui::render, () -> button[0].setEnabled(true)); }); } } else confirmed(card, "Отозвать заявку", ui.json("action", "cancelMating", "kennelId", kennelId, "id", id));
            // Both close actions share one action name and differ only in outcome.
            if (text(item, "status").equals("ACCEPTED")) { confirmed(card, "Завершить вязку", ui.json("action", "closeMating", "kennelId", kennelId, "id", id, "outcome", "COMPLETED")); confirmed(card, "Отменить вязку", ui.json("action", "closeMating", "kennelId", kennelId, "id", id, "outcome", "CANCELLED")); }
            ui.button(card, "К списку заявок", () -> ui.navigate(backUrl));
        });
    }

    /**
     * A null dog shows a placeholder, so an unset target dog still gets a line.
     */
    private void dog(LinearLayout parent, JSONObject dog) { ui.text(parent, dog == null ? "Собака-партнёр не выбрана" : text(dog, "name") + " · " + text(dog.optJSONObject("breed"), "name"), 17, false); }

    /**
     * Steps run mine, then kennels, then partners, then compose. Each pick stores an id and label
     * in the query, so later steps read earlier choices straight from the URI.
     */
    private void wizard(Uri uri, String backUrl) {
        String step = param(uri, "step"); String kennelId = param(uri, "kennelId");
        // Compose needs no load; it sends sendMating from the stored query ids. On success it
        // opens the outgoing list, and on failure the draft text is kept.
        if (step.equals("compose")) { LinearLayout card = ui.card(); ui.text(card, "Новое предложение вязки", 22, true); ui.text(card, "Ваша собака: " + param(uri, "dogLabel") + "\nПитомник: " + param(uri, "kennelLabel") + "\nПартнёр: " + param(uri, "targetLabel"), 17, false); EditText message = ui.draft(card, "Сообщение владельцу (необязательно)", 1000); Button[] send = new Button[1]; send[0] = ui.button(card, "Отправить предложение", () -> { send[0].setEnabled(false); ui.request("/api/mobile/activity", ui.json("action", "sendMating", "kennelId", kennelId, "dogId", param(uri, "dogId"), "toKennelId", param(uri, "toKennelId"), "targetDogId", param(uri, "targetDogId"), "message", message.getText().toString()), response -> { ui.clearDraft(); Toast.makeText(ui.activity, "Предложение отправлено", Toast.LENGTH_SHORT).show(); ui.navigate(backUrl + "&direction=outgoing"); }, () -> ui.text(ui.body, "Проверьте отправленные заявки перед повтором. Текст сохранён.", 16, false), () -> send[0].setEnabled(true)); }); return; }
        // Any step other than mine or kennels gets the third heading, and it also loads options
        // with that step as kind.
        ui.text(ui.body, step.equals("mine") ? "1. Выберите свою собаку" : step.equals("kennels") ? "2. Выберите питомник партнёра" : "3. Выберите собаку-партнёра", 20, true);
        // The search box is not a draft; "Найти" puts its text into q through withParam, which
        // also resets the page.
        EditText q = new EditText(ui.activity); q.setSingleLine(true); q.setHint("Поиск"); q.setText(param(uri, "q")); ui.body.addView(q); ui.button(ui.body, "Найти", () -> ui.navigate(withParam(uri, "q", q.getText().toString())));
        get("section=options" + q("kind", step) + q("kennelId", kennelId) + q("dogId", param(uri, "dogId")) + q("toKennelId", param(uri, "toKennelId")) + q("q", param(uri, "q")) + q("page", page(uri)), response -> {
            JSONArray items = response.getJSONArray("items");
            if (items.length() == 0) ui.text(ui.body, "Подходящих вариантов нет. Для отправки нужны опубликованный питомник и доступная для вязки собака.", 17, false);
            // Picking your own dog goes straight to compose when a partner kennel and dog are
            // already in the query, and to kennels otherwise. Every transition clears q so the old
            // search does not carry into the next list.
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); LinearLayout card = ui.card(); ui.text(card, text(item, "label"), 19, true); ui.button(card, "Выбрать", () -> { String next = step.equals("mine") ? withParam(uri, "step", param(uri, "targetDogId").isEmpty() || param(uri, "toKennelId").isEmpty() ? "kennels" : "compose", "dogId", text(item, "id"), "dogLabel", text(item, "label"), "q", null) : step.equals("kennels") ? withParam(uri, "step", "partners", "toKennelId", text(item, "id"), "kennelLabel", text(item, "label"), "q", null) : withParam(uri, "step", "compose", "targetDogId", text(item, "id"), "targetLabel", text(item, "label"), "q", null); ui.navigate(next); }); }
            ui.pages(response, uri);
        });
    }
}
