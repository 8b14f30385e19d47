/*
 * Covers a buyer's purchase requests, favourites and wallet in MainActivity, each test with a
 * newly registered account so no records carry over. Screens are driven through CareTesting,
 * AppTesting and ConversationsTest helpers; CareTesting.until polls a condition, since server
 * answers reach the screen asynchronously.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.field;
import static ru.dorvinix.app.CareTesting.shows;
import static ru.dorvinix.app.CareTesting.texts;
import static ru.dorvinix.app.CareTesting.until;
import static ru.dorvinix.app.CareTesting.waitFor;
import static ru.dorvinix.app.ConversationsTest.card;
import static ru.dorvinix.app.ConversationsTest.holds;
import static ru.dorvinix.app.AppTesting.open;
import static ru.dorvinix.app.ConversationsTest.press;
import static ru.dorvinix.app.ConversationsTest.written;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A buyer's own records in the app: purchase requests, favourites and the wallet. */
@RunWith(RobolectricTestRunner.class)
public class AccountRecordsTest {
    /**
     * Registers and signs in a new account on each call, so every test starts with no requests,
     * favourites or money.
     */
    private static ActivityController<MainActivity> fresh() throws Exception {
        return AppTesting.signedIn(AppTesting.register("Покупатель"));
    }

    @Test public void aPurchaseRequestIsListedOpenedDiscussedAndCancelled() throws Exception {
        ActivityController<MainActivity> app = fresh();
        MainActivity main = app.get();
        open(app, "/dogs/302");
        waitFor(main, "Заявка на покупку");
        field(main, "Сообщение владельцу (необязательно)").setText("Хотим забрать Бриза в июне.");
        AppTesting.press(main, "Отправить заявку");
        // The request shows up as a card in the list, found by the message text it was sent with.
        ViewGroup listed = card(main, "Хотим забрать Бриза в июне.");
        assertTrue(holds(listed, "Бриз") && holds(listed, "Ожидает ответа"));
        press(listed, "Открыть заявку");
        waitFor(main, "Северное сияние · Москва");
        assertTrue(shows(main, "Сибирский хаски") && shows(main, "Создана: "));
        click(main, "Обсудить в чате");
        waitFor(main, "Заявка на покупку: Бриз · Анна Северова");
        // The message sent with the request is the first one in its chat.
        until(() -> written(main, "Хотим забрать Бриза в июне."));
        ConversationsTest.send(main, "Какие прививки уже сделаны?");
        click(main, "‹ Назад");
        click(main, "Отменить заявку");
        ConversationsTest.confirm();
        waitFor(main, "Отменена");
        // A cancelled request no longer offers cancelling.
        assertFalse(shows(main, "Отменить заявку"));
        click(main, "Обсудить в чате");
        // After cancelling, the chat is closed to new messages but keeps what was written.
        waitFor(main, "Переписка закрыта");
        assertTrue(written(main, "Какие прививки уже сделаны?"));
    }

    @Test public void favouritesAddedFromADogAndAKennelAreRemovedFromTheList() throws Exception {
        ActivityController<MainActivity> app = fresh();
        MainActivity main = app.get();
        open(app, "/dogs/303");
        click(main, "В избранное");
        // Waiting for each toast keeps the second add from starting before the first one has been
        // answered; the count then shows both adds succeeded.
        until(() -> ShadowToast.shownToastCount() == 1);
        open(app, "/kennels/belye-nochi");
        waitFor(main, "Написать питомнику");
        click(main, "В избранное");
        until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        AppTesting.tab(main, "Аккаунт");
        click(main, "Избранное");
        waitFor(main, "Вега");
        assertTrue(shows(main, "Белые ночи"));
        click(main, "Убрать из избранного");
        // The first button removes the dog, leaving one button and only the kennel listed.
        until(() -> texts(main, "Убрать из избранного").size() == 1 && !shows(main, "Вега"));
        click(main, "Убрать из избранного");
        waitFor(main, "Пока ничего нет в избранном");
        assertFalse(shows(main, "Белые ночи"));
    }

    @Test public void theWalletShowsTheBalanceAndItsHistory() throws Exception {
        MainActivity main = fresh().get();
        AppTesting.tab(main, "Аккаунт");
        click(main, "Мой баланс");
        waitFor(main, "Доступный остаток");
        // A new account's wallet is empty: nothing but billing puts money in it.
        assertTrue(shows(main, "0,00") && shows(main, "Тестовый режим") && shows(main, "История операций"));
        // The history is waited for separately, as it can appear after the balance.
        waitFor(main, "Операций пока нет");
    }
}
