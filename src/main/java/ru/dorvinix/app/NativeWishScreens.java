/*
 * Builds the native screens for puppy wishes: a buyer's own wishes at /dashboard/wishes and a
 * kennel's view of buyer demand at /account/demand. render checks the path and query, then hands
 * off to one screen method. All navigation state lives in the URI query string, and change
 * rebuilds that string for the next step. Reads go to /api/mobile/wishes with a section parameter,
 * and writes post a JSON body with an action field to the same endpoint. Widget building, requests
 * and navigation are all delegated to the shared NativeMarketplace instance.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWishScreens {
    private final NativeMarketplace ui;

    NativeWishScreens(NativeMarketplace ui) { this.ui = ui; }

    /**
     * Uses an exact string match, so a trailing slash or any other path fails, and render then
     * returns false without drawing anything.
     */
    static boolean supports(String path) {
        return path.equals("/dashboard/wishes") || path.equals("/account/demand");
    }

    private String query(Uri uri, String name) { return ui.query(uri, name); }
    private String optString(JSONObject object, String key) { return ui.s(object, key); }
    private String param(String name, String value) { return "&" + name + "=" + ui.enc(value); }
    /**
     * A missing or empty page parameter falls back to "1".
     */
    private String page(Uri uri) { return query(uri, "page").isEmpty() ? "1" : query(uri, "page"); }

    /**
     * Copies every current query parameter except page, then applies name/value pairs in order,
     * where a null value removes that name. For example, /dashboard/wishes?q=ter&page=3 with ("q",
     * "lab") becomes /dashboard/wishes?q=lab, so a changed filter starts again at the first page.
     * The pairs array must have an even length, or reading pairs[index + 1] throws.
     */
    private String change(Uri uri, String... pairs) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals("page")) query.put(name, query(uri, name));
        }
        for (int index = 0; index < pairs.length; index += 2) {
            String value = pairs[index + 1];
            if (value == null) query.remove(pairs[index]);
            else query.put(pairs[index], value);
        }
        // Only the path is carried over, so the result is a relative link with no scheme or host.
        Uri.Builder builder = new Uri.Builder().path(uri.getPath());
        for (Map.Entry<String, String> entry : query.entrySet()) builder.appendQueryParameter(entry.getKey(), entry.getValue());
        return builder.build().toString();
    }

    /**
     * The body is null, and success goes to the loaded callback while the other handler is
     * ui.render.
     */
    private void get(String params, NativeMarketplace.Loaded loaded) {
        ui.request("/api/mobile/wishes?" + params, null, loaded, ui::render);
    }

    /**
     * The button first asks for confirmation, worded as the label plus "?". It then posts the
     * body, which was built when the button was created. On success it shows a toast and calls
     * ui.render so the changed status is drawn again.
     */
    private void mutate(LinearLayout parent, String label, JSONObject body) {
        ui.button(parent, label, () -> ui.confirm(label + "?", () ->
                ui.request("/api/mobile/wishes", body, response -> {
                    Toast.makeText(ui.activity, "Изменения сохранены", Toast.LENGTH_SHORT).show();
                    ui.render();
                }, ui::render)));
    }

    boolean render(Uri uri) {
        String path = uri.getPath();
        if (!supports(path)) return false;
        ui.text(ui.toolbar, path.equals("/account/demand") ? "Спрос на щенков" : "Мои пожелания", 25, true);
        if (path.equals("/account/demand")) demand(uri);
        else if (query(uri, "new").equals("1")) {
            if (query(uri, "breedId").isEmpty()) breeds(uri);
            else create(uri);
        } else buyer(uri);
        return true;
    }

    private void breeds(Uri uri) {
        LinearLayout card = ui.card();
        ui.text(card, "Какую породу вы ищете?", 22, true);
        EditText search = new EditText(ui.activity);
        search.setSingleLine(true);
        search.setHint("Название породы");
        // The field is prefilled from q, so coming back to this screen keeps the last search text.
        search.setText(query(uri, "q"));
        card.addView(search);
        // Because change drops page, a new search always starts on page 1.
        ui.button(card, "Найти породу", () -> ui.navigate(change(uri, "q", search.getText().toString())));
        get("section=breeds" + param("q", query(uri, "q")) + param("page", page(uri)), response -> {
            JSONArray breeds = response.getJSONArray("items");
            if (breeds.length() == 0) ui.text(ui.body, "Породы не найдены", 18, false);
            for (int i = 0; i < breeds.length(); i++) {
                JSONObject breed = breeds.getJSONObject(i);
                // Each button links straight to the create step with the breed's id and name. It
                // does not go through change, so q and page are left behind.
                ui.button(ui.body, optString(breed, "name"), () -> ui.navigate(
                        "/dashboard/wishes?new=1" + param("breedId", optString(breed, "id"))
                                + param("breedName", optString(breed, "name"))));
            }
            ui.pages(response, uri);
        });
    }

    private void create(Uri uri) {
        LinearLayout card = ui.card();
        // The heading comes from breedName in the URI and is not fetched again.
        ui.text(card, query(uri, "breedName"), 23, true);
        ui.text(card, "Пожелание увидят питомники с этой породой. Можно держать до трёх открытых пожеланий, срок — 45 дней.", 16, false);
        // Labels and values pair up by index. Submit maps the selected position back through
        // copies of these value arrays, so both copies must stay the same.
        Spinner genderView = ui.choice(card, "Пол щенка", "gender", new String[]{"Любой", "Кобель", "Сука"}, new String[]{"", "MALE", "FEMALE"});
        EditText cityView = ui.field(card, "Город (необязательно)", "city", 80, "", false);
        EditText priceView = ui.field(card, "Бюджет до, ₽ (необязательно)", "maxPrice", 9, "", true);
        Spinner ageView = ui.choice(card, "Возраст до", "maxAgeMonths",
                new String[]{"Любой возраст", "3 месяцев", "6 месяцев", "1 года", "2 лет"},
                new String[]{"", "3", "6", "12", "24"});
        EditText textView = ui.field(card, "Подробнее о пожелании", "text", 1000, "", false);
        // A one-element array lets the click lambda reach its own button, which only exists once
        // ui.button returns.
        Button[] submitRef = new Button[1];
        submitRef[0] = ui.button(card, "Опубликовать пожелание", () -> {
            String[] genderValues = {"", "MALE", "FEMALE"};
            String[] ageValues = {"", "3", "6", "12", "24"};
            // The button is disabled before the request so it can't be sent twice, and the last
            // callback turns it back on.
            submitRef[0].setEnabled(false);
            // Every field goes as a string, and an empty string means no limit. For example,
            // "Любой возраст" at position 0 sends maxAgeMonths "".
            JSONObject body = ui.json("action", "create", "breedId", query(uri, "breedId"),
                    "gender", genderValues[genderView.getSelectedItemPosition()],
                    "city", cityView.getText().toString(),
                    "maxPrice", priceView.getText().toString(),
                    "maxAgeMonths", ageValues[ageView.getSelectedItemPosition()],
                    "text", textView.getText().toString());
            // Success clears the draft, shows a toast and goes back to the wish list. The second
            // callback adds a notice that the inputs were kept, and the third re-enables the
            // button.
            ui.request("/api/mobile/wishes", body, response -> {
                ui.clearDraft();
                Toast.makeText(ui.activity, "Пожелание опубликовано", Toast.LENGTH_LONG).show();
                ui.navigate("/dashboard/wishes");
            }, () -> ui.text(ui.body, "Проверьте список пожеланий перед повтором. Введённые значения сохранены.", 16, false),
                    () -> submitRef[0].setEnabled(true));
        });
    }

    private void criteria(LinearLayout parent, JSONObject wish) {
        JSONObject breed = wish.optJSONObject("breed");
        ui.text(parent, optString(breed, "name"), 22, true);
        String gender = optString(wish, "gender");
        // Any non-empty gender other than MALE is shown with the female label.
        if (!gender.isEmpty()) ui.text(parent, gender.equals("MALE") ? "Кобель" : "Сука", 17, false);
        ui.text(parent, optString(wish, "city"), 17, false);
        // A null maxPrice or maxAgeMonths skips its line, but city and text are always added, even
        // when empty.
        if (!wish.isNull("maxPrice")) ui.text(parent, "Бюджет до " + ui.money(wish, "maxPrice", false), 17, false);
        if (!wish.isNull("maxAgeMonths")) ui.text(parent, "Возраст до " + wish.optInt("maxAgeMonths") + " мес.", 17, false);
        ui.text(parent, optString(wish, "text"), 17, false);
    }

    private void buyer(Uri uri) {
        ui.button(ui.body, "Создать пожелание", () -> ui.navigate("/dashboard/wishes?new=1"));
        // The whole encoded query is passed on, so page and every offers_<id> key reach the server
        // together.
        String params = "section=buyer" + (uri.getEncodedQuery() == null ? "" : "&" + uri.getEncodedQuery());
        get(params, response -> {
            JSONArray wishes = response.getJSONArray("items");
            if (wishes.length() == 0) ui.text(ui.body, "На этой странице пожеланий нет", 18, false);
            for (int i = 0; i < wishes.length(); i++) {
                JSONObject wish = wishes.getJSONObject(i);
                LinearLayout card = ui.card();
                criteria(card, wish);
                boolean open = optString(wish, "status").equals("OPEN");
                boolean expired = false;
                // A missing or unparseable expiresAt leaves expired false, so the wish counts as
                // unexpired.
                try { expired = Instant.parse(optString(wish, "expiresAt")).isBefore(Instant.now()); } catch (Exception ignored) {}
                // An expired wish shows "Срок истёк" whatever its status. Only an OPEN, unexpired
                // wish shows "Открыто".
                ui.text(card, open && !expired ? "Открыто" : expired ? "Срок истёк" : "Закрыто", 17, true);
                // The close action appears for every OPEN wish, including an expired one.
                if (open) mutate(card, "Закрыть пожелание", ui.json("action", "close", "id", optString(wish, "id")));
                JSONArray offers = wish.getJSONArray("offers");
                // The count comes from _count.offers, so it can be larger than the number of
                // offers listed on this page.
                ui.text(card, "Предложения · " + wish.optJSONObject("_count").optInt("offers"), 20, true);
                for (int j = 0; j < offers.length(); j++) {
                    JSONObject offer = offers.getJSONObject(j);
                    JSONObject kennel = offer.optJSONObject("kennel");
                    JSONObject dog = offer.optJSONObject("dog");
                    ui.text(card, optString(kennel, "name"), 19, true);
                    ui.text(card, optString(offer, "message"), 17, false);
                    ui.text(card, ui.status(optString(offer, "status")), 16, true);
                    if (dog != null) {
                        ui.text(card, optString(dog, "name") + " · " + ui.money(dog, "price", false), 17, false);
                        ui.button(card, "Карточка предложенной собаки", () -> ui.navigate("/dogs/" + ui.enc(optString(dog, "id"))));
                    }
                    ui.button(card, "Написать питомнику", () -> ui.request("/api/mobile/chat",
                            ui.json("action", "contact", "target", "kennel", "id", optString(kennel, "id")), contact -> {
                                String href = optString(contact, "href");
                                // The app only navigates when the returned href is a /messages/
                                // path; any other href is ignored.
                                if (href.startsWith("/messages/")) ui.navigate(href);
                            }, ui::render));
                    // Accept and decline appear only for SENT offers on a wish that is open and
                    // not expired.
                    if (open && !expired && optString(offer, "status").equals("SENT")) {
                        mutate(card, "Принять предложение", ui.json("action", "respond", "id", optString(offer, "id"), "answer", "accept"));
                        mutate(card, "Отклонить предложение", ui.json("action", "respond", "id", optString(offer, "id"), "answer", "decline"));
                    }
                }
                // Offer pages are tracked per wish under offers_<id>, with 20 offers per page. For
                // example, offerPage 2 with 45 offers shows "more" because 40 < 45. Page 3 has 60
                // ≥ 45, so it shows only "previous". The outer page is passed back in explicitly
                // because change would drop it.
                int offerPage = wish.optInt("offersPage", 1);
                int offerCount = wish.optJSONObject("_count").optInt("offers");
                String key = "offers_" + optString(wish, "id");
                if (offerPage > 1) ui.button(card, "Предыдущие предложения", () ->
                        ui.navigate(change(uri, "page", page(uri), key, String.valueOf(offerPage - 1))));
                if (offerPage * 20 < offerCount) ui.button(card, "Ещё предложения", () ->
                        ui.navigate(change(uri, "page", page(uri), key, String.valueOf(offerPage + 1))));
            }
            ui.pages(response, uri);
        });
    }

    /**
     * Without kennelId this lists kennels to choose from. With one, it shows that kennel's
     * matching wishes, or the offer flow when wishId is set.
     */
    private void demand(Uri uri) {
        String kennelId = query(uri, "kennelId");
        if (kennelId.isEmpty()) {
            // The kennel list comes from the activity endpoint, not the wishes endpoint.
            ui.request("/api/mobile/activity?section=profiles&kind=kennel" + param("page", page(uri)), null, response -> {
                JSONArray kennels = response.getJSONArray("items");
                if (kennels.length() == 0) ui.text(ui.body, "На этой странице питомников нет", 18, false);
                for (int i = 0; i < kennels.length(); i++) {
                    JSONObject kennel = kennels.getJSONObject(i);
                    ui.button(ui.body, optString(kennel, "name"), () ->
                            ui.navigate("/account/demand?kennelId=" + ui.enc(optString(kennel, "id"))));
                }
                ui.pages(response, uri);
            }, ui::render);
            return;
        }
        ui.button(ui.body, "Другой питомник", () -> ui.navigate("/account/demand"));
        // The offer flow keeps kennelId in the URI, which the offer request and the final redirect
        // both read.
        if (!query(uri, "wishId").isEmpty()) { offer(uri); return; }
        get("section=demand" + param("kennelId", kennelId), response -> {
            JSONObject access = response.getJSONObject("access");
            ui.text(ui.body, "Тариф: " + optString(access, "planName") + " · Всего пожеланий: " + response.optInt("total"), 17, true);
            JSONArray wishes = response.getJSONArray("wishes");
            if (wishes.length() == 0) ui.text(ui.body, "По породам питомника открытых пожеланий пока нет", 18, false);
            for (int i = 0; i < wishes.length(); i++) {
                JSONObject wish = wishes.getJSONObject(i);
                LinearLayout card = ui.card();
                criteria(card, wish);
                ui.text(card, optString(wish, "buyerName"), 17, true);
                // Phone and email are drawn only when the access object has canSeeContacts set.
                if (access.optBoolean("canSeeContacts")) {
                    ui.text(card, optString(wish, "buyerPhone"), 17, false);
                    ui.text(card, optString(wish, "buyerEmail"), 17, false);
                }
                // An existing myOfferId takes priority over canRespond, so a kennel can't offer
                // twice from this screen.
                if (!optString(wish, "myOfferId").isEmpty()) {
                    ui.text(card, "Вы уже отправили предложение", 17, true);
                } else if (wish.optBoolean("canRespond")) {
                    // change keeps kennelId, adds wishId and drops page.
                    ui.button(card, "Предложить щенка", () -> ui.navigate(change(uri, "wishId", optString(wish, "id"))));
                } else {
                    ui.text(card, "Ответы и подробные данные доступны по условиям тарифа.", 16, false);
                }
            }
        });
    }

    private void offer(Uri uri) {
        String dogId = query(uri, "dogId");
        // Without compose=1 the user picks a dog first. With it, the message form is shown.
        boolean compose = query(uri, "compose").equals("1");
        if (!compose) {
            ui.text(ui.body, "Выберите собаку для предложения", 20, true);
            // Setting dogId and dogName to null removes any earlier dog choice before composing.
            ui.button(ui.body, "Предложение без конкретной собаки", () -> ui.navigate(change(uri, "compose", "1", "dogId", null, "dogName", null)));
            get("section=dogs" + param("kennelId", query(uri, "kennelId")) + param("wishId", query(uri, "wishId")) + param("page", page(uri)), response -> {
                JSONArray dogs = response.getJSONArray("items");
                for (int i = 0; i < dogs.length(); i++) {
                    JSONObject dog = dogs.getJSONObject(i);
                    ui.button(ui.body, optString(dog, "label"), () -> ui.navigate(change(uri,
                            "compose", "1", "dogId", optString(dog, "id"), "dogName", optString(dog, "label"))));
                }
                ui.pages(response, uri);
            });
            return;
        }
        LinearLayout card = ui.card();
        ui.text(card, dogId.isEmpty() ? "Предложение без конкретной собаки" : query(uri, "dogName"), 21, true);
        // The message field comes from ui.draft, and it is cleared through ui.clearDraft after a
        // successful send.
        EditText messageView = ui.draft(card, "Сообщение покупателю", 1000);
        Button[] sendRef = new Button[1];
        sendRef[0] = ui.button(card, "Отправить предложение", () -> {
            sendRef[0].setEnabled(false);
            // An empty dogId is sent as it is when the offer names no particular dog.
            JSONObject body = ui.json("action", "offer", "id", query(uri, "wishId"),
                    "kennelId", query(uri, "kennelId"), "dogId", dogId,
                    "message", messageView.getText().toString());
            ui.request("/api/mobile/wishes", body, response -> {
                ui.clearDraft();
                Toast.makeText(ui.activity, "Предложение отправлено", Toast.LENGTH_LONG).show();
                // On success the app returns to the kennel's demand list, which drops wishId,
                // compose and the dog fields.
                ui.navigate("/account/demand?kennelId=" + ui.enc(query(uri, "kennelId")));
            }, () -> ui.text(ui.body, "Проверьте спрос перед повторной отправкой. Текст сохранён.", 16, false),
                    () -> sendRef[0].setEnabled(true));
        });
    }
}
