/*
 * Builds the native billing screens from JSON into the host's body view: wallet overview, plan
 * tiers, per-profile plans, promotions and the status of a single payment. render picks a screen
 * from the URI path, and most screens load data through get, which targets the mobile billing
 * endpoint and falls back to ui::render on failure. Buttons move between screens by building
 * in-app paths that return to render, and plan or promotion choices become checkout query strings.
 * Actions that change state need a ticked checkbox first, then go through simple or
 * NativeCheckout.send, which the captured session cookie gates.
 */
package ru.dorvinix.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state is the owning marketplace and the cookie read once when the instance is built, so
 * the session check compares against the session at construction, not at the last render.
 */
final class NativeBillingScreens {
    private final NativeMarketplace ui;
    // Session at screen creation; payment actions are skipped once it has changed.
    private final String cookie = MarketplaceClient.cookie();

    NativeBillingScreens(NativeMarketplace ui) { this.ui = ui; }

    /**
     * Matches five fixed paths exactly, plus /payments/ followed by exactly 36 characters of
     * lowercase hex digits or hyphens, as in a lowercase UUID; uppercase hex or an extra trailing
     * segment fails, and a null path returns false.
     */
    static boolean supports(String path) { return "/account/billing".equals(path) || "/account/plan".equals(path) || "/account/promotions".equals(path) || "/account/checkout".equals(path) || "/tariffs".equals(path) || (path != null && path.matches("/payments/[0-9a-f-]{36}")); }

    private String jsonString(JSONObject object, String key) { return ui.s(object, key); }
    private String queryParam(Uri uri, String key) { return ui.query(uri, key); }

    /**
     * The query is appended as given, so callers encode each value with ui.enc before passing it
     * in.
     */
    private void get(String query, NativeMarketplace.Loaded loader) { ui.request("/api/mobile/billing?" + query, null, loader, ui::render); }
    /**
     * Builds the path that render sends to profilePlan; the profile id is encoded and kind is
     * inserted as given.
     */
    private String plan(String kind, String profile) { return "/account/plan?kind=" + kind + "&profileId=" + ui.enc(profile); }
    private String promo(String kind, String profile) { return "/account/promotions?kind=" + kind + "&profileId=" + ui.enc(profile); }

    void render(Uri uri) {
        String path = uri.getPath();
        // Checkout is handed off before the toolbar title is set, so NativeCheckout draws its own
        // header.
        if ("/account/checkout".equals(path)) { new NativeCheckout(ui).render(uri); return; }
        ui.text(ui.toolbar, "Тарифы и платежи", 25, true);
        // The payment id is the last path segment; supports admits only one segment after
        // /payments/.
        if (path.startsWith("/payments/")) payment(uri.getLastPathSegment());
        else if (path.equals("/tariffs")) get("section=tariffs", response -> {
            // Passing a null kind makes showPlans list tiers without purchase buttons, so the
            // public tariffs page cannot start a checkout.
            showPlans(response.getJSONArray("plans"), null, null);
            ui.text(ui.body, "Тарифы поставщиков", 24, true);
            showPlans(response.getJSONArray("providerPlans"), null, null);
        });
        else if (path.equals("/account/plan") || path.equals("/account/promotions")) {
            // A missing kind falls back to kennel, and a missing profileId, read as empty, leads
            // to the profile chooser instead of a plan or promotion screen.
            String kind = queryParam(uri, "kind"); if (kind.isEmpty()) kind = "kennel"; String profile = queryParam(uri, "profileId");
            if (profile.isEmpty()) profiles(uri, kind, path.equals("/account/promotions")); else if (path.equals("/account/plan")) profilePlan(kind, profile); else promotions(uri, kind, profile);
        } else overview();
    }

