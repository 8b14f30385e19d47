// Part of the stand-in server: invoices for topping up the wallet by bank transfer, for companies
// and sole traders (/api/mobile/invoices). An invoice moves no money: the wallet would be credited
// once the transfer is matched in the bank statement, and no statement comes to this stand-in, so
// invoices stay PENDING.
//
// State: "invoices": {id (the requestId of the app's create, a UUID v4), accountId, status
//   PENDING|PAID, test (as the wallet's), amountKopecks, payerName, payerInn, payerKpp ("" for a
//   sole trader), offerVersion, createdAt (ISO instant)}. The recipient is the seed's "company".
//
// Endpoints:
//   GET ?page= → {items:[{id, test, status, amountKopecks, createdAt}], page, pages}, newest first.
//   GET ?section=create → {enabled, test, documentsConfirmed, offerVersion}.
//   GET ?id= → {invoice:{…, recipient:{fullName, address, inn, kpp, bankName, bankBik,
//     correspondentAccount, settlementAccount}}}; only the payer's own, 404 otherwise.
//   POST {action:"create", invoiceAmount (roubles, "," or "."), payerName, payerInn, payerKpp,
//     offerAccepted, offerVersion, requestId} → {ok:true, id: requestId}; a repeated requestId
//     answers the invoice it made. A form the payer can correct is refused 200 {ok:false,
//     canEditInvoice:true, error, fields}.
package ru.dorvinix.stub.server;

import java.util.List;

import org.json.JSONObject;

final class Invoices {
    private static final String UUID4 = "[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";

    private Invoices() {}

    static void register(Server server) {
        server.route("/api/mobile/invoices", call -> call.post() ? create(call.state, call, call.account()) : read(call.state, call, call.account()));
    }

    private static JSONObject shown(JSONObject invoice) {
        return new JSONObject().put("id", invoice.getString("id")).put("test", invoice.getBoolean("test")).put("status", invoice.getString("status"))
            .put("amountKopecks", invoice.getLong("amountKopecks")).put("createdAt", invoice.getString("createdAt"));
    }

    private static JSONObject read(State state, Call call, JSONObject account) {
        String me = account.getString("id"), id = call.param("id");
        if (!id.isEmpty()) {
            JSONObject invoice = state.find("invoices", "id", id);
            if (invoice == null || !invoice.getString("accountId").equals(me)) throw new Call.Fail(404, "Счёт не найден");
            JSONObject company = state.data.getJSONObject("company"), recipient = new JSONObject();
            for (String key : new String[]{"fullName", "address", "inn", "kpp", "bankName", "bankBik", "correspondentAccount", "settlementAccount"}) recipient.put(key, company.getString(key));
            return new JSONObject().put("invoice", shown(invoice).put("payerName", invoice.getString("payerName"))
                .put("payerInn", invoice.getString("payerInn")).put("payerKpp", invoice.getString("payerKpp")).put("recipient", recipient));
        }
        if (call.param("section").equals("create")) {
            return new JSONObject().put("enabled", state.data.getJSONObject("billing").getBoolean("invoicesEnabled"))
                .put("test", Account.wallet(state, me).getBoolean("test")).put("documentsConfirmed", Documents.confirmed(state, account))
                .put("offerVersion", Documents.version(state, "OFFER"));
        }
        List<JSONObject> mine = state.records("invoices");
        mine.removeIf(invoice -> !invoice.getString("accountId").equals(me));
        mine.sort((a, b) -> b.getString("createdAt").compareTo(a.getString("createdAt")));
        return Forms.page(mine, call.number("page", 1), Profiles.PAGE, Invoices::shown);
    }

    private static JSONObject refused(String error, JSONObject fields) {
        JSONObject out = new JSONObject().put("ok", false).put("canEditInvoice", true).put("error", error);
        return fields == null ? out : out.put("fields", fields);
    }

    private static JSONObject create(State state, Call call, JSONObject account) {
        if (!call.param("action").equals("create")) throw new Call.Fail(400, "Неизвестное действие");
        String me = account.getString("id"), id = call.param("requestId");
        if (!id.matches(UUID4)) return new JSONObject().put("ok", false).put("error", "Некорректный номер запроса. Удалите черновик и создайте счёт заново.");
        JSONObject earlier = state.find("invoices", "id", id);
        if (earlier != null) return earlier.getString("accountId").equals(me) ? new JSONObject().put("ok", true).put("id", id)
            : new JSONObject().put("ok", false).put("error", "Номер запроса уже использован. Удалите черновик и создайте счёт заново.");
        JSONObject billing = state.data.getJSONObject("billing");
        if (!billing.getBoolean("invoicesEnabled")) return new JSONObject().put("ok", false).put("error", "Пополнение по счёту сейчас недоступно.");
        if (!Documents.confirmed(state, account)) return refused("Сначала подтвердите актуальные правила и политику в разделе документов.", null);
        if (!call.param("offerAccepted").equals("yes") || !call.param("offerVersion").equals(Documents.version(state, "OFFER")))
            return refused("Оферта обновилась. Прочитайте новую редакцию и примите её.", null);

        JSONObject fields = new JSONObject();
        long kopecks = Billing.kopecks(call.param("invoiceAmount"));
        if (kopecks < billing.getLong("topupMinKopecks") || kopecks > billing.getLong("topupMaxKopecks")) fields.put("invoiceAmount", "От 100 до 20 000 ₽, не больше двух знаков после запятой");
        String payer = call.param("payerName"), inn = call.param("payerInn"), kpp = call.param("payerKpp");
        if (payer.isEmpty() || payer.length() > 300) fields.put("payerName", "Укажите наименование плательщика");
        if (!inn.matches("[0-9]{10}|[0-9]{12}")) fields.put("payerInn", "ИНН — 10 цифр у организации или 12 у ИП");
        // A company (10-digit INN) has a KPP; a sole trader (12 digits) has none.
        else if (inn.length() == 10 && !kpp.matches("[0-9]{9}")) fields.put("payerKpp", "КПП организации — 9 цифр");
        else if (inn.length() == 12 && !kpp.isEmpty()) fields.put("payerKpp", "У ИП нет КПП: оставьте поле пустым");
        if (!fields.isEmpty()) return refused("Проверьте выделенные поля.", fields);

        state.list("invoices").put(new JSONObject().put("id", id).put("accountId", me).put("status", "PENDING")
            .put("test", Account.wallet(state, me).getBoolean("test")).put("amountKopecks", kopecks).put("payerName", payer).put("payerInn", inn)
            .put("payerKpp", kpp).put("offerVersion", call.param("offerVersion")).put("createdAt", State.now()));
        return new JSONObject().put("ok", true).put("id", id);
    }
}
