/*
 * Drives the billing screens of the app and checks both on-screen texts and the server's billing
 * answers, read through ShopTesting.request. Each test calls start(...) with a label, moves
 * between screens with open(path), waits for texts with waitFor, and ticks confirmation checkboxes
 * before pressing the button they go with. The first test creates a kennel and a dog through the
 * mobile API, uses the free monthly publication, and is then refused a plan. The second starts a
 * wallet top-up, opens its QR viewer, and cancels the payment. The third creates a company invoice
 * and runs the print adapter by hand to write it out as a PDF.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.field;
import static ru.dorvinix.app.CareTesting.shows;
import static ru.dorvinix.app.CareTesting.until;
import static ru.dorvinix.app.CareTesting.waitFor;

import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.ImageView;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dorvinix.stub.android.PrintStandIn;

/**
 * Billing from the app against the stand-in server, whose bank answers unpaid: the overview, the
 * month's free publication, a plan refused for the empty wallet, a top-up that waits for the bank
 * and is cancelled, and an invoice for a company printed to PDF. Fresh accounts and unpublished
 * kennels keep the shared server's catalog counts.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest extends AppScreens {
    /**
     * The offer-acceptance checkbox text, ticked before paying from the wallet and before a
     * top-up.
     */
    private static final String OFFER = "Принимаю оферту для этого заказа, редакция 2025-03-01";
    /** NativeInvoiceScreens' own texts, written as it writes them. */
    private static final String PRINT = "\u041f\u0435\u0447\u0430\u0442\u044c \u0438\u043b\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c PDF",
            ALL = "\u0412\u0441\u0435 \u043c\u043e\u0438 \u0441\u0447\u0435\u0442\u0430",
            OPEN = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0447\u0451\u0442",
            AWAITED = "\u041e\u0436\u0438\u0434\u0430\u0435\u0442 \u043f\u043e\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u044f";
    @Test public void aFreePublicationIsUsedAndAPlanIsRefusedForTheEmptyWallet() throws Exception {
        start("Заводчик");
        // The nanoTime suffix gives each run its own kennel name, so the plan screen's entry for
        // it can be picked by its text.
        String name = "Питомник " + System.nanoTime();
        // Saving with an empty profileId returns the kennel's profileId, which links the dog and
        // each later billing query to this kennel.
        String kennel = ShopTesting.request("/api/mobile/profile-editor", new JSONObject().put("action", "save").put("kind", "kennel").put("profileId", "")
                .put("name", name).put("city", "Томск").put("region", "Новосибирская область")).getString("profileId");
        // The dog is saved for sale, available, and born three months before today.
        ShopTesting.request("/api/mobile/dogs", new JSONObject().put("action", "save").put("kennelId", kennel).put("dogId", "").put("name", "Бублик")
                .put("breed", "beagle").put("gender", "MALE").put("birthDate", LocalDate.now().minusMonths(3).toString()).put("purpose", "FOR_SALE").put("status", "AVAILABLE"));
        open("/account/billing");
        // A new owner has no publications in the package, so the only free route is the monthly
        // publication.
        waitFor(main(), "Публикаций в пакете: 0");
        assertTrue(shows(main(), "Тестовый режим") && shows(main(), "Бесплатная публикация этого месяца доступна"));

        open("/account/dogs?kennelId=" + kennel);
        click(main(), "Публикация или продление продажи");
        waitFor(main(), "Бесплатная публикация этого месяца");
        tick("Подтверждаю выбранный способ публикации");
        click(main(), "Подтвердить публикацию");
        // After the confirmation the same dialog reports that the free monthly publication is
        // already used.
        waitFor(main(), "Бесплатная публикация этого месяца уже использована");
        toast("Публикация «Бублик» — до ");
        // The next publication would be paid from the wallet.
        JSONObject dog = ShopTesting.request("/api/mobile/dogs?section=list&kennelId=" + kennel, null).getJSONArray("items").getJSONObject(0);
        JSONObject next = ShopTesting.request("/api/mobile/billing?section=listing&kennelId=" + kennel + "&dogId=" + dog.getString("id"), null);
        // With the free publication spent, the next publication would be charged to the wallet.
        assertEquals("WALLET", next.getString("source"));
        // The expected end is today plus 60 days, with today taken in Europe/Moscow rather than
        // the machine's zone; near midnight the two zones can fall on different days.
        assertEquals(LocalDate.now(ZoneId.of("Europe/Moscow")).plusDays(60).toString(), next.getString("expectedUntil"));

        open("/account/plan?kind=kennel");
        // The kennel is listed as its name followed by its city.
        click(main(), name + " · Томск");
        waitFor(main(), "Текущий тариф: Базовый");
        click(main(), "Выбрать на месяц");
        waitFor(main(), "Подтвердить оплату с баланса");
        tick(OFFER);
        click(main(), "Подтвердить оплату с баланса");
        // The refusal toast names the required sum, 990,00, which the empty wallet cannot cover.
        toast("Недостаточно средств на балансе: нужно 990,00");
        // The order stays for a retry with the same number; nothing was bought.
        waitFor(main(), "Повторить тот же заказ");
        // The server still reports the Базовый plan, so the refused payment changed nothing.
        assertEquals("Базовый", ShopTesting.request("/api/mobile/billing?section=plan&kind=kennel&profileId=" + kennel, null).getString("planName"));
    }

    @Test public void aTopUpWaitsForTheBankWithItsQrAndIsCancelled() throws Exception {
        start("Покупатель");
        open("/account/billing");
        click(main(), "Пополнить через СБП");
        waitFor(main(), "Открыть перевод через СБП");
        tick(OFFER);
        // 99,99 is below the 100 ₽ lower bound, so the field shows the range error and no transfer
        // opens.
        field(main(), "Сумма пополнения, ₽").setText("99,99");
        click(main(), "Открыть перевод через СБП");
        assertEquals("Укажите от 100 до 20 000 ₽", String.valueOf(field(main(), "Сумма пополнения, ₽").getError()));
        // A leading space and a single decimal digit are accepted: " 150,5" is later shown as
        // "150,50".
        field(main(), "Сумма пополнения, ₽").setText(" 150,5");
        click(main(), "Открыть перевод через СБП");
        waitFor(main(), "Ожидаем подтверждения банка");
        assertTrue(shows(main(), "150,50") && shows(main(), "Проверяем оплату"));

        click(main(), "Показать QR для оплаты");
        // The QR button starts an activity whose "paths" extra begins with a server path holding a
        // 36-character id of hex digits and dashes, the text form of a UUID.
        Intent qr = shadowOf(main()).getNextStartedActivity();
        assertTrue(qr.getStringArrayListExtra("paths").get(0).matches("/api/payments/vtb/[0-9a-f-]{36}/qr"));
        // The viewer is built from that very intent; its first ImageView must receive a drawable,
        // which shows the QR image was loaded.
        VtbQrActivity viewer = Robolectric.buildActivity(VtbQrActivity.class, qr).setup().get();
        ImageView image = (ImageView) CareTesting.all(viewer.getWindow().getDecorView(), ImageView.class).get(0);
        until(() -> image.getDrawable() != null);

        // Cancelling needs its own confirmation tick before the check-and-cancel button.
        tick("Подтверждаю отмену неоплаченного QR");
        click(main(), "Проверить и отменить неоплаченный QR");
        waitFor(main(), "Платёж отменён");
        toast("Неоплаченный QR отменён");
        // Once the payment is cancelled, the QR button is gone from the screen.
        assertFalse(shows(main(), "Показать QR для оплаты"));
        open("/account/billing");
        waitFor(main(), "Публикаций в пакете");
        // After reloading the overview, no unfinished payments section remains.
        assertFalse(shows(main(), "Незавершённые платежи"));
        // The wallet balance stays at zero kopecks, since the cancelled top-up credited nothing.
        assertEquals(0, ShopTesting.request("/api/mobile/account?section=wallet", null).getLong("balanceKopecks"));
    }

    @Test public void anInvoiceIsCreatedListedOpenedAndPrintedToPdf() throws Exception {
        start("Бухгалтер");
        open("/account/wallet/invoices/new");
        waitFor(main(), "Создать счёт");
        // 50 is below the range, so the first submit stops on validation.
        field(main(), "Сумма пополнения, ₽").setText("50");
        field(main(), "Наименование плательщика").setText("ООО «Лапы»");
        field(main(), "ИНН (10 или 12 цифр)").setText("7707083893");
        field(main(), "КПП (для ИП оставить пустым)").setText("770701001");
        tick("Принимаю оферту для этого счёта, редакция 2025-03-01");
        click(main(), "Создать счёт");
        waitFor(main(), "Проверьте выделенные поля.");
        // The invoice form's amount error also states the two-decimal limit.
        assertEquals("От 100 до 20 000 ₽, не больше двух знаков после запятой", String.valueOf(field(main(), "Сумма пополнения, ₽").getError()));
        field(main(), "Сумма пополнения, ₽").setText("1500,5");
        tick("Принимаю оферту для этого счёта, редакция 2025-03-01");
        click(main(), "Создать счёт");
        // A created invoice shows the print button.
        waitFor(main(), PRINT);

        click(main(), ALL);
        waitFor(main(), OPEN);
        assertTrue(shows(main(), AWAITED) && shows(main(), "500,50"));
        click(main(), OPEN);
        waitFor(main(), "ООО «Лапы»");
        click(main(), PRINT);

        // The print service lays the invoice out and has it written to a file, as the spooler does.
        PrintDocumentAdapter adapter = PrintStandIn.adapter;
        // Single-element arrays let the anonymous callbacks store results in locals that the test
        // can read afterwards.
        int[] pages = {0};
        adapter.onStart();
        // Old attributes are null, as in a first layout; the page count reported in the layout
        // info must be positive.
        adapter.onLayout(null, PrintStandIn.attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { pages[0] = info.getPageCount(); }
        }, new Bundle());
        assertTrue(pages[0] > 0);
        File pdf = File.createTempFile("invoice", ".pdf");
        boolean[] written = {false};
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    // Counts as written only when the number of returned page ranges equals the
                    // laid-out page count, for example one range for a one-page invoice.
                    @Override public void onWriteFinished(PageRange[] done) { written[0] = done.length == pages[0]; }
                });
        // Calls follow the print lifecycle order start, layout, write, finish, and the write
        // result is checked only after finish.
        adapter.onFinish();
        assertTrue(written[0]);
    }
}