    /**
     * The wallet, listingTerms, pending and refunds entries are read with get and must be present,
     * while every flag inside them uses opt and reads as false or zero when absent.
     */
    private void overview() { get("section=overview", response -> {
        JSONObject wallet = response.getJSONObject("wallet"); JSONObject terms = response.getJSONObject("listingTerms");
        ui.text(ui.body, ui.money(wallet, "balanceKopecks", true), 30, true);
        if (wallet.optBoolean("test")) ui.text(ui.body, "Тестовый режим", 18, true);
        if (wallet.optBoolean("reviewRequired")) ui.text(ui.body, "Требуется сверка операций. Новые оплаты временно недоступны. Обратитесь в поддержку.", 18, true);
        // When sbpEnabled is false or missing, the top-up button stays visible but disabled and an
        // explanation follows it.
        ui.button(ui.body, "Пополнить через СБП", () -> ui.navigate("/account/checkout?action=topup")).setEnabled(response.optBoolean("sbpEnabled"));
        if (!response.optBoolean("sbpEnabled")) ui.text(ui.body, "Приём СБП сейчас недоступен", 16, false);
        ui.button(ui.body, "Счёт для компании или ИП", () -> ui.navigate("/account/wallet/invoices/new"));
        ui.button(ui.body, "Мои счета", () -> ui.navigate("/account/wallet/invoices"));
        ui.text(ui.body, "Публикаций в пакете: " + terms.optInt("credits"), 20, true);
        ui.text(ui.body, terms.optBoolean("freeAvailable") ? "Бесплатная публикация этого месяца доступна" : "Бесплатная публикация этого месяца уже использована", 17, false);
        ui.button(ui.body, "Купить пакет публикаций", () -> ui.navigate("/account/checkout?action=pack"));
        ui.button(ui.body, "Тарифы моих профилей", () -> ui.navigate("/account/plan"));
        ui.button(ui.body, "Продвижение объявлений", () -> ui.navigate("/account/promotions"));
        JSONArray pending = response.getJSONArray("pending");
        if (pending.length() > 0) ui.text(ui.body, "Незавершённые платежи", 22, true);
        // Each pending payment button captures its own JSON object, so every button opens the
        // payment it was built for, with the id URL-encoded in the path.
        for (int index = 0; index < pending.length(); index++) { JSONObject payment = pending.getJSONObject(index); ui.button(ui.body, jsonString(payment, "description") + " · " + ui.money(payment, "amountKopecks", true), () -> ui.navigate("/payments/" + ui.enc(jsonString(payment, "id")))); }
        JSONArray refunds = response.getJSONArray("refunds");
        if (refunds.length() > 0) ui.text(ui.body, "Возвраты", 22, true);
        // Refunds are read-only cards showing amount, mapped status, creation time and id; they
        // have no navigation.
        for (int index = 0; index < refunds.length(); index++) { JSONObject refund = refunds.getJSONObject(index); LinearLayout card = ui.card(); ui.text(card, ui.money(refund, "amountKopecks", true), 20, true); ui.text(card, refundStatus(jsonString(refund, "status")), 17, true); ui.text(card, jsonString(refund, "createdAt") + "\n" + jsonString(refund, "id"), 15, false); }
        ui.button(ui.body, "Баланс и история операций", () -> ui.navigate("/account/wallet"));
        ui.button(ui.body, "Вопросы оплаты и возврата", () -> ui.navigate("/contacts"));
    }); }

    /**
     * Maps refund status codes to Russian labels. UNCERTAIN and REVIEW share one label, and any
     * other code gets the generic "being checked" text.
     */
    private String refundStatus(String value) { switch (value) { case "NEW": return "Зарезервирован"; case "PENDING": return "Ожидает подтверждения банка"; case "SENDING": return "Передаётся в банк"; case "SUCCEEDED": return "Возврат выполнен"; case "FAILED": return "Банк отклонил возврат, резерв освобождён"; case "UNCERTAIN": case "REVIEW": return "Требуется сверка с банком"; default: return "Статус проверяется"; } }

