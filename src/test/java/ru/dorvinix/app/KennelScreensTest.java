/*
 * Runs a breeder's and a buyer's flows through the account screens, mixing UI steps with direct
 * JSON calls through `ShopTesting.request`. Those calls set up or change server state the way the
 * current session or another device would. Form widgets are found by their label or content
 * description. `forResult` covers screens that the main activity starts for a result: it builds
 * the started activity itself, runs a step in it and hands the result back while the main activity
 * is paused. `upload` and the map picker both go through `forResult`. `kennel` makes a kennel for
 * the signed-in account without the UI, and several tests use it as setup.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.field;
import static ru.dorvinix.app.CareTesting.shows;
import static ru.dorvinix.app.CareTesting.until;
import static ru.dorvinix.app.CareTesting.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A breeder's account pages in the app against the stand-in server: the kennel profile, dogs,
 * litter plans and buyers' wishes. Fresh accounts and a region no seed-count test filters by keep
 * the shared server's catalog assertions intact.
 */
@RunWith(RobolectricTestRunner.class)
public class KennelScreensTest extends AppScreens {
    private void type(String label, String value) { field(main(), label).setText(value); }

    /**
     * Spinners are matched by their content description, which carries the label. The first
     * spinner with that label and an item equal to the option is selected, and the error names
     * both when none matches.
     */
    private void choose(String label, String option) {
        for (View view : CareTesting.all(main().getWindow().getDecorView(), Spinner.class)) {
            Spinner spinner = (Spinner) view;
            if (!label.contentEquals(spinner.getContentDescription())) continue;
            // Items are compared with `equals`, so the adapter's items must be strings equal to
            // the option text.
            for (int i = 0; i < spinner.getCount(); i++) if (option.equals(spinner.getItemAtPosition(i))) { spinner.setSelection(i); return; }
        }
        throw new AssertionError("No " + label + ": " + option);
    }

    /**
     * Lets the step in `forResult` be a lambda that throws checked exceptions.
     */
    interface Step<T> { void run(T activity) throws Exception; }

    /** The activity the button starts for that request code, used as Android runs it over the paused app. */
    private <T extends Activity> Intent forResult(String button, int code, Class<T> type, Step<ActivityController<T>> use) throws Exception {
        click(main(), button);
        ShadowActivity.IntentForResult request = shadowOf(main()).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        // The main activity stays paused while the other screen runs, as on a device. It resumes
        // only after `receiveResult`, so the result arrives before `onResume`.
        app.pause();
        // Built from the same intent the app sent, so any extras it attached reach the started
        // screen.
        ActivityController<T> started = Robolectric.buildActivity(type, request.intent).setup();
        use.run(started);
        // The step must end with something that finishes the started activity, or this poll does
        // not succeed.
        until(() -> started.get().isFinishing());
        Intent result = shadowOf(started.get()).getResultIntent();
        // The started activity's result code and intent are handed back with the original request
        // intent.
        shadowOf(main()).receiveResult(request.intent, shadowOf(started.get()).getResultCode(), result);
        app.resume();
        return result;
    }

    /** Uploads a file through the form's «Загрузить: …» and returns its server path. */
    private String upload(String label, String name, byte[] file) throws Exception {
        // The upload screen returns the server path in the "url" extra, and `getStringExtra`
        // yields null if it is missing.
        return forResult("Загрузить: " + label, 406, ProfileUploadActivity.class, upload -> {
            click(upload.get(), "Выбрать файл");
            ShopTesting.choose(upload, name, file);
            click(upload.get(), "Загрузить файл");
        }).getStringExtra("url");
    }

