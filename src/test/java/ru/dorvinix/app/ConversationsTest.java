package ru.dorvinix.app;

import static ru.dorvinix.app.AppTesting.open;
import static ru.dorvinix.app.AppTesting.signedIn;
import static ru.dorvinix.app.AppTesting.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dorvinix.app.CareTesting.all;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.field;
import static ru.dorvinix.app.CareTesting.shows;
import static ru.dorvinix.app.CareTesting.texts;
import static ru.dorvinix.app.CareTesting.until;
import static ru.dorvinix.app.CareTesting.waitFor;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Conversations between two users in the app: a dog's owner, a service provider, and the server's rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
    static final String GUEST = AppTesting.GUEST;

    /** Shown as text, not only typed into a field. */
    static boolean written(MainActivity main, String text) {
        return texts(main, text).stream().anyMatch(view -> !(view instanceof EditText));
    }

    /** Types into the chat's composer and sends; the conversation reloads with the message. */
    static void send(MainActivity main, String text) throws Exception {
        until(() -> !all(main.getWindow().getDecorView(), EditText.class).isEmpty());
        field(main, "Ваше сообщение").setText(text);
        AppTesting.press(main, "Отправить");
        until(() -> written(main, text) && field(main, "Ваше сообщение").getText().length() == 0);
    }

    /** The card that holds a text containing these words. */
    static ViewGroup card(MainActivity main, String words) throws Exception {
        until(() -> written(main, words));
        return cardOf(main, words);
    }

    static ViewGroup cardOf(MainActivity main, String words) {
        return (ViewGroup) texts(main, words).stream().filter(view -> !(view instanceof EditText)).findFirst().get().getParent();
    }

    static boolean holds(ViewGroup card, String text) {
        return all(card, TextView.class).stream().anyMatch(view -> ((TextView) view).getText().toString().equals(text));
    }

    static void press(ViewGroup card, String label) {
        all(card, Button.class).stream().filter(view -> ((Button) view).getText().toString().equals(label)).findFirst().get().performClick();
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void aBuyerWritesToTheOwnerWhoSeesItUnreadAndAnswers() throws Exception {
        String buyer = "Вера " + System.nanoTime(), email = AppTesting.register(buyer);
        ActivityController<MainActivity> app = signedIn(email);
        MainActivity main = app.get();
        open(app, "/dogs/301");
        click(main, "Написать владельцу");
        waitFor(main, "Собака «Аврора» · Анна Северова");
        // An empty message is not sent.
        AppTesting.press(main, "Отправить");
        assertEquals("Введите сообщение", String.valueOf(field(main, "Ваше сообщение").getError()));
        assertFalse(shows(main, "Вы · "));
        send(main, "Здравствуйте! Аврора ещё ищет дом?");
        send(main, "Можно приехать в субботу?");

        switchTo(main, "anna@kennel.example", "Sever-2024");
        AppTesting.tab(main, "Чат");
        ViewGroup dialog = card(main, buyer);
        assertTrue(holds(dialog, "Новых сообщений: 2") && holds(dialog, "Можно приехать в субботу?"));
        press(dialog, "Открыть диалог");
        until(() -> written(main, "Здравствуйте! Аврора ещё ищет дом?"));
        click(main, "Отметить прочитанным");
        AppTesting.tab(main, "Чат");
        until(() -> written(main, buyer) && !holds(cardOf(main, buyer), "Новых сообщений: 2"));
        press(card(main, buyer), "Открыть диалог");
        send(main, "Да, приезжайте к полудню.");

        switchTo(main, email, GUEST);
        AppTesting.tab(main, "Чат");
        ViewGroup answered = card(main, "Анна Северова");
        assertTrue(holds(answered, "Новых сообщений: 1") && holds(answered, "Да, приезжайте к полудню."));
        press(answered, "Открыть диалог");
        until(() -> written(main, "Да, приезжайте к полудню.") && shows(main, "Анна Северова · "));
    }

    @Test public void olderMessagesOpenOnTheirOwnPage() throws Exception {
        ActivityController<MainActivity> app = signedIn(AppTesting.register("Гость"));
        MainActivity main = app.get();
        open(app, "/dogs/302");
        click(main, "Написать владельцу");
        waitFor(main, "Собака «Бриз» · Анна Северова");
        // More than a page of messages, sent by the app's client with this session.
        JSONObject chat = ShopTesting.request("/api/chats", null).getJSONArray("items").getJSONObject(0);
        for (int i = 1; i <= 31; i++) ShopTesting.request("/api/mobile/chat", new JSONObject().put("action", "reply")
                .put("kind", chat.getString("kind")).put("requestId", chat.getString("id")).put("body", "Сообщение " + i + "."));
        click(main, "Обновить диалог");
        until(() -> written(main, "Сообщение 31."));
        assertFalse(shows(main, "Сообщение 1."));
        click(main, "Более ранние сообщения");
        until(() -> written(main, "Сообщение 1."));
        assertFalse(shows(main, "Сообщение 2."));
        click(main, "К последним сообщениям");
        until(() -> written(main, "Сообщение 31."));
    }

    @Test public void aServiceEnquiryIsAnsweredInItsChatAndClosed() throws Exception {
        String customer = "Ирина " + System.nanoTime();
        ActivityController<MainActivity> app = signedIn(AppTesting.register(customer));
        MainActivity main = app.get();
        open(app, "/services/pushistik");
        press(card(main, "Комплексный груминг"), "Запрос об этой услуге");
        waitFor(main, "Тема запроса");
        assertEquals("Комплексный груминг", field(main, "Тема запроса").getText().toString());
        field(main, "Ваше сообщение").setText("Шпиц, 3 года. Можно в четверг?");
        AppTesting.press(main, "Отправить запрос на услугу");
        waitFor(main, "Груминг-студия «Пушистик»: Комплексный груминг · Павел Грумов");
        until(() -> written(main, "Шпиц, 3 года. Можно в четверг?"));

        switchTo(main, "pavel@service.example", "Grum-2024");
        AppTesting.tab(main, "Аккаунт");
        click(main, "Запросы на услуги");
        press(card(main, "Груминг-студия «Пушистик» · " + customer), "Открыть запрос");
        waitFor(main, "Запрос открыт");
        click(main, "Обсудить в чате");
        send(main, "Да, в четверг в 11:00.");
        click(main, "‹ Назад");
        click(main, "Закрыть запрос");
        confirm();
        waitFor(main, "Запрос закрыт");
        assertFalse(shows(main, "Закрыть запрос"));
        click(main, "Обсудить в чате");
        waitFor(main, "Переписка закрыта");
        assertTrue(written(main, "Да, в четверг в 11:00."));
    }

    private static int status(JSONObject body, String path) throws Exception {
        try { ShopTesting.request(path, body); return 200; } catch (MarketplaceClient.Failure failure) { return failure.status; }
    }

    @Test public void theServerRefusesWhatTheScreensMustNotDo() throws Exception {
        ShopTesting.signUp();
        Set<String> seen = new HashSet<>();
        for (int dog = 301; dog <= 311; dog++) seen.add(ShopTesting.request("/api/mobile/chat", new JSONObject().put("action", "contact")
                .put("target", "dog").put("id", String.valueOf(dog))).getString("href"));
        assertEquals(11, seen.size());
        // The inbox pages by its cursor: ten, then the one left.
        JSONObject first = ShopTesting.request("/api/chats", null), next = first.getJSONObject("next");
        JSONObject rest = ShopTesting.request("/api/chats?before=" + Uri.encode(next.getString("before")) + "&id=" + next.getString("id")
                + "&cursorKind=" + next.getString("cursorKind"), null);
        JSONArray items = first.getJSONArray("items");
        assertEquals(10, items.length());
        assertEquals(1, rest.getJSONArray("items").length());
        assertTrue(rest.isNull("next"));
        for (int i = 0; i < 10; i++) seen.remove("/messages/DOG/" + items.getJSONObject(i).getString("id"));
        assertEquals(Set.of("/messages/DOG/" + rest.getJSONArray("items").getJSONObject(0).getString("id")), seen);
        String kind = "DOG", id = items.getJSONObject(0).getString("id");
        JSONObject reply = new JSONObject().put("action", "reply").put("kind", kind).put("requestId", id);
        assertEquals(400, status(new JSONObject(reply.toString()).put("body", "   "), "/api/mobile/chat"));
        assertEquals(404, status(new JSONObject(reply.toString()).put("requestId", "none").put("body", "Привет"), "/api/mobile/chat"));
        // A purchase request: once while it waits, only for a dog on sale, cancelled once.
        JSONObject sale = new JSONObject().put("action", "sale").put("dogId", "303").put("message", "");
        String request = ShopTesting.request("/api/mobile/requests", sale).getString("id");
        assertEquals(409, status(sale, "/api/mobile/requests"));
        assertEquals(404, status(new JSONObject().put("action", "sale").put("dogId", "304"), "/api/mobile/requests"));
        JSONObject cancel = new JSONObject().put("action", "cancelSale").put("id", request);
        assertEquals(200, status(cancel, "/api/mobile/requests"));
        assertEquals(409, status(cancel, "/api/mobile/requests"));
        // A service enquiry without a subject comes back with the field marked.
        JSONObject refused = ShopTesting.request("/api/mobile/enquiries", new JSONObject().put("action", "create").put("providerId", "201")
                .put("offerId", "").put("subject", "").put("body", "Вопрос"));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Укажите тему", refused.getJSONObject("fields").getString("subject"));
        // "Написать поставщику" opens one open enquiry's chat and comes back to it.
        JSONObject write = new JSONObject().put("action", "open").put("providerId", "202");
        String href = ShopTesting.request("/api/mobile/enquiries", write).getString("href");
        assertTrue(href.startsWith("/messages/SERVICE/") && href.equals(ShopTesting.request("/api/mobile/enquiries", write).getString("href")));
        // Another user sees neither the conversation nor the request.
        ShopTesting.signUp();
        assertEquals(403, status(null, "/api/chats?kind=" + kind + "&id=" + id));
        assertEquals(403, status(new JSONObject(reply.toString()).put("body", "Привет"), "/api/mobile/chat"));
        assertEquals(404, status(cancel, "/api/mobile/requests"));
        assertEquals(404, status(null, "/api/mobile/account?section=purchase&id=" + request));
    }
}