    /**
     * The kind switch buttons go to the base path with only kind, so they drop the profile and
     * page, and the profile list page defaults to "1" when none is given.
     */
    private void profiles(Uri uri, String kind, boolean promotions) { String base = promotions ? "/account/promotions" : "/account/plan"; ui.button(ui.body, "Питомники", () -> ui.navigate(base + "?kind=kennel")); ui.button(ui.body, "Поставщики", () -> ui.navigate(base + "?kind=provider")); ui.request("/api/mobile/profiles?kind=" + ui.enc(kind) + "&page=" + ui.enc(queryParam(uri, "page").isEmpty() ? "1" : queryParam(uri, "page")), null, response -> {
        ui.text(ui.body, "Выберите профиль", 22, true); JSONArray items = response.getJSONArray("items"); if (items.length() == 0) ui.text(ui.body, "Профилей на этой странице нет", 18, false);
        // The promotions flag chosen by render decides whether a picked profile opens its
        // promotions screen or its plan screen.
        for (int index = 0; index < items.length(); index++) { JSONObject item = items.getJSONObject(index); ui.button(ui.body, jsonString(item, "name") + " · " + jsonString(item, "city"), () -> ui.navigate(promotions ? promo(kind, jsonString(item, "id")) : plan(kind, jsonString(item, "id")))); }
        ui.pages(response, uri);
    }, ui::render); }

    private void profilePlan(String kind, String profile) { get("section=plan&kind=" + ui.enc(kind) + "&profileId=" + ui.enc(profile), response -> {
        ui.text(ui.body, jsonString(response, "name"), 23, true); ui.text(ui.body, "Текущий тариф: " + jsonString(response, "planName"), 19, true);
        // The expiry line appears only when expiresAt is non-empty, but the used count is always
        // shown and reads 0 when absent.
        if (!jsonString(response, "expiresAt").isEmpty()) ui.text(ui.body, "Действует до: " + jsonString(response, "expiresAt"), 17, false); ui.text(ui.body, "Размещено: " + response.optInt("used"), 17, false);
        JSONObject pending = response.optJSONObject("pendingPayment"); if (pending != null) ui.button(ui.body, "Проверить незавершённую оплату", () -> ui.navigate("/payments/" + ui.enc(jsonString(pending, "id"))));
        JSONObject renewal = response.optJSONObject("renewal");
        if (renewal != null) {
            LinearLayout renewalCard = ui.card(); ui.text(renewalCard, renewal.optBoolean("enabled") ? "Автопродление с баланса включено" : "Автопродление с баланса выключено", 20, true);
            ui.text(renewalCard, "Полная сумма: " + ui.money(renewal, "amountKopecks", true) + " · Следующее продление: " + jsonString(renewal, "nextDueAt"), 17, false);
            CheckBox agreement = new CheckBox(ui.activity); agreement.setText("Подтверждаю изменение автопродления с внутреннего баланса"); renewalCard.addView(agreement);
            // Sends the opposite of the current flag as a string: enabled true sends "false", and
            // false or missing sends "true". With the checkbox unticked, only an error appears on
            // it and no request is made.
            ui.button(renewalCard, renewal.optBoolean("enabled") ? "Отключить автопродление" : "Включить автопродление", () -> { if (!agreement.isChecked()) { agreement.setError("Подтвердите изменение"); return; } simple(ui.json("action", "renewal", "id", jsonString(renewal, "id"), "enabled", renewal.optBoolean("enabled") ? "false" : "true")); });
        }
        // A disabled wallet adds only a warning; the plan cards and their purchase buttons are
        // still drawn below it.
        JSONObject wallet = response.getJSONObject("wallet"); if (!wallet.optBoolean("enabled")) ui.text(ui.body, "Оплата с баланса пока недоступна. Тариф можно обсудить с поддержкой.", 18, true);
        showPlans(response.getJSONArray("plans"), kind, profile); JSONArray events = response.getJSONArray("events"); if (events.length() > 0) ui.text(ui.body, "История тарифа", 22, true);
        // Event amounts are formatted with the false flag, as promotion amounts are, unlike the
        // kopeck fields, which pass true.
        for (int index = 0; index < events.length(); index++) { JSONObject event = events.getJSONObject(index); ui.text(ui.body, jsonString(event, "createdAt") + " · " + jsonString(event, "action") + " · " + ui.money(event, "amount", false), 16, false); }
        ui.button(ui.body, "Другой профиль", () -> ui.navigate("/account/plan?kind=" + kind));
    }); }

