/*
 * Drives MainActivity through four journeys that each use two accounts: a booking that is
 * cancelled and then read in the provider's notices, a purchase request accepted with the dog
 * reserved, a mating proposal taken through its three choosing steps to completion, and a review
 * written after contact and then edited. Each test registers fresh accounts, signs one in with
 * AppTesting.signedIn and swaps accounts with switchTo on the same controller, so a later step
 * sees on the server what an earlier account made. Screens are reached by tapping labelled buttons
 * and tabs or by opening site paths as incoming links. Server replies arrive asynchronously, so
 * every check after an action polls through waitFor or until.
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
import static ru.dorvinix.app.ConversationsTest.GUEST;
import static ru.dorvinix.app.ConversationsTest.card;
import static ru.dorvinix.app.ConversationsTest.cardOf;
import static ru.dorvinix.app.ConversationsTest.confirm;
import static ru.dorvinix.app.ConversationsTest.holds;
import static ru.dorvinix.app.ConversationsTest.press;

import android.view.View;
import android.widget.Spinner;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Bookings, notifications, purchase and mating requests, reviews and profile statistics, run from
 * MainActivity against the stand-in server with two accounts each. The records made stay out of
 * the seed's counts: fresh kennels in Новосибирск, the offer on «Дружба» (no test counts its
 * services) and a review of «Волжская звезда», which no other test reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityScreensTest {
    /**
     * The controller of the running test. JUnit makes a new instance for each test, so it stays
     * null until signedIn returns.
     */
    private ActivityController<MainActivity> app;

    /**
     * Tears down in lifecycle order. The null check covers a test that failed before the app was
     * launched.
     */
    @After public void stop() { if (app != null) app.pause().stop().destroy(); }

    private MainActivity main() { return app.get(); }

    /**
     * Delivers the path as a new VIEW intent to the running activity rather than launching it
     * again.
     */
    private void open(String path) { AppTesting.open(app, path); }

    /**
     * Signs out through the account tab, signs the other account in, sets its PIN and waits for
     * the catalog, all on the same activity.
     */
    private void switchTo(String email, String password) throws Exception { AppTesting.switchTo(main(), email, password); }

    /**
     * Finds the spinner by its content description, not its position, then selects the first item
     * equal to the option. getItemAtPosition must return the option string itself for equals to
     * match.
     */
    private void choose(String label, String option) {
        for (View view : CareTesting.all(main().getWindow().getDecorView(), Spinner.class)) {
            Spinner spinner = (Spinner) view;
            // A spinner with another description is skipped whole. The method returns on the first
            // spinner whose description and option both match.
            if (label.contentEquals(spinner.getContentDescription()))
                for (int i = 0; i < spinner.getCount(); i++) if (option.equals(spinner.getItemAtPosition(i))) { spinner.setSelection(i); return; }
        }
        // Reached when no spinner has that label or none lists the option, so the message names
        // both.
        throw new AssertionError("No " + label + ": " + option);
    }

    /** A published kennel of the signed-in account with one beagle, made as the editors make them: {kennelId, dogId}. */
    private static String[] kennel(String name, String dog, String gender, String purpose) throws Exception {
        // The kennel is published (true) and belongs to whichever account is signed in, so callers
        // switch account before calling.
        String id = KennelScreensTest.kennel(name, true);
        // action "save" with an empty dogId makes a new dog, whose id comes back in the reply. The
        // birth date is computed from today, so the dog is two years old on any run date.
        return new String[]{id, ShopTesting.request("/api/mobile/dogs", new JSONObject().put("action", "save").put("kennelId", id).put("dogId", "")
                .put("name", dog).put("breed", "beagle").put("gender", gender).put("birthDate", LocalDate.now().minusYears(2).toString())
                .put("purpose", purpose).put("status", "AVAILABLE").put("price", "30000")).getString("dogId")};
    }

    @Test public void aCustomerBooksAProvidersNewTimeAndCancelsAndTheProviderIsNotified() throws Exception {
        // The customer name and the offer title carry System.nanoTime(), so cards found by text
        // belong to this run even when the server holds records from earlier runs.
        String customer = "Клиент " + System.nanoTime(), email = AppTesting.register(customer), offer = "Занятие " + System.nanoTime();
        app = AppTesting.signedIn("pavel@service.example", "Grum-2024");
        // "Найдено:" is the catalog's result count, shown once the first marketplace page has
        // loaded.
        waitFor(main(), "Найдено:");
        // The provider adds an offer and opens two times for it.
        AppTesting.tab(main(), "Аккаунт");
        click(main(), "Мои услуги");
        // The offer is added to this provider's page, which the customer later opens at
        // /services/druzhba.
        press(card(main(), "Кинологический центр «Дружба»"), "Открыть услуги");
        click(main(), "Добавить услугу");
        waitFor(main(), "Сохранить услугу");
        choose("Категория", "Дрессировка");
        field(main(), "Название услуги").setText(offer);
        field(main(), "Стоимость от, ₽ (необязательно)").setText("1500");
        click(main(), "Сохранить услугу");
        press(card(main(), offer), "Расписание записи");
        // The empty-schedule text shows that the new offer starts with no times.
        waitFor(main(), "Будущего времени записи пока нет");
        // Both times go into one field and are added with one press. The waits match only up to
        // "UTC+" because the offset depends on the time zone.
        field(main(), "Часы записи, например 10:00, 11:30").setText("10:00, 11:30");
        click(main(), "Добавить время записи");
        until(() -> shows(main(), "10:00 (UTC+") && shows(main(), "11:30 (UTC+"));
        // The customer books the first time from the provider's page; a pet name is asked first.
        switchTo(email, GUEST);
        open("/services/druzhba");
        press(card(main(), offer), "Выбрать время записи");
        waitFor(main(), "10:00 (UTC+");
        // Takes the first view whose text matches the 10:00 slot; the other slot starts with
        // 11:30, so it cannot match.
        texts(main(), "10:00 (UTC+").get(0).performClick();
        click(main(), "Подтвердить запись");
        // The first confirmation, made without a pet name, must be refused with an error on that
        // field. The booking goes through only on the second press.
        assertEquals("Введите кличку питомца", String.valueOf(field(main(), "Кличка питомца").getError()));
        field(main(), "Кличка питомца").setText("Рекс");
        click(main(), "Подтвердить запись");
        waitFor(main(), "Мои записи на услуги");
        // A new booking is confirmed at once, without any step by the provider.
        assertTrue(holds(card(main(), offer), "Подтверждена"));
        press(cardOf(main(), offer), "Отменить запись");
        confirm();
        until(() -> shows(main(), "Отменена клиентом"));
        // The provider's notices: one opens the client bookings, one is marked read, then all.
        switchTo("pavel@service.example", "Grum-2024");
        open("/notifications");
        // The booking notice leads to the client bookings, where the same booking shows the pet
        // name and the cancelled state.
        press(card(main(), customer + " записал(а)"), "Посмотреть");
        waitFor(main(), "Записи моих клиентов");
        until(() -> shows(main(), "Клиент: " + customer + " · Питомец: Рекс"));
        assertTrue(holds(cardOf(main(), "Клиент: " + customer), "Отменена клиентом"));
        // Back returns to the notice list, so the next press finds the cancellation notice.
        main().onBackPressed();
        press(card(main(), customer + " отменил(а)"), "Отметить прочитанным");
        confirm();
        // Waits for the list to reload with the cancellation notice's mark-read button gone.
        until(() -> shows(main(), "Непрочитанных:") && !holds(cardOf(main(), customer + " отменил(а)"), "Отметить прочитанным"));
        // Opening the booking notice through «Посмотреть» has already marked it read.
        assertFalse(holds(cardOf(main(), customer + " записал(а)"), "Отметить прочитанным"));
        click(main(), "Отметить все прочитанными");
        confirm();
        // After marking all as read, the unread counter must reach zero.
        waitFor(main(), "Непрочитанных: 0");
    }

    /**
     * The seller and the buyer are both new and never choose a plan, so the kennel stays on the
     * basic plan that locks statistics.
     */
    @Test public void aBuyersRequestIsAcceptedAndTheDogReservedOnTheFreePlan() throws Exception {
        String seller = AppTesting.register("Заводчик"), buyer = AppTesting.register("Покупатель"), dog = "Лакки" + System.nanoTime();
        app = AppTesting.signedIn(seller);
        // made holds {kennelId, dogId}. The kennel belongs to the seller because the seller is
        // signed in when it is made.
        String[] made = kennel("Продажа " + System.nanoTime(), dog, "MALE", "FOR_SALE");
        switchTo(buyer, GUEST);
        open("/dogs/" + made[1]);
        click(main(), "Отправить заявку");
        waitFor(main(), "Ожидает ответа");
        switchTo(seller, GUEST);
        AppTesting.tab(main(), "Аккаунт");
        click(main(), "Заявки покупателей");
        // The seller has the single kennel made above, chosen here as the profile whose requests
        // are listed.
        click(main(), "Выбрать этот профиль");
        click(main(), "Открыть заявку");
        // Accepting and reserving are one action behind one confirmation.
        click(main(), "Принять и зарезервировать");
        confirm();
        waitFor(main(), "Принята");
        open("/account/dogs?kennelId=" + made[0]);
        assertTrue(holds(card(main(), dog), "Забронирована"));
        // Statistics are locked on the free plan.
        open("/account/profile-info?kind=kennel&profileId=" + made[0]);
        waitFor(main(), "Тариф: Базовый");
        click(main(), "Статистика профиля");
        // Instead of figures, the locked page shows a notice and an offer to choose a plan.
        waitFor(main(), "Статистика доступна на платном тарифе.");
        assertTrue(shows(main(), "Выбрать тариф"));
    }

    @Test public void aMatingProposalGoesThroughItsStepsIsAcceptedAndCompleted() throws Exception {
        String sender = AppTesting.register("Заводчик"), receiver = AppTesting.register("Заводчица");
        String partner = "Вязка " + System.nanoTime(), mine = "Альфа" + System.nanoTime(), target = "Бета" + System.nanoTime();
        // The receiver makes the female's kennel first. The order matters because kennel() gives
        // the kennel to whoever is signed in.
        app = AppTesting.signedIn(receiver);
        String[] theirs = kennel(partner, target, "FEMALE", "FOR_BREEDING");
        switchTo(sender, GUEST);
        String[] ours = kennel("Кобели " + System.nanoTime(), mine, "MALE", "FOR_BREEDING");
        open("/account/mating?kennelId=" + ours[0]);
        click(main(), "Предложить вязку");
        // Step 1 picks the sender's own dog by its card, which pairs the name with the breed
        // label.
        press(card(main(), mine + " · Бигль"), "Выбрать");
        waitFor(main(), "2. Выберите питомник партнёра");
        field(main(), "Поиск").setText(partner);
        click(main(), "Найти");
        // The search uses this run's unique kennel name, and the card adds the city.
        press(card(main(), partner + " · Новосибирск"), "Выбрать");
        waitFor(main(), "3. Выберите собаку-партнёра");
        press(card(main(), target + " · Бигль"), "Выбрать");
        // The chosen partner shows on the summary before the proposal is sent.
        waitFor(main(), "Партнёр: " + target);
        field(main(), "Сообщение владельцу (необязательно)").setText("Весной?");
        click(main(), "Отправить предложение");
        waitFor(main(), "Ожидает ответа");
        switchTo(receiver, GUEST);
        open("/account/mating?kennelId=" + theirs[0]);
        click(main(), "Открыть заявку");
        // The receiver opens the request from its own kennel's mating page, and the sender's
        // message shows there.
        waitFor(main(), "Весной?");
        // Accepting needs no confirmation; completing does.
        click(main(), "Принять заявку");
        click(main(), "Завершить вязку");
        confirm();
        waitFor(main(), "Завершена");
        // A completed mating no longer offers the complete button.
        assertFalse(shows(main(), "Завершить вязку"));
    }

    @Test public void aReviewIsWrittenAfterContactEditedAndShownOnTheKennelPage() throws Exception {
        String author = "Автор " + System.nanoTime();
        app = AppTesting.signedIn(AppTesting.register(author));
        open("/kennels/volzhskaya-zvezda");
        click(main(), "Написать или изменить мой отзыв");
        // A new author with no contact is refused the review form.
        waitFor(main(), "Отзыв доступен после заявки или общения в чате");
        // Writing to the kennel allows a review.
        main().onBackPressed();
        // Only the chat screen is opened and left; no message is sent before the review form
        // opens.
        click(main(), "Написать питомнику");
        waitFor(main(), "Питомник «Волжская звезда»");
        main().onBackPressed();
        click(main(), "Написать или изменить мой отзыв");
        waitFor(main(), "Сохранить отзыв");
        choose("Оценка", "4 ★");
        field(main(), "Текст отзыва").setText("Корги чудесные");
        click(main(), "Сохранить отзыв");
        // The review header reads "author · rating/5", so 4 ★ shows as 4/5.
        waitFor(main(), author + " · 4/5");
        assertTrue(shows(main(), "Корги чудесные") && shows(main(), "Отзывы · 1"));
        click(main(), "Написать или изменить мой отзыв");
        waitFor(main(), "Сохранить отзыв");
        // Reopening the editor loads the saved text, so the same author edits the review rather
        // than adding a second one.
        assertEquals("Корги чудесные", field(main(), "Текст отзыва").getText().toString());
        choose("Оценка", "5 ★");
        field(main(), "Текст отзыва").setText("Корги чудесные, спасибо");
        click(main(), "Сохранить отзыв");
        waitFor(main(), author + " · 5/5");
        // The count stays at 1 after the edit, which shows that the edit replaced the review.
        assertTrue(shows(main(), "Корги чудесные, спасибо") && shows(main(), "Отзывы · 1"));
    }
}