    /** A kennel of the signed-in account made through the server (a published one has all publication needs). */
    static String kennel(String name, boolean publish) throws Exception {
        ProfileUploadClient files = new ProfileUploadClient();
        // Uploads a 60×60 orange PNG in the upload session that `begin` opened, with the app's
        // session cookie, and keeps the returned url as the logo.
        String logo = files.upload(new ByteArrayInputStream(ShopTesting.png(60, 60, Color.ORANGE)), "photo", MarketplaceClient.cookie(), files.begin()).getString("url");
        // An empty `profileId` asks the save action for a new profile, whose id comes back in the
        // reply. `breeds` is sent as JSON array text.
        String id = ShopTesting.request("/api/mobile/profile-editor", new JSONObject().put("action", "save").put("kind", "kennel").put("profileId", "")
                .put("name", name).put("city", "Новосибирск").put("region", "Новосибирская область").put("description", "Бигли и таксы")
                .put("phone", "+7 383 000-00-00").put("logoUrl", logo).put("latitude", "55.03").put("longitude", "82.92").put("breeds", "[\"beagle\"]")).getString("profileId");
        // Revision "1" refers to the state just saved. The stale-save test relies on the same
        // number.
        if (publish) ShopTesting.request("/api/mobile/profiles", new JSONObject().put("action", "submit").put("kind", "kennel").put("profileId", id).put("revision", "1"));
        return id;
    }

    @Test public void aKennelProfileIsCreatedWithALogoAndAPointAndPublished() throws Exception {
        start("Заводчик");
        String name = "Питомник " + System.nanoTime();
        open("/account/profile-editor?kind=kennel");
        waitFor(main(), "Сохранить профиль");
        type("Описание", "Бигли для активных семей");
        type("Город", "Новосибирск");
        choose("Регион", "Новосибирская область");
        type("Телефон", "+7 383 111-22-33");
        // The button label counts the chosen breeds, 0 before any are picked.
        click(main(), "Породы питомника: 0");
        pickInList("Бигль", "Такса");
        upload("Логотип", "logo.png", ShopTesting.png(200, 200, Color.GREEN));
        waitFor(main(), "Открыть логотип");
        // The map screen is accepted without moving its point, and the form then shows latitude
        // 55.75.
        forResult("Выбрать место на карте", 407, ProfileMapActivity.class, map -> click(map.get(), "Использовать эту точку"));
        until(() -> shows(main(), "Открыть логотип") && "55.75".equals(field(main(), "Широта").getText().toString()));
        // The name is required: the server's message lands on its field.
        click(main(), "Сохранить профиль");
        // The save is refused with a general form message, and the specific message sits on the
        // name field.
        waitFor(main(), "Проверьте выделенные поля формы.");
        assertEquals("Укажите название профиля", String.valueOf(field(main(), "Название").getError()));
        type("Название", name);
        click(main(), "Сохранить профиль");
        waitFor(main(), "Черновик");
        click(main(), "Отправить на проверку");
        confirm();
        // Publication follows directly from confirming. The unpublish button and the published
        // status appear without further steps.
        waitFor(main(), "Снять с публикации");
        assertTrue(shows(main(), "Опубликован"));
        // The kennel has no dogs, yet it is found under the dachshund filter, so the filter reads
        // the breeds chosen in the editor. The unique name narrows the result to 1.
        open("/kennels?breed=dachshund&q=" + Uri.encode(name));
        waitFor(main(), "Найдено: 1");
        assertTrue(shows(main(), "Новосибирск · Новосибирская область"));
        // The breeds chosen in the editor stand on the page of a kennel that has no dogs yet.
        click(main(), "Подробнее");
        waitFor(main(), "Породы: Бигль, Такса");
        // Leaves the kennel page for the search results, and the next back returns to the editor.
        main().onBackPressed();
        // Unpublished again, so the seed's kennel lists stay as other tests count them.
        main().onBackPressed();
        click(main(), "Снять с публикации");
        confirm();
        waitFor(main(), "Отправить на проверку");
    }

