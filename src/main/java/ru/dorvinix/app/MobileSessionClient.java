package ru.dorvinix.app;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Asks the shop whose session a cookie holds, for MainActivity's session check. Only the server's
 * 401 means signed out; every other failure throws, because a null answer wipes the PIN and signs
 * the user out.
 */
class MobileSessionClient extends MarketplaceClient {
    String account(String cookie, long generation) throws Exception {
        JSONObject reply;
        try {
            reply = request("/api/mobile/session", null, cookie, generation);
        } catch (Failure failure) {
            if (failure.status == 401) return null;
            throw failure;
        }
        // isNull first: optString turns {"account":null} into the text "null", which would become
        // an account of that name.
        String account = reply.isNull("account") ? "" : reply.optString("account");
        if (account.isEmpty()) throw new IOException("Invalid response");
        return account;
    }
}
