// The sign-in service's plain stand-in. Accounts are found by email and password. The codes that
// would be mailed (registration, password reset) are printed to this server's log as
// "mail to <email>: <code>". Staff accounts sign in with an authenticator (TOTP, RFC 6238, SHA1,
// 6 digits, 30 s); the code the authenticator would show is printed too, as
// "authenticator for <email>: <code>". A half-finished sign-in (authenticator, platform terms)
// lives in the auth_pending cookie. Also the session check; the documents the sign-up shows are
// Documents'.
// Errors of the sign-in endpoint answer 200 with ok:false: the app's AuthFlow reads `ok` and
// `restartLogin` from the body.
package ru.dorvinix.stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Answers the sign-in actions posted to one endpoint, choosing by the action parameter after
 * forgetting half-finished sign-ins that have run out. A password login or a right mailed code
 * goes through proven. There an unverified address gets a code, a staff account must pass or enrol
 * an authenticator, and an account without a profile must accept the platform documents before
 * call.signIn runs. Each step in between is a signInSteps record named by the auth_pending cookie,
 * renewed by hold and removed by drop or restart. Mailed codes are kept one per account and
 * purpose, and are used up on success or after five wrong tries.
 */
final class Auth {
    private static final String PENDING = "auth_pending";
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long CODE_LIFE = 15 * 60_000, RESEND = 60_000, STEP_LIFE = 10 * 60_000;
    private static final int ATTEMPTS = 5;

    private Auth() {}

    static void register(Server server) {
        server.route("/api/mobile/auth", call -> auth(server.state, call));
        server.route("/api/mobile/session", call -> new JSONObject().put("ok", true).put("account", call.account().getString("id")));
    }

