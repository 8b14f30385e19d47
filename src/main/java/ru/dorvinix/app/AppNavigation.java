/*
 * Pure string checks for in-app navigation: whether a URL stays inside the app, which schemes may
 * go to other apps, which auth form a path needs, and which tab to highlight.
 */
package ru.dorvinix.app;

final class AppNavigation {
    private AppNavigation() {}

    /**
     * Only https to this exact host on the default port (-1 when none is given) or 443 passes, so
     * port 8443 or a subdomain fails.
     */
    static boolean trusted(String scheme, String host, int port) {
        return "https".equals(scheme)
            && "shop.example".equals(host)
            && (port == -1 || port == 443);
    }

    static boolean external(String scheme) {
        return "https".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme);
    }

    /**
     * Maps exact auth paths to a form name and returns null for any other path; prefixes and
     * trailing slashes do not match.
     */
    static String authMode(String path) {
        if ("/login".equals(path)
            || "/verify-email".equals(path)
            || "/auth/common/start".equals(path)
            || "/auth/common/callback".equals(path)
            || "/auth/common/error".equals(path)) return "login";
        if ("/register".equals(path)) return "register";
        if ("/forgot-password".equals(path)) return "forgot";
        if ("/reset-password".equals(path)) return "reset";
        return null;
    }

    /**
     * Returns a tab index by path prefix, or -1 for none; /kennels/5 gives 2 and /kennel/5 gives
     * 0.
     */
    static int activeTab(String path) {
        if (path == null) return -1;
        if (path.startsWith("/kennels")) return 2;
        if (path.startsWith("/dogs") || path.startsWith("/breeds")) return 3;
        if (path.startsWith("/messages") || path.startsWith("/service-requests")) return 4;
        if (path.startsWith("/account")
            || path.startsWith("/profile")
            || path.startsWith("/kennel/")
            || path.startsWith("/provider")
            || path.startsWith("/dashboard")) return 0;
        return -1;
    }
}
