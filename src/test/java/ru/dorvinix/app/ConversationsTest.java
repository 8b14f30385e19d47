/*
 * Drives the signed-in app through its chat screens and switches accounts between steps, so each
 * side's view of the same conversation is checked. The static helpers find views by their text.
 * `written` skips `EditText` matches, so text still sitting in the composer does not count as a
 * shown message. `card` climbs from such a text to its parent container, and `holds` and `press`
 * then look only inside that container. Helpers that click either idle the main looper or poll
 * with `until`, so no fixed sleeps are needed. Names carry `nanoTime` suffixes so repeated runs on
 * the shared server find their own cards.
 */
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Conversations between two users in the app: a dog's owner and a service provider. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
    /**
     * Passed as the password when switching back to an account made by `AppTesting.register`, as
     * the first test does.
     */
    static final String GUEST = AppTesting.GUEST;

    /** Shown as text, not only typed into a field. */
    static boolean written(MainActivity main, String text) {
        // One match that is not a field is enough, even if the same text is also typed in the
        // composer.
        return texts(main, text).stream().anyMatch(view -> !(view instanceof EditText));
    }

    /** Types into the chat's composer and sends; the conversation reloads with the message. */
    static void send(MainActivity main, String text) throws Exception {
        // Waits until the composer exists, because `send` is often called right after navigation
        // while the chat screen is still loading.
        until(() -> !all(main.getWindow().getDecorView(), EditText.class).isEmpty());
        field(main, "Ваше сообщение").setText(text);
        AppTesting.press(main, "Отправить");
        // Both conditions are needed. The text shown outside the field proves the conversation
        // reloaded, and the empty composer keeps a following `send` from typing next to the old
        // text.
        until(() -> written(main, text) && field(main, "Ваше сообщение").getText().length() == 0);
    }

    /** The card that holds a text containing these words. */
    static ViewGroup card(MainActivity main, String words) throws Exception {
        // Polls first because `cardOf` does not wait and fails at once when the text is absent.
        until(() -> written(main, words));
        return cardOf(main, words);
    }

    static ViewGroup cardOf(MainActivity main, String words) {
        // Takes the first non-field view with the words and returns its direct parent. `get()`
        // throws `NoSuchElementException` when there is no such view.
        return (ViewGroup) texts(main, words).stream().filter(view -> !(view instanceof EditText)).findFirst().get().getParent();
    }

    static boolean holds(ViewGroup card, String text) {
        // Compares the whole text for equality, so a label that only contains the text does not
        // count.
        return all(card, TextView.class).stream().anyMatch(view -> ((TextView) view).getText().toString().equals(text));
    }

    static void press(ViewGroup card, String label) {
        // Throws `NoSuchElementException` if no button in the card has exactly this label. Idling
        // the looper afterwards runs the work the click posted before the next check.
        all(card, Button.class).stream().filter(view -> ((Button) view).getText().toString().equals(label)).findFirst().get().performClick();
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        // Accepts the most recently shown alert dialog, so it must follow the click that opened
        // that dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void aBuyerWritesToTheOwnerWhoSeesItUnreadAndAnswers() throws Exception {
        // The unique name lets the owner's chat list be searched for this buyer's card without
        // matching older runs.
        String buyer = "Вера " + System.nanoTime(), email = AppTesting.register(buyer);
        ActivityController<MainActivity> app = signedIn(email);
        MainActivity main = app.get();
        open(app, "/dogs/301");
        click(main, "Написать владельцу");
        waitFor(main, "Собака «Аврора» · Анна Северова");
        // An empty message is not sent.
        AppTesting.press(main, "Отправить");
        // `String.valueOf` turns a missing error into the text "null", so the assertion fails
        // instead of throwing.
        assertEquals("Введите сообщение", String.valueOf(field(main, "Ваше сообщение").getError()));
        // No message carries the own-sender prefix yet, so the empty press sent nothing.
        assertFalse(shows(main, "Вы · "));
        send(main, "Здравствуйте! Аврора ещё ищет дом?");
        send(main, "Можно приехать в субботу?");

        switchTo(main, "anna@kennel.example", "Sever-2024");
        AppTesting.tab(main, "Чат");
        ViewGroup dialog = card(main, buyer);
        // Two messages were sent and none read, so the card counts 2 and previews the later one.
        assertTrue(holds(dialog, "Новых сообщений: 2") && holds(dialog, "Можно приехать в субботу?"));
        press(dialog, "Открыть диалог");
        until(() -> written(main, "Здравствуйте! Аврора ещё ищет дом?"));
        click(main, "Отметить прочитанным");
        AppTesting.tab(main, "Чат");
        // The list is reopened and polled until this buyer's card no longer shows the unread count
        // of 2.
        until(() -> written(main, buyer) && !holds(cardOf(main, buyer), "Новых сообщений: 2"));
        press(card(main, buyer), "Открыть диалог");
        send(main, "Да, приезжайте к полудню.");

        switchTo(main, email, GUEST);
        AppTesting.tab(main, "Чат");
        ViewGroup answered = card(main, "Анна Северова");
        // The single reply is unread on the buyer's side, so the count here is 1.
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
        // The 31 replies go straight to the API with this session. The screen then splits them
        // into a latest page holding 31 but not 1, and an earlier page holding 1 but not 2. The
        // trailing dot keeps "Сообщение 1." from matching "Сообщение 11.".
        for (int i = 1; i <= 31; i++) ShopTesting.request("/api/mobile/chat", new JSONObject().put("action", "reply")
                .put("kind", chat.getString("kind")).put("requestId", chat.getString("id")).put("body", "Сообщение " + i + "."));
        // Needed because the messages arrived outside the UI, so the open conversation has not
        // reloaded.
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
        // The subject is prefilled from the service card the enquiry started from.
        assertEquals("Комплексный груминг", field(main, "Тема запроса").getText().toString());
        field(main, "Ваше сообщение").setText("Шпиц, 3 года. Можно в четверг?");
        AppTesting.press(main, "Отправить запрос на услугу");
        waitFor(main, "Груминг-студия «Пушистик»: Комплексный груминг · Павел Грумов");
        until(() -> written(main, "Шпиц, 3 года. Можно в четверг?"));

        switchTo(main, "pavel@service.example", "Grum-2024");
        AppTesting.tab(main, "Аккаунт");
        click(main, "Запросы на услуги");
        // The provider's list is searched by the studio and this run's unique customer name.
        press(card(main, "Груминг-студия «Пушистик» · " + customer), "Открыть запрос");
        waitFor(main, "Запрос открыт");
        click(main, "Обсудить в чате");
        send(main, "Да, в четверг в 11:00.");
        click(main, "‹ Назад");
        click(main, "Закрыть запрос");
        // Closing asks for confirmation, and only accepting the dialog sends it.
        confirm();
        waitFor(main, "Запрос закрыт");
        assertFalse(shows(main, "Закрыть запрос"));
        click(main, "Обсудить в чате");
        // After closing, the chat opens read-only, but the reply sent before stays visible.
        waitFor(main, "Переписка закрыта");
        assertTrue(written(main, "Да, в четверг в 11:00."));
    }
}
