/*
 * Walks the signed-in app's catalog screens the way a user does: it opens dog, kennel and service
 * lists by path, fills their filter forms and follows results to detail pages. Network requests
 * and image loads finish on other threads, so every check goes through until, which idles the main
 * looper and polls the window's texts for up to 15 seconds. Views are found by hint, content
 * description or exact text, and shown compares whole strings, so a label must match exactly.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The catalog as a user goes through it in the app, signed in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {
    private ActivityController<MainActivity> app;

    /**
     * Signs in as the seeded user and waits for the first list before any test acts.
     */
    @Before public void start() throws Exception {
        app = AppTesting.signedIn("anna@mail.example", "pesik-2024");
        listed();
    }

    /**
     * Takes the activity through pause, stop and destroy after each test.
     */
    @After public void stop() { app.pause().stop().destroy(); }

    /** Opens a catalog page as a link to the site does. */
    private void open(String path) { AppTesting.open(app, path); }

    @Test public void dogsAreFilteredThroughTheForm() {
        open("/dogs");
        listed();
        // Picks the city field by its hint.
        find(EditText.class, input -> "Город".contentEquals(input.getHint())).setText("Санкт-Петербург");
        // Position 2 of the sex spinner; the results then show only the «Сука» line.
        find(Spinner.class, input -> "Пол".contentEquals(input.getContentDescription())).setSelection(2);
        tap("Найти");
        // Three dogs match; Север, shown without these filters, is left out.
        await("Найдено: 3");
        shown("Снежана", "Пушинка", "Тучка", "Самоедская собака · Сука");
        assertFalse(texts().contains("Север"));
    }

    @Test public void kennelsAreFilteredByVerification() {
        open("/kennels");
        listed();
        // Only verified kennels remain, two of them.
        find(CheckBox.class, box -> "Только проверенные питомники".contentEquals(box.getText())).setChecked(true);
        tap("Найти");
        await("Найдено: 2");
        shown("Северное сияние", "Белые ночи", "Профиль проверен");
    }

    @Test public void servicesAreFilteredByReviews() {
        open("/services");
        listed();
        find(CheckBox.class, box -> "Только с отзывами".contentEquals(box.getText())).setChecked(true);
        tap("Найти");
        await("Найдено: 2");
        shown("Груминг-студия «Пушистик»", "Ветклиника «Добрый доктор»", "Санкт-Петербург · Санкт-Петербург");
    }

    @Test public void theNextPageShowsTheFollowingDogs() {
        // The path carries a verified filter and price-ascending order, which gives 11 dogs over 2
        // pages.
        open("/dogs?verified=1&sort=price-asc");
        await("Страница 1 из 2");
        shown("Найдено: 11", "Жасмин");
        tap("Следующая страница");
        await("Страница 2 из 2");
        shown("Пушинка", "Снежана", "Север", "Предыдущая страница");
        // Жасмин, on page 1, is gone from page 2.
        assertFalse(texts().contains("Жасмин"));
    }

    @Test public void aDogPageShowsItsPhotosAndTraits() {
        // Narrows the list to a single dog before opening its page.
        search("/dogs", "Аврора");
        tap("Познакомиться");
        await("Дата рождения: 14 марта 2023");
        shown("Самоедская собака · Сука", "Вес, кг: 22", "Чипирован", "Открыть родословную", "Северное сияние", "Потомство");
        ImageView album = find(ImageView.class, view -> "Фото объявления".contentEquals(view.getContentDescription()));
        // Waits for the first photo, then the next-photo button moves the album to photo 2 of 3,
        // which must load too.
        awaitPhoto(album);
        tap("Следующая фотография · 3");
        assertEquals("Фото 2 из 3", album.getContentDescription());
        awaitPhoto(album);
    }

    @Test public void aKennelPageShowsItsCoverLitterAndReviews() {
        search("/kennels", "Северное");
        tap("Подробнее");
        await("Год основания: 2012");
        shown("Телефон: +7 495 100-20-30", "Написать питомнику", "Потомство", "Собаки для вязки", "Отзывы · 2", "Елена К. · 5/5");
        awaitPhoto(find(ImageView.class, view -> "Фотография".contentEquals(view.getContentDescription())));
        awaitPhoto(find(ImageView.class, view -> "Логотип профиля".contentEquals(view.getContentDescription())));
    }

    @Test public void aProviderPageShowsItsServicesAndReviewPhotos() {
        search("/services", "Пушистик");
        tap("Подробнее");
        await("Комплексный груминг");
        shown("Услуги: Груминг", "Выбрать время записи", "Отзывы · 2", "Ксения Л. · 5/5", "Фотографии к отзыву · 2");
        awaitPhoto(find(ImageView.class, view -> "Фотография".contentEquals(view.getContentDescription())));
    }

    // ----- what the screen shows -----

    private <T extends View> List<T> all(Class<T> type, View view, List<T> out) {
        // Depth-first collection that includes the starting view when it matches.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) all(type, group.getChildAt(i), out);
        return out;
    }

    private <T extends View> T find(Class<T> type, Predicate<T> which) {
        // Returns the first match in tree order; on failure the message lists every text on
        // screen.
        for (T view : all(type, app.get().getWindow().getDecorView(), new ArrayList<>())) if (which.test(view)) return view;
        throw new AssertionError("no such " + type.getSimpleName() + " in " + texts());
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        // Collects every TextView, including buttons and edit fields, since they are TextViews
        // too.
        for (TextView view : all(TextView.class, app.get().getWindow().getDecorView(), new ArrayList<>())) out.add(view.getText().toString());
        return out;
    }

    private void shown(String... expected) {
        // Each text must equal one shown text exactly, not merely be contained in one.
        for (String text : expected) assertTrue(text + " not in " + texts(), texts().contains(text));
    }

    /** Searches a catalog list for the words, as typed in its search field, and finds one. */
    private void search(String path, String words) {
        open(path);
        listed();
        find(EditText.class, input -> "Поиск по каталогу".contentEquals(input.getHint())).setText(words);
        tap("Найти");
        // The search must narrow the list to exactly one result.
        await("Найдено: 1");
    }

    private void tap(String label) {
        // Clicks synchronously without idling; the await that follows drives the looper.
        find(Button.class, button -> label.contentEquals(button.getText())).performClick();
    }

    /** Requests and image loads run on real threads: idle the main looper until the condition holds. */
    private void until(BooleanSupplier done, String what) {
        // Idles first and then checks, sleeping 20 ms between tries; an interrupted sleep becomes
        // an AssertionError.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError(what + " not shown in " + texts());
    }

    private void await(String text) { until(() -> texts().contains(text), text); }

    /**
     * Any text starting with "Найдено: " means a list has rendered, whatever the count.
     */
    private void listed() { until(() -> texts().stream().anyMatch(text -> text.startsWith("Найдено: ")), "a list"); }

    private void awaitPhoto(ImageView view) {
        // The drawable is set once the image has loaded on its worker thread.
        until(() -> view.getDrawable() != null, "photo " + view.getContentDescription());
        assertNotNull(view.getDrawable());
    }
}
