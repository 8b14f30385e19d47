/*
 * Builds the screen for creating a top-up invoice by bank transfer, keeping at most one outgoing
 * request saved under the "invoicePending" key. render reads that key: an empty value shows the
 * server-driven creation form, while a saved request shows a recovery view. The form saves the
 * request before submit sends it, so both the first attempt and a manual repeat go out with the
 * same requestId. submit then either opens the created invoice, returns the user to an editable
 * form, or shows the server error and re-renders.
 */
package ru.dorvinix.app;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeInvoiceForm {
    /**
     * One endpoint serves three calls: form settings (section=create), lookup of one invoice by
     * id, and the create POST.
     */
    private static final String ENDPOINT = "/api/mobile/invoices";
    private static final String BASE = "/account/wallet/invoices";
    private final NativeMarketplace ui;

    NativeInvoiceForm(NativeMarketplace ui) {
        this.ui = ui;
    }

    void render() {
        // An empty string means nothing is pending. Any other value is treated as a saved request
        // that may already have reached the server.
        String pending = ui.remembered("invoicePending", "");
        if (!pending.isEmpty()) {
            try {
                pending(new JSONObject(pending));
            } catch (JSONException ignored) {
                // Unreadable saved JSON gets no form, only the links. A request that may already
                // have been sent cannot be silently replaced by a new one.
                ui.text(ui.body, "Не удалось прочитать сохранённый запрос. Проверьте все мои счета перед новым созданием.", 17, true);
                links();
            }
            return;
        }
        form();
    }

    private void links() {
        ui.button(ui.body, "Все мои счета", () -> ui.navigate(BASE));
        ui.button(ui.body, "Мой баланс", () -> ui.navigate("/account/wallet"));
    }

    private void form() {
        // The reply's flags gate the form: enabled, test, documentsConfirmed. getString throws if
        // offerVersion is missing.
        ui.request(ENDPOINT + "?section=create", null, info -> {
            ui.text(ui.body, "Новый счёт на пополнение", 23, true);
            if (!info.optBoolean("enabled")) {
                ui.text(ui.body, "Пополнение по счёту пока недоступно", 18, true); links(); return;
            }
            if (info.optBoolean("test")) ui.text(ui.body, "ТЕСТОВЫЙ — не оплачивать реальными деньгами", 18, true).setTextColor(0xff9c3528);
            ui.text(ui.body, "Для юридических лиц и ИП. От 100 до 20 000 ₽. Создание счёта не списывает деньги и не пополняет баланс. Зачисление — после сверки поступления по банковской выписке.", 16, false);
            ui.button(ui.body, "Оферта платформы", () -> ui.navigate("/offer"));
            ui.button(ui.body, "Документы и согласия", () -> ui.navigate("/account/legal"));
            if (!info.optBoolean("documentsConfirmed")) {
                ui.text(ui.body, "Сначала подтвердите актуальные правила и политику в разделе документов.", 18, true); links(); return;
            }
            // One captured version feeds both the checkbox label and the request, so the version
            // shown is the one submitted.
            String offerVersion = info.getString("offerVersion");
            EditText amount = ui.field(ui.body, "Сумма пополнения, ₽", "invoiceAmount", 9, "", false);
            // Input is limited to digits, '.' and ','. The amount is sent as raw text with no
            // local parsing or range check.
            amount.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
            amount.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            EditText payer = ui.field(ui.body, "Наименование плательщика", "payerName", 300, "", false);
            EditText inn = ui.field(ui.body, "ИНН (10 или 12 цифр)", "payerInn", 12, "", true);
            EditText kpp = ui.field(ui.body, "КПП (для ИП оставить пустым)", "payerKpp", 9, "", true);
            CheckBox offer = new CheckBox(ui.activity); offer.setText("Принимаю оферту для этого счёта, редакция " + offerVersion); offer.setTextSize(16); ui.body.addView(offer);
            // The one-element array lets the click lambda reach the button that is still being
            // created.
            final Button[] create = new Button[1];
            create[0] = ui.button(ui.body, "Создать счёт", () -> {
                if (!offer.isChecked()) { offer.setError("Подтвердите принятие оферты"); offer.requestFocus(); return; }
                JSONObject request = ui.json("action", "create", "invoiceAmount", amount.getText().toString(), "payerName", payer.getText().toString(), "payerInn", inn.getText().toString(), "payerKpp", kpp.getText().toString(), "offerAccepted", "yes", "offerVersion", offerVersion, "requestId", UUID.randomUUID().toString());
                // The request is persisted before sending so a retry reuses the same requestId.
                if (!ui.rememberNow("invoicePending", request.toString())) { ui.text(ui.body, "Не удалось сохранить запрос на устройстве. Счёт не отправлен.", 17, true); return; }
                // Fields stay locked while the request is in flight. The callback runs only for an
                // editable rejection: it unlocks them, clears the offer tick so it must be
                // accepted again, and shows the error and per-field messages.
                amount.setEnabled(false); payer.setEnabled(false); inn.setEnabled(false); kpp.setEnabled(false); offer.setEnabled(false); create[0].setEnabled(false); submit(request, false, bad -> { amount.setEnabled(true); payer.setEnabled(true); inn.setEnabled(true); kpp.setEnabled(true); offer.setEnabled(true); offer.setChecked(false); create[0].setEnabled(true); ui.text(ui.body, ui.s(bad, "error"), 17, true).setTextColor(0xff9c3528); ui.fieldErrors(bad.optJSONObject("fields")); });
            });
            links();
        }, ui::render);
    }

    /**
     * Missing required keys throw JSONException, which render catches. payerKpp is read with
     * optString because it may be empty.
     */
    private void pending(JSONObject request) throws JSONException {
        String id = request.getString("requestId");
        ui.text(ui.body, "Проверьте результат создания счёта", 22, true);
        ui.text(ui.body, "Запрос № " + id + "\nСумма: " + request.getString("invoiceAmount") + " ₽\nПлательщик: " + request.getString("payerName") + "\nИНН: " + request.getString("payerInn") + "\nКПП: " + request.optString("payerKpp"), 17, false);
        ui.text(ui.body, "Повтор не выполняется автоматически. Если счёт уже создан, откройте его. Повторная отправка использует тот же номер и реквизиты и не создаёт второй счёт.", 16, false);
        // A reply whose invoice id differs from the saved requestId is rejected by throwing inside
        // the success callback.
        ui.button(ui.body, "Проверить созданный счёт", () -> ui.request(ENDPOINT + "?id=" + ui.enc(id), null, result -> { if (!id.equals(result.getJSONObject("invoice").getString("id"))) throw new JSONException("Invoice identity changed"); ui.clearDraft(); ui.navigate(BASE + "/" + ui.enc(id)); }, ui::render));
        final Button[] repeat = new Button[1];
        // duplicateAllowed is true here and the callback does nothing. A canEditInvoice reply
        // therefore falls through to the toast-and-render branch and never reopens the form.
        repeat[0] = ui.button(ui.body, "Повторить тот же запрос", () -> { repeat[0].setEnabled(false); submit(request, true, bad -> { }); });
        links();
        ui.text(ui.body, "Чтобы начать отдельный счёт с новым номером, сначала проверьте все мои счета. Удаление черновика не отменяет уже созданный счёт.", 16, false);
        CheckBox acknowledgement = new CheckBox(ui.activity); acknowledgement.setText("Я проверил счета и хочу удалить этот черновик"); ui.body.addView(acknowledgement);
        // The draft is discarded only after the acknowledgement box is ticked.
        ui.button(ui.body, "Удалить черновик запроса", () -> { if (!acknowledgement.isChecked()) { acknowledgement.setError("Сначала проверьте счета и подтвердите удаление черновика"); return; } ui.clearDraft(); ui.render(); });
    }

    private void submit(JSONObject request, boolean duplicateAllowed, Consumer<JSONObject> duplicate) {
        // Saving is repeated before every send. If the write fails, nothing is sent, so the server
        // never gets a request the device has not recorded.
        if (!ui.rememberNow("invoicePending", request.toString())) { ui.text(ui.body, "Не удалось сохранить запрос на устройстве. Счёт не отправлен.", 17, true); return; }
        ui.request(ENDPOINT, request, result -> {
            if (result.optBoolean("ok")) {
                String id = result.getString("id");
                // The created invoice's id must equal the client-generated requestId, so a retry
                // can address the same invoice.
                if (!id.equals(request.getString("requestId"))) throw new JSONException("Invoice identity changed");
                ui.clearDraft(); Toast.makeText(ui.activity, "Счёт создан", Toast.LENGTH_LONG).show(); ui.navigate(BASE + "/" + ui.enc(id)); return;
            }
            // On a first attempt, an editable rejection clears the saved request so the form can
            // be corrected. If that write fails, the screen is re-rendered instead.
            if (result.optBoolean("canEditInvoice") && !duplicateAllowed) {
                if (!ui.rememberNow("invoicePending", "")) { ui.render(); return; }
                duplicate.accept(result); return;
            }
            // Every other outcome, including a failed repeat, shows the server error and rebuilds
            // the screen from the stored state.
            Toast.makeText(ui.activity, ui.s(result, "error"), Toast.LENGTH_LONG).show(); ui.render();
        }, ui::render);
    }
}