    /**
     * Purchase buttons appear only when kind is non-null and tier is above zero; a missing tier
     * reads 0 through optInt, so such a plan is shown for information only. The monthly button
     * requests 1 month and the yearly button 12.
     */
    private void showPlans(JSONArray plans, String kind, String profile) throws org.json.JSONException {
        for (int index = 0; index < plans.length(); index++) { JSONObject plan = plans.getJSONObject(index); LinearLayout card = ui.card(); int tier = plan.optInt("tier"); ui.text(card, jsonString(plan, "name"), 23, true); ui.text(card, ui.money(plan, "monthlyKopecks", true) + " / месяц", 20, true); JSONArray features = plan.getJSONArray("features"); for (int i = 0; i < features.length(); i++) ui.text(card, "• " + features.getString(i), 17, false); if (kind != null && tier > 0) { ui.button(card, "Выбрать на месяц", () -> ui.navigate(checkout("PLAN", kind, profile, tier, 1))); ui.button(card, "Выбрать на год · " + ui.money(plan, "yearlyKopecks", true), () -> ui.navigate(checkout("PLAN", kind, profile, tier, 12))); } }
    }

    /**
     * For example, purpose PLAN, kind kennel, profile p1, tier 2 and months 12 gives
     * /account/checkout?action=purchase&purpose=PLAN&kind=kennel&targetId=p1&tier=2&months=12 when
     * p1 encodes unchanged; promotions pass tier 0 and months 1.
     */
    private String checkout(String purpose, String kind, String profile, int tier, int months) { return "/account/checkout?action=purchase&purpose=" + purpose + "&kind=" + kind + "&targetId=" + ui.enc(profile) + "&tier=" + tier + "&months=" + months; }

