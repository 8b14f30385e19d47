/*
 * Hosts the app's single screen: a vertical layout that holds the native marketplace view, an
 * account or site-link panel swapped in above a bottom tab bar, all guarded by an AppLock until it
 * is unlocked. Paths from tabs, deep links, intent extras and activity results all funnel through
 * navigate. It picks the account menu, native auth, the map activity, a marketplace page or a
 * site-link panel. Unlocking starts a background session check, whose reply is applied only if no
 * newer check started and the cookie is unchanged. The lock's reset callback clears cookies,
 * marketplace and care data, and the last marketplace URL is kept in lastPage and saved across
 * recreation.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Base for every URL built here and the scope of the consent cookie; paths are appended to it,
   * so callers pass paths that start with a slash.
   */
  private static final String ORIGIN = "https://shop.example";

  /**
   * Accepts a URI only when it has no user-info part and AppNavigation approves its scheme, host
   * and port, so a URI with user info is rejected even if its host matches.
   */
  private boolean trusted(Uri uri) {
    return uri.getUserInfo() == null && AppNavigation.trusted(uri.getScheme(), uri.getHost(), uri.getPort());
  }

  private LinearLayout root;
  private LinearLayout navigation;
  private NativeMarketplace marketplace;
  private NativeUpdates updates;
  private AlertDialog accountDialog;
  private ScrollView accountPanel;
  /**
   * Full URL of the last marketplace page shown; it starts on the dogs list, is replaced from
   * saved state only when trusted, and is what onCreate and the map fallback reopen.
   */
  private String lastPage = ORIGIN + "/dogs";
  /**
   * True from launchAuth until the request 402 result arrives; it blocks a second auth launch and
   * makes the marketplace and update hosts report not allowed.
   */
  private boolean authOpening;
  /**
   * The three lists are filled in the same order by addTab, so index i in each refers to the same
   * tab; updateNavigation relies on this and on AppNavigation.activeTab returning an index in that
   * order.
   */
  private final ArrayList<LinearLayout> navItems = new ArrayList<>();
  private final ArrayList<ImageView> navIcons = new ArrayList<>();
  private final ArrayList<TextView> navLabels = new ArrayList<>();

  private AppLock appLock;
  /**
   * Confirmation path waiting for the lock to open and no auth flow to be in progress; cleared
   * once it is navigated to.
   */
  private String pendingEmailConfirmation;
  /**
   * Care section, calendar or pets, to open after unlock; set from the launch intent or when
   * openCare needs a login first, and cleared when login is cancelled.
   */
  private String pendingCare;
  /**
   * Generation counter: each checkSession and each lock reset increments it, and a session reply
   * is applied only if the generation it captured still matches.
   */
  private int sessionCheck = 0;
  private final MobileSessionClient sessionClient = new MobileSessionClient();

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    CareFiles.clearViewerCache(this);
    // AppLock.newLaunch runs only for a fresh launch, not when the activity is recreated with
    // saved state.
    if (state == null) AppLock.newLaunch();
    String care = getIntent().getStringExtra("careSection");
    // Only the two known care sections are accepted; any other value, including a missing extra,
    // leaves nothing pending.
    pendingCare = "calendar".equals(care) || "pets".equals(care) ? care : null;
    // FLAG_SECURE blocks screenshots and shows the window blank in the recent-apps view.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    FrameLayout shell = new FrameLayout(this);
    shell.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    root.setBackgroundColor(0xff9c6122);
    setContentView(shell);
    // Pads the root by the system bar, cutout and keyboard insets so the tab bar stays above them;
    // API 30 and later use the typed Insets API, older versions use the per-side getters, and the
    // insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout()
          | WindowInsets.Type.ime());
        root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);

    navigation = new LinearLayout(this);
    navigation.setBackgroundColor(0xff9c6122);
    // Pages may act only while unlocked and with no auth opening, an expired session is reported
    // as no server account, and page navigation goes to the account menu, is recorded in place for
    // native pages, or is passed to navigate.
    marketplace = new NativeMarketplace(this, new NativeMarketplace.Host() {
      public boolean allowed() { return appLock != null && appLock.isOpen() && !authOpening; }
      public void expired() { acceptServerAccount(null); }
      public void navigation(String path) {
        if ("/account".equals(path)) showAccountMenu();
        else if (NativeMarketplace.supports(path)) { lastPage = ORIGIN + path; updateNavigation(lastPage); }
        else navigate(path);
      }
    }, createMarketplaceClient());
    // Zero height with weight 1 lets the marketplace fill all space above the tab bar; it stays
    // hidden until a page is opened.
    root.addView(marketplace.view(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    marketplace.view().setVisibility(View.GONE);
    navigation.setPadding(dp(2), dp(1), dp(2), dp(1));
    // Tab order here fixes the indexes used by updateNavigation; the care tab uses the care:pets
    // pseudo-path, which the click handler maps to openCare instead of navigate.
    addTab(navigation, "Аккаунт", "/account", R.drawable.ic_tab_account);
    addTab(navigation, "Мои личные собаки", "care:pets", R.drawable.ic_tab_pets);
    addTab(navigation, "Питомники", "/kennels", R.drawable.ic_tab_kennel);
    addTab(navigation, "Собаки на продажу", "/dogs?purpose=FOR_SALE", R.drawable.ic_tab_dogs);
    addTab(navigation, "Чат", "/messages", R.drawable.ic_tab_chat);
    root.addView(navigation);
    // A restored page replaces the default only if it parses to a trusted URI, so saved state
    // cannot point the first navigation at another host.
    if (state != null) {
      String restored = state.getString("page");
      if (restored != null && trusted(Uri.parse(restored))) lastPage = restored;
    }

    // The first callback bumps sessionCheck, cancels the session client, empties marketplace and
    // care data and closes any panel; once all cookies are removed it re-adds the consent cookie
    // before returning to the dogs list and opens login. onUnlocked and launchRequiredAuth fill
    // the other two hooks.
    appLock = new AppLock(this, shell, root, () -> {
      // Invalidate any session check still in flight.
      sessionCheck++;
      sessionClient.cancel();
      marketplace.clear();
      CareStore.deactivate(this);
      hideAccountPanel();
      CookieManager.getInstance().removeAllCookies(done -> {
        essentialCookies(() -> navigate("/dogs"));
        launchAuth("login", null);
      });
    }, this::onUnlocked, this::launchRequiredAuth);
    // Update checks are allowed under the same condition as marketplace pages.
    updates = new NativeUpdates(this, () -> appLock != null && appLock.isOpen() && !authOpening);
    // On API 33 and later back arrives through the dispatcher; older versions reach handleBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
      OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    // Navigation waits until the consent cookie is stored, so the first page load already sees it;
    // the launch intent's deep link is handled afterwards and may replace that first page.
    essentialCookies(() -> {
      Uri start = Uri.parse(lastPage);
      // Turns lastPage back into a relative path, since navigate accepts only paths; a lastPage
      // ending in /dogs?purpose=FOR_SALE yields /dogs?purpose=FOR_SALE.
      navigate(start.getEncodedPath() + (start.getEncodedQuery() == null ? "" : "?" + start.getEncodedQuery()));
      openIntent(getIntent());
    });
  }

  /**
   * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(23) is 63.25,
   * which rounds to 63.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Package-private and non-final, so a subclass can supply a different client to the marketplace.
   */
  MarketplaceClient createMarketplaceClient() { return new MarketplaceClient(); }

  /**
   * Builds one equal-width tab of icon over label and records its views in the parallel lists.
   * Icon and text are hidden from accessibility, so the content description carries the full label
   * even when the visible text is shortened.
   */
  private void addTab(LinearLayout parent, String label, String path, int drawable) {
    LinearLayout tab = new LinearLayout(this);
    tab.setOrientation(LinearLayout.VERTICAL);
    tab.setGravity(Gravity.CENTER);
    tab.setPadding(dp(1), dp(3), dp(1), dp(3));
    tab.setMinimumHeight(dp(50));
    tab.setFocusable(true);
    tab.setContentDescription(label);
    tab.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    tab.setBackground(new RippleDrawable(
      android.content.res.ColorStateList.valueOf(0x33ffffff),
      null, new ColorDrawable(0xffffffff)));

    ImageView icon = new ImageView(this);
    icon.setImageResource(drawable);
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    tab.addView(icon, new LinearLayout.LayoutParams(dp(23), dp(23)));

    TextView text = new TextView(this);
    // The two long labels are shortened and allowed two lines, the rest one line; all auto-size
    // between 8 and 10 sp and are ellipsized if still too long.
    if ("care:pets".equals(path)) label = "Личные\nсобаки";
    else if (path.startsWith("/dogs?")) label = "Продажа";
    text.setText(label);
    text.setTextSize(10);
    text.setGravity(Gravity.CENTER);
    text.setMaxLines("care:pets".equals(path) || path.startsWith("/dogs?") ? 2 : 1);
    text.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
    text.setEllipsize(TextUtils.TruncateAt.END);
    text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(2);
    tab.addView(text, lp);
    tab.setOnClickListener(v -> {
      // Taps do nothing while the lock is closed.
      if (appLock == null || !appLock.isOpen()) return;
      if (path.equals("/account")) showAccountMenu();
      else if (path.equals("care:pets")) openCare("pets");
      else navigate(path);
    });
    navItems.add(tab);
    navIcons.add(icon);
    navLabels.add(text);
    parent.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  }

  /**
   * Highlights the tab for the given URL, or the account tab whenever an account or site-link
   * panel is shown. Untrusted URLs or ones without a path leave the highlight unchanged, and an
   * index matching no tab turns every tab off.
   */
  private void updateNavigation(String url) {
    Uri uri = Uri.parse(accountPanel != null ? ORIGIN + "/account" : url);
    if (!trusted(uri)) return;
    String path = uri.getPath();
    if (path == null) return;
    int active = AppNavigation.activeTab(path);
    for (int i = 0; i < navItems.size(); i++) {
      boolean on = i == active;
      navItems.get(i).setSelected(on);
      navIcons.get(i).setImageTintList(android.content.res.ColorStateList.valueOf(on ? 0xffffffff : 0xfff2e7db));
      navLabels.get(i).setTextColor(on ? 0xffffffff : 0xfff2e7db);
      navLabels.get(i).setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
    }
  }

  /**
   * Central router for relative paths. The account check runs before the slash check and
   * NativeRoutes.resolve, auth routes are caught before any page is shown, and only paths that are
   * neither the map nor supported by the marketplace fall through to the site-link panel.
   */
  private void navigate(String path) {
    if ("/account".equals(Uri.parse(path).getPath())) {
      showAccountMenu();
      return;
    }
    // Only paths starting with exactly one slash are routed; other input is dropped silently.
    if (!path.startsWith("/") || path.startsWith("//")) return;
    path = NativeRoutes.resolve(path);
    hideAccountPanel();
    Uri routeUri = Uri.parse(ORIGIN + path);
    if (nativeAuthRoute(routeUri)) return;
    // /map opens the native map screen instead of a marketplace page.
    if ("/map".equals(routeUri.getPath())) {
      // The map opens only while unlocked and returns its choice under request 405; while locked
      // the route falls back to the dogs list.
      if (appLock != null && appLock.isOpen()) {
        marketplace.prepareMap();
        startActivityForResult(new Intent(this, NativeMapActivity.class)
          .putExtra("query", routeUri.getEncodedQuery()), 405);
      } else navigate("/dogs");
      return;
    }
    // A marketplace page shows the tab bar, becomes lastPage and updates the highlight.
    if (NativeMarketplace.supports(path)) {
      navigation.setVisibility(View.VISIBLE);
      lastPage = routeUri.toString();
      marketplace.open(path);
      updateNavigation(lastPage);
      return;
    }
    showSiteLink(routeUri);
  }

  /**
   * Closes the activity while locked. Otherwise it closes an open panel and resumes the
   * marketplace, lets the marketplace go back one step, or shows the account menu when nothing is
   * left to go back to.
   */
  private void handleBack() {
    if (appLock != null && !appLock.isOpen()) { finish(); return; }
    if (accountPanel != null) {
      hideAccountPanel();
      if (marketplace != null) marketplace.resume();
    } else if (marketplace == null || !marketplace.visible()) showAccountMenu();
    else if (!marketplace.back()) showAccountMenu();
  }

  /**
   * Replaces any panel with a fresh account menu just above the tab bar and hides the marketplace;
   * its actions re-check the lock and reuse this activity's routing, auth, update and logout
   * paths.
   */
  private void showAccountMenu() {
    if (appLock != null && !appLock.isOpen()) return;
    hideAccountPanel();
    marketplace.hide();
    navigation.setVisibility(View.VISIBLE);
    accountPanel = new AccountMenu(this, new AccountMenu.Actions() {
      public boolean allowed() { return appLock != null && appLock.isOpen(); }
      public void login(String mode) { launchAuth(mode, null); }
      public void care(String section) { openCare(section); }
      public void navigate(String path) { MainActivity.this.navigate(path); }
      public void updates() { if (updates != null) updates.check(true); }
      public void logout() { appLock.clearSession(); }
    }).create();
    // Inserting at the tab bar's index puts the panel directly above it, and weight 1 makes it
    // take the space the marketplace used.
    root.addView(accountPanel, root.indexOfChild(navigation),
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    updateNavigation(ORIGIN + "/account");
  }

  /**
   * Does nothing when no panel is shown; otherwise it removes the panel and re-shows the
   * marketplace only if it has a page open.
   */
  private void hideAccountPanel() {
    if (accountPanel == null) return;
    root.removeView(accountPanel);
    accountPanel = null;
    if (marketplace.path() != null) marketplace.view().setVisibility(View.VISIBLE);
  }


  /**
   * Shows a panel for a trusted page with no native screen: the URL is selectable, and buttons
   * open it in a browser, the account menu or the dogs list. It is stored in accountPanel, so
   * hideAccountPanel and back handling remove it like the account menu.
   */
  private void showSiteLink(Uri uri) {
    if (!trusted(uri)) return;
    if (appLock == null || !appLock.isOpen()) return;
    hideAccountPanel();
    marketplace.hide();
    ScrollView scroll = new ScrollView(this); accountPanel = scroll;
    LinearLayout menu = new LinearLayout(this);
    menu.setOrientation(LinearLayout.VERTICAL);
    menu.setPadding(dp(20), dp(20), dp(20), dp(24));
    menu.setBackgroundColor(0xfffaf8f5);
    scroll.addView(menu);
    TextView title = new TextView(this);
    title.setText("Страница на сайте");
    title.setTextSize(25); menu.addView(title);
    TextView link = new TextView(this);
    link.setText(uri.toString());
    link.setTextSize(17); link.setTextIsSelectable(true); menu.addView(link);
    TextView hint = new TextView(this);
    hint.setText("Эту страницу можно открыть отдельно в браузере. Аккаунт в приложении останется открыт.");
    hint.setTextSize(18); menu.addView(hint);
    Button browser = new Button(this); browser.setText("Открыть страницу в браузере");
    browser.setAllCaps(false); menu.addView(browser);
    // The chooser excludes this activity so the link is not routed back into the app; when no
    // handler exists a toast is shown.
    browser.setOnClickListener(v -> {
      if (appLock == null || !appLock.isOpen()) return;
      try {
        Intent view = new Intent(Intent.ACTION_VIEW, uri)
          .addCategory(Intent.CATEGORY_BROWSABLE);
        Intent chooser = Intent.createChooser(view, "Открыть страницу");
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[] {
          new ComponentName(this, MainActivity.class) });
        startActivity(chooser);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, "Браузер не найден", Toast.LENGTH_LONG).show();
      }
    });
    Button account = new Button(this); account.setText("Мой аккаунт");
    account.setAllCaps(false); menu.addView(account);
    account.setOnClickListener(v -> showAccountMenu());
    Button dogs = new Button(this); dogs.setText("Найти собаку");
    dogs.setAllCaps(false); menu.addView(dogs);
    dogs.setOnClickListener(v -> navigate("/dogs"));
    root.addView(scroll, root.indexOfChild(navigation),
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    updateNavigation(ORIGIN + "/account");
  }

  /**
   * Starts the auth activity at most once at a time under request 402; the flag is reset only in
   * onActivityResult.
   */
  private void launchAuth(String mode, String resetToken) {
    if (authOpening) return;
    authOpening = true;
    Intent intent = new Intent(this, AuthActivity.class).putExtra("mode", mode);
    if (resetToken != null) intent.putExtra("token", resetToken);
    startActivityForResult(intent, 402);
  }

  /**
   * Handles a pending deep link first, since it may already start auth, and opens login only if it
   * did not.
   */
  private void launchRequiredAuth() {
    openIntent(getIntent()); if (!authOpening) launchAuth("login", null);
  }

  /**
   * Returns true after launching auth for a trusted URI whose path AppNavigation maps to an auth
   * mode; the reset mode opens the forgot flow.
   */
  private boolean nativeAuthRoute(Uri uri) {
    if (!trusted(uri)) return false;
    String mode = AppNavigation.authMode(uri.getPath());
    if (mode == null) return false;
    launchAuth("reset".equals(mode) ? "forgot" : mode, null);
    return true;
  }

  // Handles legal-page extras and trusted deep links from the given intent.
  private void openIntent(Intent intent) {
    String nativeLegal = intent.getStringExtra("nativeLegalPath");
    // Legal pages open only for the two listed paths; a missing extra matches neither.
    if (Arrays.asList("/rules", "/privacy").contains(nativeLegal)) navigate(nativeLegal);
    Uri uri = intent.getData();
    // Absent or untrusted links are ignored and stay on the intent.
    if (uri == null || !trusted(uri)) return;
    String token = uri.getQueryParameter("token");
    if ("/reset-password".equals(uri.getPath())) {
      if (token != null && token.matches("[a-f0-9]{64}"))
        launchAuth("forgot", null);
      intent.setData(null);
      return;
    }
    if ("/account/confirm-email".equals(uri.getPath())) {
      // A token of exactly 64 lowercase hex characters is queued and opened at once if allowed, or
      // later from onUnlocked; other tokens are dropped, and the link is consumed either way.
      if (token != null && token.matches("[a-f0-9]{64}")) {
        pendingEmailConfirmation = "/account/confirm-email?token=" + token;
        openPendingEmailConfirmation();
      }
      intent.setData(null);
      return;
    }
    String path = uri.getEncodedPath() + (uri.getEncodedQuery() == null ? ""
      : "?" + uri.getEncodedQuery());
    // Consume the link so it is not opened again.
    intent.setData(null);
    navigate(path);
  }

  /**
   * Navigates to the queued confirmation once, only when unlocked and no auth is in progress;
   * clearing it before navigate keeps it from being opened twice.
   */
  private void openPendingEmailConfirmation() {
    if (pendingEmailConfirmation == null || appLock == null
      || !appLock.isOpen() || authOpening) return;
    String path = pendingEmailConfirmation;
    pendingEmailConfirmation = null;
    navigate(path);
  }

  // Stores a consent cookie that allows only the necessary cookies.
  private void essentialCookies(Runnable next) {
    try {
      JSONObject consent = new JSONObject()
        .put("version", 1).put("necessary", true)
        .put("analytics", false).put("advertising", false)
        .put("updatedAt", System.currentTimeMillis());
      // URLEncoder writes spaces as plus signs, which are replaced by %20 so the cookie value
      // decodes as the same JSON.
      String value = java.net.URLEncoder.encode(consent.toString(), "UTF-8")
        .replace("+", "%20");
      String cookie = "kupi_cookie_consent=" + value
        + "; Path=/; Max-Age=15552000; Secure; SameSite=Lax";
      CookieManager.getInstance().setCookie(ORIGIN, cookie,
        done -> {
          // Persist the cookie before continuing.
          CookieManager.getInstance().flush();
          next.run();
        });
    } catch (Exception e) {
      // If building the cookie fails, the continuation still runs, so startup navigation is not
      // blocked.
      next.run();
    }
  }

  /**
   * Runs when the lock opens: it resumes updates and marketplace, opens any queued confirmation
   * and starts a session check. If the stored account is unlocked, it also activates that
   * account's care store, refreshes reminders and opens a queued care section; any error reading
   * the session skips these care steps.
   */
  private void onUnlocked() {
    if (updates != null) updates.foreground();
    if (marketplace != null) marketplace.resume();
    openPendingEmailConfirmation();
    checkSession();
    try {
      JSONObject session = new PinStore(this).read();
      if (session != null && AppLock.isUnlocked(
        session.getString("account"))) {
        new CareStore(this, CareStore.scope(session.getString("account")))
          .activate();
        CareReminders.refresh(this, false);
        String section = pendingCare; pendingCare = null;
        if (section != null) {
          getIntent().removeExtra("careSection");
          openCare(section);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Opens care directly when the stored account is unlocked; otherwise it remembers the section
   * and starts login, so onUnlocked can open it afterwards.
   */
  private void openCare(String section) {
    try {
      JSONObject session = new PinStore(this).read();
      if (session != null && AppLock.isUnlocked(
        session.getString("account"))) {
        startActivity(new Intent(this, CareActivity.class)
          .putExtra("section", section));
        return;
      }
    } catch (Exception ignored) {}
    pendingCare = section;
    launchAuth("login", null);
  }

  /**
   * The new intent replaces the current one before handling, so later getIntent calls, such as in
   * launchRequiredAuth, see it; a care section opens at once when unlocked or waits in
   * pendingCare.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    openIntent(intent);
    String section = intent.getStringExtra("careSection");
    if ("calendar".equals(section) || "pets".equals(section)) {
      pendingCare = section;
      if (appLock != null && appLock.isOpen()) {
        pendingCare = null; getIntent().removeExtra("careSection");
        openCare(section);
      }
    }
    if ("/account/dogs".equals(intent.getStringExtra("careWebPath")))
      navigate("/account/dogs");
  }

  private void checkSession() { checkSession(false); }

  /**
   * Also reached from the marketplace's expired callback with null, which always deactivates care
   * data.
   */
  void acceptServerAccount(String account) {
    if (appLock == null) return;
    // Without an unlocked server account the stored care data is deactivated.
    if (!AppLock.isUnlocked(account)) CareStore.deactivate(this);
    appLock.serverAccount(account);
  }

  /**
   * Fetches the session account on a background thread. With replace false it runs only while
   * unlocked; with replace true, after login, it runs and applies its reply even while locked. The
   * reply is discarded if the activity is finishing, sessionCheck changed, or the origin's cookie
   * differs from the one sent, as after logout removed cookies.
   */
  void checkSession(boolean replace) {
    if (appLock == null || !appLock.isOpen() && !replace) return;
    int generation = ++sessionCheck;
    String cookie = CookieManager.getInstance().getCookie(ORIGIN);
    long authGeneration = sessionClient.begin();
    new Thread(() -> {
      try {
        String account = sessionClient.account(cookie, authGeneration);
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed() || generation != sessionCheck
            || !(appLock.isOpen() || replace)) return;
          if (!Objects.equals(cookie, CookieManager.getInstance().getCookie(ORIGIN)))
            return;
          acceptServerAccount(account);
        });
      } catch (Exception ignored) {
        // A failed request leaves the local state unchanged.
      }
    }, "session-status").start();
  }

  /**
   * Dispatches results by request code: the map choice, profile point and upload results go to the
   * marketplace, and 402 closes the auth flow.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 405) {
      String selected = resultCode == RESULT_OK && data != null
        ? data.getStringExtra("path") : null;
      // A selected path is used only if the marketplace supports it; otherwise the last page is
      // reopened, except that a last page of /map becomes /dogs so the map is not launched again.
      if (selected != null && NativeMarketplace.supports(selected)) navigate(selected);
      else {
        Uri start = Uri.parse(lastPage);
        String fallback = "/map".equals(start.getPath()) ? "/dogs" :
          start.getEncodedPath() + (start.getEncodedQuery() == null ? ""
          : "?" + start.getEncodedQuery());
        navigate(fallback);
      }
    }
    if (requestCode == 407 && resultCode == RESULT_OK && marketplace != null)
      marketplace.profilePointResult(data);
    if (requestCode == 406 && resultCode == RESULT_OK && marketplace != null)
      marketplace.uploadResult(data);
    if (requestCode == 402) {
      authOpening = false;
      if (resultCode == RESULT_OK) {
        // Success returns to the dogs list and runs a replacing session check so the new login is
        // applied even before unlock.
        navigate("/dogs"); checkSession(true);
      } else {
        pendingCare = null;
        // A cancelled login while the app is locked closes the activity.
        if (appLock != null && !appLock.isOpen()) finish();
      }
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Only code 703 shows a toast, worded by whether the first requested permission was granted.
    if (code == 703) Toast.makeText(this, results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
      ? "Нажмите «Определить моё местоположение» ещё раз." : "Можно искать по городу без геопозиции.",
      Toast.LENGTH_LONG).show();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    // Email confirmation links are single-use, so they are not restored.
    Uri saved = Uri.parse(lastPage);
    state.putString("page", "/account/confirm-email".equals(saved.getPath())
      ? ORIGIN + "/profile" : lastPage);
    super.onSaveInstanceState(state);
  }

  /**
   * The lock resumes first, then the marketplace and updates; onStop moves the lock to the
   * background, and onPause pauses the others and dismisses the account dialog.
   */
  @Override protected void onResume() {
    super.onResume();
    if (appLock != null) appLock.resume();
    if (marketplace != null) marketplace.resume();
    if (updates != null) updates.foreground();
  }
  @Override protected void onStop() {
    if (appLock != null) appLock.background();
    super.onStop();
  }
  @Override protected void onPause() {
    if (marketplace != null) marketplace.pause();
    if (updates != null) updates.pause();
    if (accountDialog != null) { accountDialog.dismiss(); accountDialog = null; }
    super.onPause();
  }

  @Override public void onBackPressed() { handleBack(); }

  @Override protected void onDestroy() {
    // Cancels any in-flight session request before the marketplace and updates are destroyed.
    sessionClient.cancel();
    if (marketplace != null) marketplace.destroy();
    if (updates != null) updates.destroy();
    super.onDestroy();
  }
}