    private static JSONObject auth(State state, Call call) throws Exception {
        if (!call.post()) throw new Call.Fail(405, "Метод не поддерживается");
        long now = System.currentTimeMillis();
        // Half-finished sign-ins that have run out are forgotten.
        for (JSONObject step : state.records("signInSteps")) if (step.getLong("until") < now) state.remove("signInSteps", step);
        switch (call.param("action")) {
            case "login": return login(state, call);
            case "register": return register(state, call);
            case "verify": return verify(state, call);
            case "resend": return resend(state, call);
            case "correctEmail": return correctEmail(state, call);
            case "forgot": return forgot(state, call);
            case "reset": return reset(state, call);
            case "staffTotp": return staffTotp(state, call);
            case "enrollTotp": return enrollTotp(state, call);
            case "completeProfile": return completeProfile(state, call);
            case "cancel": {
                JSONObject step = pending(state, call, null);
                if (step != null) drop(state, call, step);
                return answer("cancelled");
            }
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }

    private static JSONObject login(State state, Call call) throws Exception {
        JSONObject account = state.find("accounts", "email", email(call, "email"));
        if (account == null || !account.getString("password").equals(password(call, "password")))
            return error("Неверная почта или пароль.");
        return proven(state, call, account);
    }

    private static JSONObject register(State state, Call call) {
        String name = call.param("name"), email = email(call, "email"), password = password(call, "password");
        if (name.isEmpty()) return error("Укажите, как к вам обращаться.", "name");
        if (!valid(email)) return error("Укажите правильный адрес почты.", "email");
        if (password.length() < 8) return error("Пароль должен быть не короче 8 символов.", "password");
        if (!password.equals(password(call, "passwordRepeat"))) return error("Пароли не совпадают.", "passwordRepeat");
        if (!consented(call)) return error("Примите правила сервиса и подтвердите ознакомление с политикой обработки данных.");
        if (state.find("accounts", "email", email) != null) return error("Эта почта уже зарегистрирована. Войдите или восстановите пароль.", "email");
        JSONObject account = state.add("accounts", new JSONObject().put("email", email).put("name", name)
            .put("password", password).put("verified", false));
        accept(state, account);
        return verification(account, mail(state, account, "verify"));
    }

    private static JSONObject verify(State state, Call call) throws Exception {
        JSONObject account = unverified(state, call);
        if (account == null) return restart(state, call, "Подтверждение устарело. Войдите снова.");
        String failure = check(state, account, "verify", call.param("code"));
        if (failure != null) return error(failure, "code");
        account.put("verified", true);
        return proven(state, call, account);
    }

    private static JSONObject resend(State state, Call call) {
        JSONObject account = unverified(state, call);
        if (account == null) return restart(state, call, "Подтверждение устарело. Войдите снова.");
        JSONObject code = code(state, account, "verify");
        long wait = code == null ? 0 : code.getLong("sentAt") + RESEND - System.currentTimeMillis();
        if (wait > 0) return error("Отправить код повторно можно через " + (wait + 999) / 1000 + " с.");
        return verification(account, mail(state, account, "verify"));
    }

    private static JSONObject correctEmail(State state, Call call) {
        JSONObject account = unverified(state, call);
        if (account == null) return restart(state, call, "Подтверждение устарело. Войдите снова.");
        if (!account.getString("password").equals(password(call, "password"))) return error("Неверный пароль регистрации.", "password");
        String email = email(call, "newEmail");
        if (!valid(email)) return error("Укажите правильный адрес почты.", "newEmail");
        JSONObject other = state.find("accounts", "email", email);
        if (other != null && other != account) return error("Эта почта уже зарегистрирована.", "newEmail");
        account.put("email", email);
        return verification(account, mail(state, account, "verify"));
    }

    private static JSONObject forgot(State state, Call call) {
        String email = email(call, "email");
        if (!valid(email)) return error("Укажите правильный адрес почты.", "email");
        JSONObject account = state.find("accounts", "email", email);
        // The same answer whether or not the address is registered, so the form reveals no accounts.
        if (account != null) mail(state, account, "reset");
        return answer("reset").put("email", email);
    }

    private static JSONObject reset(State state, Call call) {
        String password = password(call, "password");
        if (password.length() < 8) return error("Пароль должен быть не короче 8 символов.", "password");
        if (!password.equals(password(call, "passwordRepeat"))) return error("Пароли не совпадают.", "passwordRepeat");
        JSONObject account = state.find("accounts", "email", email(call, "email"));
        String failure = account == null ? "Код устарел. Запросите новый код." : check(state, account, "reset", call.param("code"));
        if (failure != null) return error(failure, "code");
        // The mailed code proves the address too.
        account.put("password", password).put("verified", true);
        state.closeSessions(account.getString("id"), null);
        return answer("passwordReset").put("message", "Пароль изменён. Войдите с новым паролем.");
    }

    private static JSONObject staffTotp(State state, Call call) throws Exception {
        JSONObject step = pending(state, call, "staffTotp");
        if (step == null) return restart(state, call, "Вход прерван. Войдите снова.");
        JSONObject wrong = authenticator(state, call, step);
        return wrong != null ? wrong : profile(state, call, state.find("accounts", "id", step.getString("account")), step);
    }

    private static JSONObject enrollTotp(State state, Call call) throws Exception {
        JSONObject step = pending(state, call, "enrollTotp");
        if (step == null) return restart(state, call, "Вход прерван. Войдите снова.");
        JSONObject wrong = authenticator(state, call, step);
        if (wrong != null) return wrong;
        JSONObject account = state.find("accounts", "id", step.getString("account"));
        account.put("totpSecret", step.getString("secret"));
        return profile(state, call, account, step);
    }

    private static JSONObject completeProfile(State state, Call call) {
        JSONObject step = pending(state, call, "platformTerms");
        if (step == null) return restart(state, call, "Вход прерван. Войдите снова.");
        if (!consented(call)) return error("Примите правила сервиса и подтвердите ознакомление с политикой обработки данных.");
        JSONObject account = state.find("accounts", "id", step.getString("account"));
        account.put("profile", true);
        accept(state, account);
        return profile(state, call, account, step);
    }

    /** The password or the mailed code is right: an unverified address, then the authenticator, then the profile. */
    private static JSONObject proven(State state, Call call, JSONObject account) throws Exception {
        if (!account.optBoolean("verified", true)) {
            JSONObject code = code(state, account, "verify");
            // A new code only once the last one may be sent again.
            if (code == null || code.getLong("sentAt") + RESEND <= System.currentTimeMillis()) code = mail(state, account, "verify");
            return verification(account, code);
        }
        if (account.optBoolean("staff")) {
            String secret = account.optString("totpSecret");
            if (secret.isEmpty()) {
                String fresh = base32(state.secret(20));
                hold(state, call, account, null, "enrollTotp", fresh);
                State.log("authenticator for " + account.getString("email") + ": " + totp(fresh, System.currentTimeMillis() / 30_000));
                return answer("enrollTotp").put("secret", fresh).put("algorithm", "SHA1").put("period", 30).put("email", account.getString("email"));
            }
            hold(state, call, account, null, "staffTotp", secret);
            State.log("authenticator for " + account.getString("email") + ": " + totp(secret, System.currentTimeMillis() / 30_000));
            return answer("staffTotp").put("email", account.getString("email"));
        }
        return profile(state, call, account, null);
    }

    /** The last step: an account without a platform profile accepts the platform documents first. */
    private static JSONObject profile(State state, Call call, JSONObject account, JSONObject step) {
        if (!account.optBoolean("profile", true)) {
            hold(state, call, account, step, "platformTerms", null);
            return answer("platformTerms");
        }
        if (step != null) drop(state, call, step);
        call.signIn(account);
        return answer("authenticated");
    }

    /** Null when the code is right; otherwise the error, and after five wrong codes a new sign-in. */
    private static JSONObject authenticator(State state, Call call, JSONObject step) throws Exception {
        String code = call.param("code");
        long counter = System.currentTimeMillis() / 30_000;
        // One step either side allows for the clocks of the phone and the server.
        for (long at = counter - 1; at <= counter + 1; at++) if (totp(step.getString("secret"), at).equals(code)) return null;
        step.put("attempts", step.optInt("attempts") + 1);
        if (step.getInt("attempts") >= ATTEMPTS) return restart(state, call, "Слишком много неверных кодов. Войдите снова.");
        return error("Неверный код из аутентификатора.", "code");
    }

    /** Keeps a half-finished sign-in for this device, in the record it already has or a new one. */
    private static void hold(State state, Call call, JSONObject account, JSONObject step, String name, String secret) {
        if (step == null) {
            JSONObject earlier = pending(state, call, null);
            if (earlier != null) state.remove("signInSteps", earlier);
            step = state.add("signInSteps", new JSONObject().put("token", state.secret(24)).put("account", account.getString("id")));
            call.exchange.getResponseHeaders().add("Set-Cookie", PENDING + "=" + step.getString("token") + "; Path=/; Max-Age=" + STEP_LIFE / 1000 + "; Secure; HttpOnly; SameSite=Lax");
        }
        step.put("step", name).put("until", System.currentTimeMillis() + STEP_LIFE).put("attempts", 0);
        if (secret != null) step.put("secret", secret);
        else step.remove("secret");
    }

    /** The half-finished sign-in the request's cookie names, if it is at that step (any step when null). */
    private static JSONObject pending(State state, Call call, String name) {
        String header = call.header("Cookie"), token = null;
        if (header != null) for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && PENDING.equals(pair[0])) token = pair[1];
        }
        JSONObject step = token == null ? null : state.find("signInSteps", "token", token);
        return step == null || (name != null && !name.equals(step.getString("step"))) ? null : step;
    }

    private static void drop(State state, Call call, JSONObject step) {
        state.remove("signInSteps", step);
        call.exchange.getResponseHeaders().add("Set-Cookie", PENDING + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly; SameSite=Lax");
    }

    private static JSONObject restart(State state, Call call, String error) {
        JSONObject step = pending(state, call, null);
        if (step != null) drop(state, call, step);
        return error(error).put("restartLogin", true);
    }

    private static JSONObject unverified(State state, Call call) {
        JSONObject account = state.find("accounts", "id", call.param("verificationUserId"));
        return account == null || account.optBoolean("verified", true) ? null : account;
    }

    private static JSONObject verification(JSONObject account, JSONObject code) {
        return answer("verification").put("verificationUserId", account.getString("id")).put("email", account.getString("email"))
            .put("resendAvailableAt", code.getLong("sentAt") + RESEND);
    }

    /** The account's mailed code for that purpose, or null. */
    private static JSONObject code(State state, JSONObject account, String purpose) {
        for (JSONObject code : state.records("mailedCodes"))
            if (code.getString("account").equals(account.getString("id")) && code.getString("purpose").equals(purpose)) return code;
        return null;
    }

    /** A new code replaces the one before; the log stands in for the mail. */
    private static JSONObject mail(State state, JSONObject account, String purpose) {
        JSONObject code = code(state, account, purpose);
        if (code == null) code = state.add("mailedCodes", new JSONObject().put("account", account.getString("id")).put("purpose", purpose));
        long now = System.currentTimeMillis();
        code.put("code", state.code(6)).put("sentAt", now).put("until", now + CODE_LIFE).put("attempts", 0);
        State.log("mail to " + account.getString("email") + ": " + code.getString("code"));
        return code;
    }

    /** Null when the mailed code is right (it is then used up); otherwise the error. */
    private static String check(State state, JSONObject account, String purpose, String entered) {
        JSONObject code = code(state, account, purpose);
        if (code == null || code.getLong("until") < System.currentTimeMillis()) return "Код устарел. Запросите новый код.";
        if (code.getString("code").equals(entered)) {
            state.remove("mailedCodes", code);
            return null;
        }
        code.put("attempts", code.getInt("attempts") + 1);
        if (code.getInt("attempts") < ATTEMPTS) return "Неверный код.";
        state.remove("mailedCodes", code);
        return "Слишком много попыток. Запросите новый код.";
    }

    private static boolean consented(Call call) {
        return "yes".equals(call.param("rulesAccepted")) && "yes".equals(call.param("privacyRead"));
    }

    /** The account accepts the rules and the privacy policy in force; its consents history shows it. */
    private static void accept(State state, JSONObject account) {
        JSONObject versions = new JSONObject();
        for (String kind : new String[] { "RULES", "PRIVACY" }) {
            JSONObject document = Documents.newest(state, kind);
            if (document == null) continue;
            versions.put(kind, document.getString("version"));
            Documents.event(state, account, kind, kind.equals("RULES") ? "ACCEPT" : "ACKNOWLEDGE", null);
        }
        account.put("documents", versions);
    }

    private static JSONObject answer(String name) {
        return new JSONObject().put("ok", true).put("state", name).put("now", System.currentTimeMillis());
    }

    private static JSONObject error(String text) {
        return new JSONObject().put("ok", false).put("error", text).put("now", System.currentTimeMillis());
    }

    private static JSONObject error(String text, String field) { return error(text).put("fields", Call.field(field, text)); }

    private static String email(Call call, String name) { return call.param(name).toLowerCase(Locale.ROOT); }

    /** Passwords are taken as typed, spaces included. */
    private static String password(Call call, String name) { return call.body().optString(name, ""); }

    private static boolean valid(String email) { return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    /** RFC 6238: HMAC-SHA1 of the 30-second counter, dynamically truncated to 6 digits. */
    static String totp(String secret, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(unbase32(secret), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int at = hash[hash.length - 1] & 15;
        int value = (hash[at] & 0x7f) << 24 | (hash[at + 1] & 255) << 16 | (hash[at + 2] & 255) << 8 | hash[at + 3] & 255;
        return String.format("%06d", value % 1_000_000);
    }

    /** Base32 (RFC 4648, no padding) of the bytes a hex string holds, as authenticator apps take keys. */
    private static String base32(String hex) {
        StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            buffer = buffer << 8 | Integer.parseInt(hex.substring(i, i + 2), 16);
            bits += 8;
            while (bits >= 5) { out.append(BASE32.charAt(buffer >> (bits - 5) & 31)); bits -= 5; }
        }
        if (bits > 0) out.append(BASE32.charAt(buffer << (5 - bits) & 31));
        return out.toString();
    }

    private static byte[] unbase32(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : text.toUpperCase(Locale.ROOT).toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) continue;
            buffer = buffer << 5 | value;
            bits += 5;
            if (bits >= 8) { out.write(buffer >> (bits - 8) & 255); bits -= 8; }
        }
        return out.toByteArray();
    }
}