    /**
     * The tab defaults to OFFER for providers and DOG for any other kind; selected is a final copy
     * so the lambdas below can capture it.
     */
    private void promotions(Uri uri, String kind, String profile) { String base = promo(kind, profile); String tab = queryParam(uri, "tab"); if (tab.isEmpty()) tab = kind.equals("provider") ? "OFFER" : "DOG"; String selected = tab;
        // Kennel profiles get five tab buttons, and each label is found by the value's index in a
        // parallel list, so the label array and both value lists must stay in the same order.
        // Providers get no tab buttons.
        if (kind.equals("kennel")) for (String value : new String[]{"DOG", "LITTER", "activeDOG", "activeLITTER", "history"}) ui.button(ui.body, new String[]{"Собаки", "Помёты", "Активные собаки", "Активные помёты", "История продвижения"}[java.util.Arrays.asList("DOG", "LITTER", "activeDOG", "activeLITTER", "history").indexOf(value)], () -> ui.navigate(base + "&tab=" + value));
        get("section=promotions&kind=" + ui.enc(kind) + "&profileId=" + ui.enc(profile) + "&tab=" + ui.enc(selected) + "&page=" + ui.enc(queryParam(uri, "page").isEmpty() ? "1" : queryParam(uri, "page")), response -> {
            // The offer header shows price and duration; priceRubles is formatted with the false
            // flag, unlike the kopeck fields.
            JSONObject offer = response.getJSONObject("offer"); ui.text(ui.body, ui.money(offer, "priceRubles", false) + " · " + offer.optInt("days") + " дней", 21, true); ui.text(ui.body, jsonString(offer, "benefit"), 17, false);
            JSONArray items = response.getJSONArray("items"); if (items.length() == 0) ui.text(ui.body, "На этой странице записей нет", 18, false);
            // The history tab prints one text line per record, and other tabs draw a card per
            // item. An unnamed item is titled as a litter with its breed name. A promotion counts
            // as active only if promotedUntil parses as an ISO instant later than now, so an empty
            // or unparseable value hides the stop button. The promote-from-balance button is added
            // for every item.
            for (int index = 0; index < items.length(); index++) { JSONObject item = items.getJSONObject(index); LinearLayout card = ui.card(); if (selected.equals("history")) ui.text(card, jsonString(item, "createdAt") + " · " + jsonString(item, "target") + " · " + ui.money(item, "amount", false) + " · " + item.optInt("days") + " дней", 17, false); else { String title = jsonString(item, "name"); if (title.isEmpty()) title = "Помёт · " + jsonString(item.optJSONObject("breed"), "name"); ui.text(card, title, 21, true); String until = jsonString(item, "promotedUntil"); boolean active = false; try { active = Instant.parse(until).isAfter(Instant.now()); } catch (Exception ignored) {} if (active) { ui.text(card, "Реклама действует до " + until, 17, true); CheckBox stopConfirm = new CheckBox(ui.activity); stopConfirm.setText("Подтверждаю отключение продвижения"); card.addView(stopConfirm); ui.button(card, "Отключить продвижение", () -> { if (!stopConfirm.isChecked()) { stopConfirm.setError("Подтвердите отключение"); return; } simple(ui.json("action", "stopPromo", "kind", jsonString(item, "targetKind"), "profileId", profile, "targetId", jsonString(item, "id"))); }); } ui.button(card, "Продвинуть с баланса", () -> ui.navigate(checkout("PROMO", jsonString(item, "targetKind"), jsonString(item, "id"), 0, 1))); } }
            // Paging keeps the current URI, and the profile switch goes back to the chooser for
            // the same kind.
            ui.pages(response, uri); ui.button(ui.body, "Другой профиль", () -> ui.navigate("/account/promotions?kind=" + kind));
        }); }

    /**
     * When the session no longer matches the cookie captured earlier, the screen re-renders and
     * nothing is sent. Otherwise the toast shows message when ok is true and error otherwise, and
     * the screen is re-rendered to reload state.
     */
    private void simple(JSONObject body) { if (!Objects.equals(cookie, MarketplaceClient.cookie())) { ui.render(); return; } ui.request("/api/mobile/billing", body, response -> { Toast.makeText(ui.activity, jsonString(response, response.optBoolean("ok") ? "message" : "error"), Toast.LENGTH_LONG).show(); ui.render(); }, ui::render); }

