// Part of the stand-in server: tariffs, payments and the paid services (/api/mobile/billing). The
// bank is a billing service and cannot be had, so its stand-in answers unpaid: a top-up makes a
// payment that stays PENDING with its QR and bank link until it is cancelled, and no money reaches
// a wallet by itself. Paid services are bought from the wallet (Account.wallet) and are refused
// while its balance is short; the month's free publication and a pack's credits need no money.
//
// State:
//   "billing" (seed): {sbpEnabled, walletEnabled, invoicesEnabled, topupMinKopecks, topupMaxKopecks,
//     qrMinutes (a QR's life), listingDays, listingKopecks, listingTermsSince (an instant: dogs
//     published before it have no end date and no term to buy), promoDays, promoKopecks,
//     promoBenefit, packs:[{quantity, totalKopecks}]}.
//   "tariffs" (seed): {kind kennel|provider, tier (0 the free «Базовый»), name, monthlyKopecks,
//     yearlyKopecks, features}.
//   "payments" (see Payments), here also: description, purpose TOPUP, bankUrl
//     (https://qr.nspk.ru/<32>), qrUntil (instant), createdAt. A payment's id is the requestId of the
//     top-up that made it.
//   "wallets" (see Account), here also: listingCredits (publications left of bought packs),
//     freeListingMonth (yyyy-MM, Moscow time, when the month's free publication was used).
//   kennels[]/providers[] (see Profiles), here also: planTier, planUntil (instant), planMonths (1|12),
//     planRenew (renewal from the wallet). A plan past planUntil has lapsed to the free tier.
//   dogs[] (see Dogs), here also: listedUntil (yyyy-MM-dd, the last day of its sale listing).
//   "planEvents": {id, profileId, action (text), amountKopecks, createdAt}.
//   "promotions": {id, accountId, profileId, targetKind DOG|LITTER|OFFER, targetId, targetName, days,
//     amountKopecks, createdAt, until (instant; a stopped one ends when stopped)}.
//   "refunds": {id, accountId, amountKopecks, status, createdAt}; none are made here, as no money
//     comes in.
//   "billingRequests": {requestId, accountId, action, reply}: the answer of each order that went
//     through, so a repeated requestId answers it again and buys nothing twice.
//
// GET sections: overview, tariffs, plan&kind&profileId, promotions&kind&profileId&tab&page,
// payment&id, checkout&purpose&kind&targetId&tier&months, listing&kennelId&dogId, packs, topup.
// POST actions, every value a string, answered 200 {ok, message | error, href?}: renewal {id,
// enabled}, stopPromo {kind, profileId, targetId}, cancel {paymentId, confirmed}, resume {paymentId,
// requestId, offerAccepted, offerVersion}, purchase {requestId, purpose, kind, targetId, tier,
// months, autoRenew, expectedAmountKopecks, offer…}, pack {requestId, quantity,
// expectedAmountKopecks, offer…}, publish {requestId, kennelId, dogId, source, expectedUntil,
// expectedAmountKopecks, offer…}, topup {requestId, amount (roubles as typed, "150,5"), offer…} → href
// /payments/<id>.
package ru.dorvinix.stub.server;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Billing {
    private static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(MOSCOW);
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    /** Something to pay for from the wallet, and what buying it does. */
    private static final class Order {
        final String description; final long amount; final Runnable apply;
        Order(String description, long amount, Runnable apply) { this.description = description; this.amount = amount; this.apply = apply; }
    }

    /** What publishing a dog would take now. */
    private static final class Listing {
        JSONObject dog; String source; long amount; String until; boolean eligible, legacy;
    }

    private Billing() {}

    static void register(Server server) {
        server.route("/api/mobile/billing", call -> call.post() ? action(call.state, call, call.account()) : section(call.state, call, call.account()));
    }

    private static JSONObject config(State state) { return state.data.getJSONObject("billing"); }

    private static String rubles(long kopecks) {
        return NumberFormat.getCurrencyInstance(new Locale("ru", "RU")).format(kopecks / 100.0);
    }

    private static boolean after(String instant) { return !instant.isEmpty() && Instant.parse(instant).isAfter(Instant.now()); }

    // ----- reading -----

    private static JSONObject section(State state, Call call, JSONObject account) {
        String me = account.getString("id");
        JSONObject wallet = Account.wallet(state, me);
        switch (call.param("section")) {
            case "overview": {
                JSONArray pending = new JSONArray(), refunds = new JSONArray();
                for (JSONObject payment : mine(state, "payments", me)) if (payment.getString("status").equals("PENDING"))
                    pending.put(new JSONObject().put("id", payment.getString("id")).put("description", payment.getString("description")).put("amountKopecks", payment.getLong("amountKopecks")));
                for (JSONObject refund : mine(state, "refunds", me))
                    refunds.put(new JSONObject().put("id", refund.getString("id")).put("amountKopecks", refund.getLong("amountKopecks"))
                        .put("status", refund.getString("status")).put("createdAt", refund.getString("createdAt")));
                return new JSONObject().put("wallet", new JSONObject().put("balanceKopecks", wallet.getLong("balanceKopecks"))
                        .put("test", wallet.getBoolean("test")).put("reviewRequired", wallet.getBoolean("reviewRequired")))
                    .put("listingTerms", new JSONObject().put("credits", wallet.optInt("listingCredits")).put("freeAvailable", freeAvailable(wallet)))
                    .put("sbpEnabled", config(state).getBoolean("sbpEnabled")).put("pending", pending).put("refunds", refunds);
            }
            case "tariffs": return new JSONObject().put("plans", plans(state, "kennel")).put("providerPlans", plans(state, "provider"));
            case "plan": return plan(state, call, account);
            case "promotions": return promotions(state, call, account);
            case "payment": return payment(state, account, call.param("id"));
            case "checkout": {
                Order order = product(state, account, call, false);
                return common(state, account).put("description", order.description).put("amountKopecks", order.amount)
                    .put("product", new JSONObject().put("purpose", call.param("purpose")).put("kind", call.param("kind"))
                        .put("targetId", call.param("targetId")).put("tier", call.param("tier")).put("months", call.param("months")));
            }
            case "listing": {
                Listing listing = listing(state, account, call.param("kennelId"), call.param("dogId"));
                return common(state, account).put("source", listing.source).put("eligible", listing.eligible).put("legacy", listing.legacy)
                    .put("terms", new JSONObject().put("walletEnabled", config(state).getBoolean("walletEnabled")))
                    .put("name", listing.dog.getString("name")).put("days", config(state).getInt("listingDays")).put("amountKopecks", listing.amount)
                    .put("kennelId", listing.dog.getString("kennelId")).put("dogId", listing.dog.getString("id")).put("expectedUntil", listing.until);
            }
            case "packs":
                return common(state, account).put("terms", new JSONObject().put("walletEnabled", config(state).getBoolean("walletEnabled")))
                    .put("packs", config(state).getJSONArray("packs"));
            case "topup": return common(state, account).put("enabled", config(state).getBoolean("sbpEnabled"));
            default: throw new Call.Fail(400, "Неизвестный раздел");
        }
    }

    /** The records of a list that belong to the account, newest first. */
    private static List<JSONObject> mine(State state, String list, String me) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject record : state.records(list)) if (record.getString("accountId").equals(me)) out.add(record);
        out.sort(Comparator.comparing((JSONObject record) -> record.getString("createdAt")).reversed());
        return out;
    }

    private static boolean freeAvailable(JSONObject wallet) {
        return !YearMonth.now(MOSCOW).toString().equals(wallet.optString("freeListingMonth"));
    }

    /** What every checkout shows: the wallet, the offer in force and whether the documents are. */
    private static JSONObject common(State state, JSONObject account) {
        JSONObject wallet = Account.wallet(state, account.getString("id"));
        return new JSONObject().put("wallet", new JSONObject().put("test", wallet.getBoolean("test")).put("balanceKopecks", wallet.getLong("balanceKopecks"))
                .put("enabled", config(state).getBoolean("walletEnabled") && !wallet.getBoolean("reviewRequired")))
            .put("offerVersion", Documents.version(state, "OFFER")).put("documentsConfirmed", Documents.confirmed(state, account));
    }

    private static JSONArray plans(State state, String kind) {
        JSONArray out = new JSONArray();
        for (JSONObject tariff : state.records("tariffs")) if (tariff.getString("kind").equals(kind))
            out.put(new JSONObject().put("name", tariff.getString("name")).put("tier", tariff.getInt("tier"))
                .put("monthlyKopecks", tariff.getLong("monthlyKopecks")).put("yearlyKopecks", tariff.getLong("yearlyKopecks")).put("features", tariff.getJSONArray("features")));
        return out;
    }

    static JSONObject tariff(State state, String kind, int tier) {
        for (JSONObject tariff : state.records("tariffs")) if (tariff.getString("kind").equals(kind) && tariff.getInt("tier") == tier) return tariff;
        return null;
    }

    /** The plan in force: the bought tier until it lapses, else the free one. */
    static int tier(JSONObject profile) {
        return profile.optInt("planTier") > 0 && after(profile.optString("planUntil")) ? profile.getInt("planTier") : 0;
    }

    /** The caller's own kennel or provider profile (not a private seller's); 404 otherwise. */
    private static JSONObject profile(State state, JSONObject account, String kind, String id) {
        JSONObject profile = Profiles.own(state, account, Profiles.list(kind), id);
        if (profile.optBoolean("personal")) throw new Call.Fail(404, "Профиль не найден");
        return profile;
    }

    private static JSONObject plan(State state, Call call, JSONObject account) {
        String kind = call.param("kind");
        JSONObject profile = profile(state, account, kind, call.param("profileId"));
        int tier = tier(profile);
        String id = profile.getString("id");
        int used = 0;
        if (kind.equals("kennel")) { for (JSONObject dog : state.records("dogs")) if (dog.getString("kennelId").equals(id) && dog.optBoolean("published")) used++; }
        else for (JSONObject service : state.records("services")) if (service.getString("providerId").equals(id) && service.optBoolean("published")) used++;
        JSONObject out = new JSONObject().put("name", profile.getString("name")).put("planName", Cabinet.planName(state, kind, profile)).put("used", used)
            .put("wallet", new JSONObject().put("enabled", config(state).getBoolean("walletEnabled"))).put("plans", plans(state, kind));
        if (tier > 0) {
            String until = DAY.format(Instant.parse(profile.getString("planUntil")));
            JSONObject paid = tariff(state, kind, tier);
            out.put("expiresAt", until).put("renewal", new JSONObject().put("id", id).put("enabled", profile.optBoolean("planRenew")).put("nextDueAt", until)
                .put("amountKopecks", paid.getLong(profile.optInt("planMonths", 1) == 12 ? "yearlyKopecks" : "monthlyKopecks")));
        }
        JSONArray events = new JSONArray();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : state.records("planEvents")) if (event.getString("profileId").equals(id)) found.add(0, event);
        for (JSONObject event : found) events.put(new JSONObject().put("createdAt", DAY.format(Instant.parse(event.getString("createdAt"))))
            .put("action", event.getString("action")).put("amount", event.getLong("amountKopecks") / 100.0));
        return out.put("events", events);
    }

    private static void planEvent(State state, JSONObject profile, String action, long kopecks) {
        state.add("planEvents", new JSONObject().put("profileId", profile.getString("id")).put("action", action).put("amountKopecks", kopecks).put("createdAt", State.now()));
    }

    /** The promotion of a target running now, or null. */
    private static JSONObject promoted(State state, String kind, String targetId) {
        for (JSONObject promotion : state.records("promotions"))
            if (promotion.getString("targetKind").equals(kind) && promotion.getString("targetId").equals(targetId) && after(promotion.getString("until"))) return promotion;
        return null;
    }

    private static JSONObject promotions(State state, Call call, JSONObject account) {
        String kind = call.param("kind"), tab = call.param("tab");
        JSONObject profile = profile(state, account, kind, call.param("profileId"));
        String id = profile.getString("id");
        JSONObject config = config(state);
        JSONObject offer = new JSONObject().put("priceRubles", config.getLong("promoKopecks") / 100.0).put("days", config.getInt("promoDays")).put("benefit", config.getString("promoBenefit"));
        List<JSONObject> items = new ArrayList<>();
        if (tab.equals("history")) {
            for (JSONObject promotion : mine(state, "promotions", account.getString("id"))) if (promotion.getString("profileId").equals(id)) items.add(promotion);
            return Forms.page(items, call.number("page", 1), Profiles.PAGE, promotion -> new JSONObject()
                .put("createdAt", DAY.format(Instant.parse(promotion.getString("createdAt")))).put("target", promotion.getString("targetName"))
                .put("amount", promotion.getLong("amountKopecks") / 100.0).put("days", promotion.getInt("days"))).put("offer", offer);
        }
        String target = kind.equals("provider") ? "OFFER" : tab.endsWith("LITTER") ? "LITTER" : "DOG";
        for (JSONObject item : state.records(target.equals("OFFER") ? "services" : target.equals("LITTER") ? "litters" : "dogs"))
            if (id.equals(item.optString(target.equals("OFFER") ? "providerId" : "kennelId")) && (!tab.startsWith("active") || promoted(state, target, item.getString("id")) != null)) items.add(item);
        return Forms.page(items, call.number("page", 1), Profiles.PAGE, item -> {
            JSONObject promotion = promoted(state, target, item.getString("id"));
            return new JSONObject().put("id", item.getString("id")).put("name", target.equals("LITTER") ? "" : item.getString("name"))
                .put("breed", new JSONObject().put("name", item.has("breed") ? Catalog.breedName(state, item.getString("breed")) : ""))
                .put("promotedUntil", promotion == null ? "" : promotion.getString("until")).put("targetKind", target);
        }).put("offer", offer);
    }

    private static JSONObject payment(State state, JSONObject account, String id) {
        JSONObject payment = state.find("payments", "id", id);
        if (payment == null || !payment.getString("accountId").equals(account.getString("id"))) throw new Call.Fail(404, "Платёж не найден");
        boolean pending = payment.getString("status").equals("PENDING"), live = pending && after(payment.optString("qrUntil"));
        JSONObject shown = new JSONObject().put("id", id).put("paid", payment.getString("status").equals("PAID"))
            .put("canceled", payment.getString("status").equals("CANCELLED")).put("test", Account.wallet(state, account.getString("id")).getBoolean("test"))
            .put("description", payment.getString("description")).put("amountKopecks", payment.getLong("amountKopecks")).put("unavailable", false)
            .put("reviewRequired", Account.wallet(state, account.getString("id")).getBoolean("reviewRequired")).put("needsReconciliation", false)
            .put("canResume", pending && !live).put("canCancel", pending);
        if (live) shown.put("bankUrl", payment.getString("bankUrl"));
        return new JSONObject().put("payment", shown).put("offerVersion", Documents.version(state, "OFFER"));
    }

    /** A plan or a promotion as the checkout names it; 400 or 404 for one that can't be bought. */
    private static Order product(State state, JSONObject account, Call call, boolean renew) {
        String purpose = call.param("purpose"), kind = call.param("kind"), targetId = call.param("targetId");
        int tier = call.number("tier", -1), months = call.number("months", 0);
        if (purpose.equals("PLAN")) {
            JSONObject profile = profile(state, account, kind, targetId), tariff = tariff(state, kind, tier);
            if (tariff == null || tier < 1 || months != 1 && months != 12) throw new Call.Fail(400, "Такого тарифа нет");
            long amount = tariff.getLong(months == 12 ? "yearlyKopecks" : "monthlyKopecks");
            String name = tariff.getString("name");
            return new Order("Тариф «" + name + "» для «" + profile.getString("name") + "» на " + (months == 12 ? "12 месяцев" : "1 месяц"), amount, () -> {
                // The same tier runs on from its end; another starts now.
                Instant from = tier(profile) == tier ? Instant.parse(profile.getString("planUntil")) : Instant.now();
                profile.put("planTier", tier).put("planMonths", months).put("planRenew", renew)
                    .put("planUntil", from.atZone(MOSCOW).plusMonths(months).toInstant().toString());
                planEvent(state, profile, "Подключён тариф «" + name + "» на " + months + " мес.", amount);
            });
        }
        if (!purpose.equals("PROMO") || tier != 0 || months != 1) throw new Call.Fail(400, "Такого заказа нет");
        JSONObject target, profile;
        if (kind.equals("DOG")) { target = Dogs.own(state, account, targetId); profile = state.find("kennels", "id", target.getString("kennelId")); }
        else if (kind.equals("LITTER")) {
            target = targetId.isEmpty() ? null : state.find("litters", "id", targetId);
            if (target == null) throw new Call.Fail(404, "Помёт не найден");
            profile = Profiles.own(state, account, "kennels", target.getString("kennelId"));
        } else if (kind.equals("OFFER")) {
            target = targetId.isEmpty() ? null : state.find("services", "id", targetId);
            if (target == null) throw new Call.Fail(404, "Услуга не найдена");
            profile = Profiles.own(state, account, "providers", target.getString("providerId"));
        } else throw new Call.Fail(400, "Такого заказа нет");
        String name = kind.equals("LITTER") ? "Помёт · " + Catalog.breedName(state, target.getString("breed")) : target.getString("name");
        long amount = config(state).getLong("promoKopecks");
        int days = config(state).getInt("promoDays");
        return new Order("Продвижение «" + name + "» на " + days + " дней", amount, () -> {
            JSONObject running = promoted(state, kind, targetId);
            Instant from = running == null ? Instant.now() : Instant.parse(running.getString("until"));
            state.add("promotions", new JSONObject().put("accountId", account.getString("id")).put("profileId", profile.getString("id"))
                .put("targetKind", kind).put("targetId", targetId).put("targetName", name).put("days", days).put("amountKopecks", amount)
                .put("createdAt", State.now()).put("until", from.plus(days, ChronoUnit.DAYS).toString()));
        });
    }

    private static Listing listing(State state, JSONObject account, String kennelId, String dogId) {
        Listing listing = new Listing();
        listing.dog = Dogs.own(state, account, dogId);
        if (!listing.dog.getString("kennelId").equals(kennelId)) throw new Call.Fail(404, "Собака не найдена");
        JSONObject config = config(state), wallet = Account.wallet(state, account.getString("id"));
        String listed = listing.dog.optString("listedUntil");
        listing.legacy = listed.isEmpty() && listing.dog.optBoolean("published")
            && Instant.parse(listing.dog.getString("createdAt")).isBefore(Instant.parse(config.getString("listingTermsSince")));
        listing.eligible = !listing.legacy && Dogs.status(listing.dog).equals("AVAILABLE") && !listing.dog.getString("purpose").equals("FOR_BREEDING");
        listing.source = freeAvailable(wallet) ? "FREE" : wallet.optInt("listingCredits") > 0 ? "PACKAGE" : "WALLET";
        listing.amount = listing.source.equals("WALLET") ? config.getLong("listingKopecks") : 0;
        // A running listing is extended from its last day; a new one starts today.
        LocalDate today = LocalDate.now(MOSCOW), from = listed.isEmpty() || LocalDate.parse(listed).isBefore(today) ? today : LocalDate.parse(listed);
        listing.until = from.plusDays(config.getInt("listingDays")).toString();
        return listing;
    }

    // ----- acting -----

    private static JSONObject refused(String error) { return new JSONObject().put("ok", false).put("error", error); }

    private static JSONObject done(String message) { return new JSONObject().put("ok", true).put("message", message); }

    private static JSONObject action(State state, Call call, JSONObject account) {
        String me = account.getString("id"), action = call.param("action");
        switch (action) {
            case "renewal": {
                JSONObject profile = null;
                for (String list : new String[]{"kennels", "providers"}) {
                    JSONObject found = state.find(list, "id", call.param("id"));
                    if (found != null && found.getString("ownerId").equals(me)) profile = found;
                }
                if (profile == null || tier(profile) == 0) return refused("Автопродление есть только у действующего платного тарифа.");
                boolean enabled = call.param("enabled").equals("true");
                profile.put("planRenew", enabled);
                planEvent(state, profile, enabled ? "Автопродление включено" : "Автопродление выключено", 0);
                return done(enabled ? "Автопродление с баланса включено" : "Автопродление выключено");
            }
            case "stopPromo": {
                JSONObject running = promoted(state, call.param("kind"), call.param("targetId"));
                if (running == null || !running.getString("accountId").equals(me) || !running.getString("profileId").equals(call.param("profileId")))
                    return refused("Продвижение уже не действует.");
                running.put("until", State.now());
                return done("Продвижение отключено. Оплаченные дни не возвращаются.");
            }
            case "cancel": {
                JSONObject payment = own(state, me, call.param("paymentId"));
                if (!call.param("confirmed").equals("yes")) return refused("Подтвердите отмену.");
                if (payment.getString("status").equals("PAID")) return refused("Платёж уже оплачен, отменить его нельзя.");
                if (payment.getString("status").equals("CANCELLED")) return refused("Платёж уже отменён.");
                payment.put("status", "CANCELLED");
                return done("Неоплаченный QR отменён. Деньги не списаны.");
            }
            case "resume": {
                JSONObject payment = own(state, me, call.param("paymentId"));
                if (!payment.getString("status").equals("PENDING")) return refused("Платёж уже не ожидает оплаты.");
                String offer = offer(state, call);
                if (offer != null) return refused(offer);
                // A live QR is shown again; an expired one is replaced.
                if (!after(payment.optString("qrUntil"))) qr(state, payment);
                return done("QR для оплаты действует до " + DateTimeFormatter.ofPattern("HH:mm").withZone(MOSCOW).format(Instant.parse(payment.getString("qrUntil"))))
                    .put("href", "/payments/" + payment.getString("id"));
            }
            case "purchase": case "pack": case "publish": case "topup": break;
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
        String requestId = call.param("requestId");
        if (!requestId.matches(UUID)) return refused("Некорректный номер заказа. Начните заказ заново.");
        JSONObject earlier = state.find("billingRequests", "requestId", requestId);
        if (earlier != null) return earlier.getString("accountId").equals(me) && earlier.getString("action").equals(action)
            ? earlier.getJSONObject("reply") : refused("Номер заказа уже использован. Начните заказ заново.");
        JSONObject reply = order(state, call, account, action);
        if (reply.getBoolean("ok")) state.list("billingRequests").put(new JSONObject().put("requestId", requestId).put("accountId", me).put("action", action).put("reply", reply));
        return reply;
    }

    private static JSONObject own(State state, String me, String paymentId) {
        JSONObject payment = state.find("payments", "id", paymentId);
        if (payment == null || !payment.getString("accountId").equals(me)) throw new Call.Fail(404, "Платёж не найден");
        return payment;
    }

    /** Null when the current offer was accepted; otherwise why not. */
    private static String offer(State state, Call call) {
        if (!call.param("offerAccepted").equals("yes")) return "Примите оферту.";
        if (!call.param("offerVersion").equals(Documents.version(state, "OFFER"))) return "Оферта обновилась. Откройте заказ заново и прочитайте новую редакцию.";
        return null;
    }

    /** A new QR for the payment: the bank's link and how long it lives. */
    private static void qr(State state, JSONObject payment) {
        payment.put("bankUrl", "https://qr.nspk.ru/" + state.secret(16).toUpperCase(Locale.ROOT))
            .put("qrUntil", Instant.now().plus(config(state).getInt("qrMinutes"), ChronoUnit.MINUTES).toString());
    }

    /** Roubles as a person types them (trimmed, a comma taken as the decimal point) in kopecks, or -1. */
    static long kopecks(String roubles) {
        String amount = roubles.trim().replace(',', '.');
        return amount.matches("[0-9]{1,6}(\\.[0-9]{1,2})?") ? new BigDecimal(amount).movePointRight(2).longValueExact() : -1;
    }

    /** One new order: a wallet purchase, a pack, a publication or a top-up. */
    private static JSONObject order(State state, Call call, JSONObject account, String action) {
        String me = account.getString("id");
        JSONObject config = config(state), wallet = Account.wallet(state, me);
        if (action.equals("topup")) {
            if (!config.getBoolean("sbpEnabled")) return refused("Приём СБП сейчас недоступен.");
            String offer = offer(state, call);
            if (offer != null) return refused(offer);
            long kopecks = kopecks(call.param("amount"));
            if (kopecks < config.getLong("topupMinKopecks") || kopecks > config.getLong("topupMaxKopecks"))
                return refused("Сумма пополнения — от " + rubles(config.getLong("topupMinKopecks")) + " до " + rubles(config.getLong("topupMaxKopecks")) + ".");
            JSONObject payment = new JSONObject().put("id", call.param("requestId")).put("accountId", me).put("status", "PENDING").put("purpose", "TOPUP")
                .put("amountKopecks", kopecks).put("description", "Пополнение баланса через СБП").put("createdAt", State.now());
            qr(state, payment);
            state.list("payments").put(payment);
            return done("QR для перевода создан. Подтвердите перевод в приложении банка.").put("href", "/payments/" + payment.getString("id"));
        }
        Order order;
        String expected = call.param("expectedAmountKopecks");
        boolean paid = true;
        if (action.equals("purchase")) order = product(state, account, call, call.param("autoRenew").equals("true"));
        else if (action.equals("pack")) {
            JSONObject pack = null;
            for (Object item : config.getJSONArray("packs")) if (String.valueOf(((JSONObject) item).get("quantity")).equals(call.param("quantity"))) pack = (JSONObject) item;
            if (pack == null) return refused("Такого пакета нет. Откройте заказ заново.");
            int quantity = pack.getInt("quantity");
            order = new Order("Пакет: " + quantity + " публикаций", pack.getLong("totalKopecks"), () -> wallet.put("listingCredits", wallet.optInt("listingCredits") + quantity));
        } else {
            Listing listing = listing(state, account, call.param("kennelId"), call.param("dogId"));
            if (!listing.eligible) return refused(listing.legacy ? "Объявление уже опубликовано без срока окончания." : "Публиковать можно только свободную собаку на продажу.");
            if (!listing.source.equals(call.param("source")) || !listing.until.equals(call.param("expectedUntil")))
                return refused("Условия публикации изменились. Откройте публикацию заново.");
            paid = listing.source.equals("WALLET");
            JSONObject dog = listing.dog;
            order = new Order("Публикация «" + dog.getString("name") + "»", listing.amount, () -> {
                if (listing.source.equals("FREE")) wallet.put("freeListingMonth", YearMonth.now(MOSCOW).toString());
                if (listing.source.equals("PACKAGE")) wallet.put("listingCredits", wallet.getInt("listingCredits") - 1);
                dog.put("listedUntil", listing.until);
            });
        }
        if (!String.valueOf(order.amount).equals(expected)) return refused("Цена изменилась. Откройте заказ заново.");
        if (paid) {
            String offer = offer(state, call);
            if (offer != null) return refused(offer);
            if (!Documents.confirmed(state, account)) return refused("Сначала подтвердите актуальные правила и политику в разделе документов.");
            if (!config.getBoolean("walletEnabled") || wallet.getBoolean("reviewRequired")) return refused("Оплата с баланса сейчас недоступна.");
            long balance = wallet.getLong("balanceKopecks");
            if (balance < order.amount)
                return refused("Недостаточно средств на балансе: нужно " + rubles(order.amount) + ", на балансе " + rubles(balance) + ". Пополните баланс через СБП или по счёту.");
            wallet.put("balanceKopecks", balance - order.amount);
            wallet.getJSONArray("entries").put(new JSONObject().put("id", String.valueOf(state.nextId())).put("description", order.description)
                .put("amountKopecks", -order.amount).put("createdAt", State.now()));
        }
        order.apply.run();
        if (action.equals("publish")) return done(order.description + " — до " + DAY.format(LocalDate.parse(call.param("expectedUntil"))));
        return done(paid ? "Оплачено с баланса: " + order.description : order.description);
    }
}