    @Test public void aSecondEditorsStaleSaveIsRefused() throws Exception {
        start("Заводчик");
        // Left unpublished; only its form and revision matter here.
        String id = kennel("Старое название " + System.nanoTime(), false);
        open("/account/profile-editor?kind=kennel&profileId=" + id);
        waitFor(main(), "Сохранить профиль");
        // Another device saves the profile after this form was read.
        JSONObject other = new JSONObject().put("action", "save").put("kind", "kennel").put("profileId", id).put("revision", "1");
        // Every field the server now holds is copied into the other save, so that save changes
        // only the description.
        JSONArray fields = ShopTesting.request("/api/mobile/profile-editor?kind=kennel&profileId=" + id, null).getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) other.put(fields.getJSONObject(i).getString("key"), fields.getJSONObject(i).getString("value"));
        // After this save the form's revision is behind the server's, so the form's own save below
        // is refused.
        ShopTesting.request("/api/mobile/profile-editor", other.put("description", "Описание с другого устройства"));
        type("Название", "Новое название");
        click(main(), "Сохранить профиль");
        waitFor(main(), "Профиль изменили в другом окне или на другом устройстве. Отбросьте черновик и перечитайте форму.");
        click(main(), "Отбросить черновик и перечитать форму");
        // Discarding the draft reloads the form with the other device's description, and the name
        // must be typed again.
        until(() -> shows(main(), "Описание с другого устройства"));
        type("Название", "Новое название");
        click(main(), "Сохранить профиль");
        // A successful save leaves the editor for the page with the edit button, showing both
        // changes.
        waitFor(main(), "Редактировать профиль");
        assertTrue(shows(main(), "Новое название") && shows(main(), "Описание с другого устройства"));
    }

    @Test public void aDogForSaleIsListedMovedAndDeleted() throws Exception {
        start("Заводчик");
        String other = "Второй " + System.nanoTime();
        // The published kennel lists the dog, and the second kennel, left as a draft, is the move
        // target.
        String first = kennel("Первый " + System.nanoTime(), true);
        kennel(other, false);
        String dog = "Бублик" + System.nanoTime();
        open("/account/dogs?kennelId=" + first);
        click(main(), "Добавить собаку");
        waitFor(main(), "Сохранить собаку");
        type("Кличка", dog);
        choose("Порода", "Бигль");
        choose("Пол", "Кобель");
        // ISO date three months back.
        type("Дата рождения", LocalDate.now().minusMonths(3).toString());
        choose("Назначение", "Продажа");
        type("Цена, ₽ (пусто — по договорённости)", "45000");
        upload("Фотографии", "one.png", ShopTesting.png(320, 240, Color.RED));
        upload("Фотографии", "two.png", ShopTesting.png(320, 240, Color.BLUE));
        // The pedigree's server path is kept to compare with what the viewer receives.
        String pedigree = upload("Родословная (PDF)", "pedigree.pdf", ShopTesting.pdf(2000));
        until(() -> shows(main(), "Открыть фото 2") && shows(main(), "Документ загружен"));
        click(main(), "Сохранить собаку");
        waitFor(main(), "Прикрепить к другому питомнику");
        assertTrue(shows(main(), dog));
        // In the catalog, with both photos, and its pedigree opens in the viewer.
        open("/dogs?q=" + Uri.encode(dog));
        waitFor(main(), "Найдено: 1");
        click(main(), "Познакомиться");
        waitFor(main(), "Следующая фотография · 2");
        click(main(), "Открыть родословную");
        // A one-element array lets the lambda store the match. Each `getNextStartedActivity` call
        // removes one intent from the queue, so earlier starts are skipped until the viewer's
        // appears.
        Intent[] viewer = {null};
        until(() -> {
            Intent next = shadowOf(main()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(UploadMediaActivity.class.getName())) viewer[0] = next;
            return viewer[0] != null;
        });
        // The viewer gets exactly one path, the uploaded pedigree.
        assertEquals(Collections.singletonList(pedigree), viewer[0].getStringArrayListExtra("paths"));
        // Moved to the other kennel.
        open("/account/dogs?kennelId=" + first);
        click(main(), "Прикрепить к другому питомнику");
        waitFor(main(), "Подтверждаю перенос в этот питомник");
        tick("Подтверждаю перенос в этот питомник");
        click(main(), "Прикрепить к этому питомнику");
        waitFor(main(), "Прикрепить к другому питомнику");
        // After the move, the list shows the dog together with the second kennel's name.
        assertTrue(shows(main(), dog) && shows(main(), other));
        // Deleted: it has no history, so it goes for good.
        click(main(), "Редактировать собаку");
        waitFor(main(), "Удалить или убрать из каталога");
        // The delete field is matched by its content description and filled with the word that
        // description asks for.
        for (View view : CareTesting.all(main().getWindow().getDecorView(), EditText.class))
            if ("Для удаления введите УДАЛИТЬ".contentEquals(view.getContentDescription())) ((EditText) view).setText("УДАЛИТЬ");
        click(main(), "Удалить или убрать из каталога");
        // With the only dog deleted, the list is empty.
        waitFor(main(), "На этой странице собак нет");
    }

    @Test public void aPlannedLitterIsFollowedAndMarkedBorn() throws Exception {
        String breeder = start("Заводчик");
        String follower = AppTesting.register("Подписчик");
        // Makes a private seller profile through the API and keeps its `kennelId` to find the
        // litter later.
        String seller = ShopTesting.request("/api/mobile/dogs", new JSONObject().put("action", "seller").put("name", "Частный заводчик")
                .put("city", "Новосибирск").put("region", "Новосибирская область").put("phone", "+7 383 222-33-44")).getString("kennelId");
        open("/account/litters");
        click(main(), "Частный владелец");
        click(main(), "Добавить план помёта");
        waitFor(main(), "Сохранить план помёта");
        choose("Порода", "Бигль");
        type("Ожидаемая дата рождения", LocalDate.now().plusDays(30).toString());
        type("О помёте", "Первый помёт");
        click(main(), "Сохранить план помёта");
        waitFor(main(), "Плановый");
        // The seller owns only this litter, so the first item is the one just planned.
        String litter = ShopTesting.request("/api/mobile/litters?section=owned&kennelId=" + seller, null).getJSONArray("items").getJSONObject(0).getString("id");
        AppTesting.switchTo(main(), follower, AppTesting.GUEST);
        open("/litters/" + litter);
        click(main(), "Подписаться на уведомления");
        waitFor(main(), "Отменить подписку");
        AppTesting.switchTo(main(), breeder, AppTesting.GUEST);
        open("/account/litters?kennelId=" + seller);
        // The subscription made by the other account shows up in the plan's counters as 1.
        waitFor(main(), "Кобели: 0 · Суки: 0 · Подписчики: 1");
        click(main(), "Изменить план / отметить рождение");
        waitFor(main(), "Подтвердить рождение");
        // The box must be ticked before the birth can be confirmed.
        tick("Подтверждаю рождение; подписчики получат уведомление");
        click(main(), "Подтвердить рождение");
        waitFor(main(), "Состоявшийся");
        // The follower hears of it, as the box promised.
        AppTesting.switchTo(main(), follower, AppTesting.GUEST);
        open("/notifications");
        waitFor(main(), "Щенки родились");
    }

    @Test public void aBuyersWishGetsAKennelsOfferTheBuyerSees() throws Exception {
        String buyer = start("Покупатель");
        String breeder = AppTesting.register("Заводчик");
        String text = "Ищу бигля " + System.nanoTime();
        open("/dashboard/wishes");
        click(main(), "Создать пожелание");
        click(main(), "Бигль");
        waitFor(main(), "Опубликовать пожелание");
        type("Подробнее о пожелании", text);
        click(main(), "Опубликовать пожелание");
        // The wish is published with no offers yet.
        waitFor(main(), "Предложения · 0");
        AppTesting.switchTo(main(), breeder, AppTesting.GUEST);
        // The breeder needs a published kennel to offer from.
        String id = kennel("Бигли " + System.nanoTime(), true);
        // A site link to the kennel's wishes opens its demand list.
        open("/account/kennels/" + id + "/wishes");
        waitFor(main(), text);
        click(main(), "Предложить щенка");
        click(main(), "Предложение без конкретной собаки");
        waitFor(main(), "Отправить предложение");
        field(main(), "Сообщение покупателю").setText("Весной будут щенки");
        click(main(), "Отправить предложение");
        // Once sent, the offer button is replaced by a notice that an offer already exists.
        waitFor(main(), "Вы уже отправили предложение");
        AppTesting.switchTo(main(), buyer, AppTesting.GUEST);
        open("/dashboard/wishes");
        // The buyer's wish now counts 1 offer, showing the breeder's message and its sent status.
        waitFor(main(), "Предложения · 1");
        assertTrue(shows(main(), "Весной будут щенки") && shows(main(), "Отправлено"));
        click(main(), "Принять предложение");
        confirm();
        // Accepting also asks for confirmation, after which the status reads accepted.
        waitFor(main(), "Принята");
    }
}