    private void payment(String id) { get("section=payment&id=" + ui.enc(id), response -> {
        // A response whose payment id differs from the requested id is rejected with a
        // JSONException, so another payment's details are never drawn under this order number.
        JSONObject payment = response.getJSONObject("payment"); if (!id.equals(jsonString(payment, "id"))) throw new org.json.JSONException("Payment scope changed");
        // The headline checks paid first, then canceled; a payment flagged as both is shown as
        // paid.
        ui.text(ui.body, payment.optBoolean("paid") ? "Оплата подтверждена" : payment.optBoolean("canceled") ? "Платёж отменён" : "Проверяем оплату", 24, true);
        if (payment.optBoolean("test")) ui.text(ui.body, "Тестовый платёж — реальные деньги не списываются", 18, true);
        ui.text(ui.body, jsonString(payment, "description"), 19, true); ui.text(ui.body, ui.money(payment, "amountKopecks", true), 25, true); ui.text(ui.body, "Заказ № " + id, 16, false);
        if (!payment.optBoolean("paid") && !payment.optBoolean("canceled")) ui.text(ui.body, payment.optBoolean("unavailable") ? "Подтверждение пока недоступно. Не оплачивайте повторно; обновите статус позже." : "Ожидаем подтверждения банка. Возврат в приложение сам по себе не означает оплату.", 18, true);
        if (payment.optBoolean("reviewRequired") || payment.optBoolean("needsReconciliation")) ui.text(ui.body, "Требуется сверка с банком. Повторный QR не создаётся. Обратитесь в поддержку и укажите номер заказа.", 18, true);
        // The bank URL comes from the response, so both bank buttons appear only when validBankUrl
        // accepts it.
        String bankUrl = jsonString(payment, "bankUrl"); if (NativeBillingScreens.validBankUrl(bankUrl)) {
            // Both bank buttons do nothing if the session changed since construction. The QR
            // activity gets a list holding one path, built from the id already matched against the
            // response.
            ui.button(ui.body, "Показать QR для оплаты", () -> { if (!Objects.equals(cookie, MarketplaceClient.cookie())) return; Intent intent = new Intent(ui.activity, VtbQrActivity.class); ArrayList<String> paths = new ArrayList<>(Collections.singletonList("/api/payments/vtb/" + id + "/qr")); intent.putStringArrayListExtra("paths", paths); ui.activity.startActivity(intent); });
            // startActivity throws when no installed app handles the link, and that case is turned
            // into a toast suggesting another device.
            ui.button(ui.body, "Открыть оплату в приложении банка", () -> { if (!Objects.equals(cookie, MarketplaceClient.cookie())) return; try { ui.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bankUrl))); } catch (Exception exception) { Toast.makeText(ui.activity, "Приложение банка не найдено. Можно отсканировать QR другим устройством.", Toast.LENGTH_LONG).show(); } });
        }
        // Resuming reuses the payment id as requestId and sends the offerVersion from the
        // top-level response, not from the payment object, and only after the offer checkbox is
        // ticked.
        if (payment.optBoolean("canResume")) { ui.button(ui.body, "Оферта платформы", () -> ui.navigate("/offer")); CheckBox confirm = new CheckBox(ui.activity); confirm.setText("Принимаю актуальную оферту для этого платежа"); ui.body.addView(confirm); ui.button(ui.body, "Продолжить этот платёж", () -> { if (!confirm.isChecked()) { confirm.setError("Примите оферту"); return; } new NativeCheckout(ui).send(ui.json("action", "resume", "paymentId", id, "requestId", id, "offerAccepted", "yes", "offerVersion", jsonString(response, "offerVersion"))); }); }
        // Cancelling goes through simple, so it shares its session check and its reload after the
        // reply.
        if (payment.optBoolean("canCancel")) { CheckBox confirm = new CheckBox(ui.activity); confirm.setText("Подтверждаю отмену неоплаченного QR"); ui.body.addView(confirm); ui.button(ui.body, "Проверить и отменить неоплаченный QR", () -> { if (!confirm.isChecked()) { confirm.setError("Подтвердите отмену"); return; } simple(ui.json("action", "cancel", "paymentId", id, "confirmed", "yes")); }); }
        // The refresh button calls ui.render directly, so the payment is fetched again and its
        // status redrawn.
        ui.button(ui.body, "Обновить статус платежа", ui::render); ui.button(ui.body, "Мой баланс", () -> ui.navigate("/account/billing")); ui.button(ui.body, "Связаться с поддержкой", () -> ui.navigate("/contacts"));
    }); }
    // Accepts only plain https links to qr.nspk.ru with a 32-character uppercase code path.
    static boolean validBankUrl(String value) { try { URI uri = new URI(value); return "https".equals(uri.getScheme()) && "qr.nspk.ru".equals(uri.getHost()) && uri.getRawUserInfo() == null && uri.getPort() == -1 && uri.getPath().matches("/[A-Z0-9]{32}"); } catch (Exception ignored) { return false; } }
}
