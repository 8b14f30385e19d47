/*
 * Runs the app's native marketplace screens inside one Activity: it builds a view tree of a
 * toolbar, a thin progress bar and a scrolling body, then picks a screen for the current in-app
 * path in render. Data comes from request, which calls the API on a single background thread,
 * returns to the UI thread, and drops replies whose generation, path or session cookie no longer
 * match. A history stack of paths drives back(). Typed text is kept as drafts keyed by path, and
 * is loaded and persisted per unlocked account. Helper screen classes get this object and build
 * their screens with its view, form and request methods. Open chats poll on a Handler, and
 * chatEpoch cancels that polling.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI state is changed on the main thread. Worker lambdas only call the client and then hand their
 * result back through runOnUiThread. Nothing works until resume() sets foreground, because
 * allowed() gates requests and button clicks.
 */
final class NativeMarketplace {
    /**
     * navigation receives each path reached through navigate or back. expired is called on a 401,
     * on a failed cookie save and on signedOut. allowed is a host-side gate that is checked
     * together with foreground and visibility.
     */
    interface Host { void navigation(String path); void expired(); boolean allowed(); }
    /**
     * A response handler that may throw. request catches anything it throws and shows a
     * read-failure message with a retry button.
     */
    interface Loaded { void accept(JSONObject json) throws Exception; }
    /**
     * INK colours labels and checkboxes, CLAY colours button text, and PAPER fills the root
     * background.
     */
    private static final int INK = 0xFF29251F;
    private static final int CLAY = 0xFF9C6122;
    private static final int PAPER = 0xFFFAF8F5;

    final Activity activity;
    private final Host host;
    private final MarketplaceClient api;
    /**
     * Every request and chat poll runs here one at a time, in the order they were submitted. After
     * destroy shuts it down, no new work is submitted, because pause has already cleared
     * foreground and allowed() turns requests away.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MarketplaceImages images;
    /**
     * Stack of earlier paths. open pushes the current path only when the new path differs, and
     * back pops it.
     */
    private final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * The composer text is stored under draftKey(path), and each form field under draftKey(path) +
     * "#" + key. Writers remove a key before putting it, so an updated entry moves to the end of
     * the insertion order.
     */
    private final Map<String, String> drafts = new LinkedHashMap<>();
    /**
     * Storage for the account named in draftAccount. It stays null until restoreDrafts finds an
     * unlocked account, and while it is null persistDrafts writes nothing.
     */
    private MarketplaceDrafts draftStorage;
    private String draftAccount;
    /**
     * Readers for the values of the current screen's fields. saveDraft, formPayload and
     * rememberNow read them, and saveDraft and clearDraft empty the map when the screen changes.
     */
    private final Map<String, Supplier<String>> formValues = new LinkedHashMap<>();
    private final Map<String, EditText> formInputs = new LinkedHashMap<>();
    private final NativeFormErrors validation = new NativeFormErrors();
    /**
     * Password inputs from secret(). saveDraft blanks them and never stores their text as drafts.
     */
    private final List<EditText> secrets = new ArrayList<>();
    private final LinearLayout root;
    final LinearLayout toolbar, body;
    private final ProgressBar progress;
    private final ScrollView scroll;
    /**
     * Current in-app path, including its query. While it is null nothing renders, and visible()
     * reports false.
     */
    private String path;
    /**
     * The screen's single free-text box, whose text is saved under the bare draftKey(path) with no
     * "#" suffix.
     */
    private EditText composer;
    /**
     * draftWarning is never reset, so the storage warning toast appears at most once per instance.
     */
    private boolean foreground, draftWarning;

    /**
     * Helpers created by render. saveDraft dismisses them and sets them to null, so an old helper
     * fails the current...() checks below.
     */
    NativeFormFields editorControls;
    private NativeProfileScreens profileScreens;
    private NativeCatalogFilters catalogFilters;

    /**
     * Uses a fresh MarketplaceClient. The second constructor accepts a client from outside.
     */
    NativeMarketplace(Activity activity, Host host) { this(activity, host, new MarketplaceClient()); }

    /**
     * Builds the view tree and shows no screen: the path stays null until open. The scroll view
     * gets zero height with weight 1, so it fills whatever the toolbar and the 3dp progress bar
     * leave.
     */
    NativeMarketplace(Activity activity, Host host, MarketplaceClient api) {
        this.activity = activity; this.host = host; this.api = api; images = new MarketplaceImages(activity);
        root = column(); root.setBackgroundColor(PAPER);
        toolbar = column(); toolbar.setPadding(dp(16), dp(8), dp(16), dp(4));
        root.addView(toolbar);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));
        progress.setVisibility(View.GONE);
        scroll = new ScrollView(activity); scroll.setFillViewport(true);
        body = column(); body.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * A helper passes only while it is still the instance render stored and actions are allowed.
     * After a re-render or saveDraft, an old helper's callbacks see false and leave the views
     * alone.
     */
    boolean currentEditorControls(NativeFormFields fields) { return editorControls == fields && allowed(); }
    boolean currentProfileScreens(NativeProfileScreens screens) { return profileScreens == screens && allowed(); }
    boolean currentFilters(NativeCatalogFilters filters) { return catalogFilters == filters && allowed(); }

    View view() { return root; }
    String path() { return path; }
    /**
     * Visible only while the root is shown and a path is set, so after clear() this is false even
     * if something shows the root again.
     */
    boolean visible() { return root.getVisibility() == View.VISIBLE && path != null; }
    static boolean supports(String value) {
        Uri uri = Uri.parse(value);
        // Only relative in-app links are handled natively.
        if (uri.isAbsolute() || uri.getAuthority() != null) return false;
        String resolved = NativeRoutes.resolve(value);
        String pathname = Uri.parse(resolved).getPath();
        // The purchases regex accepts one id segment, such as "/dashboard/purchases/ab_1", but
        // rejects "/dashboard/purchases/a/b". The other screens decide through their own supports
        // checks.
        return pathname != null && (pathname.equals("/dogs") || pathname.startsWith("/dogs/") || pathname.equals("/kennels") || pathname.startsWith("/kennels/") || pathname.equals("/services") || pathname.startsWith("/services/") || pathname.equals("/messages") || pathname.startsWith("/messages/") || pathname.equals("/account/wallet") || NativeEnquiryScreens.supports(pathname) || NativeReviewScreens.supports(pathname) || NativeIdentityScreens.supports(pathname) || NativeCabinetScreens.supports(pathname) || NativeBillingScreens.supports(pathname) || NativeLitterScreens.supports(pathname) || NativeDogScreens.supports(pathname) || NativeProfileEditor.supports(pathname) || NativeInvoiceScreens.supports(pathname) || NativeProfileScreens.supports(pathname) || NativeSettingsScreens.supports(pathname) || NativeServiceScreens.supports(pathname) || NativeDocumentScreens.supports(pathname) || NativeWishScreens.supports(pathname) || NativeActivityScreens.supports(pathname) || pathname.equals("/dashboard/purchases") || pathname.matches("/dashboard/purchases/[a-zA-Z0-9_-]+") || pathname.equals("/dashboard/favorites"));
    }
    /**
     * saveDraft runs before path changes, so the outgoing screen's text is stored under its own
     * key. Opening the same path again re-renders without a duplicate history entry. The host is
     * not told; navigate and back do that.
     */
    void open(String value) { String next = NativeRoutes.resolve(value); if (path != null && !path.equals(next)) history.push(path); saveDraft(); path = next; render(); }
    /**
     * Returns false on an empty stack so the caller can fall back; the toolbar button then goes to
     * "/account". Otherwise the previous path is restored and reported to the host.
     */
    boolean back() { if (history.isEmpty()) return false; saveDraft(); path = history.pop(); render(); host.navigation(path); return true; }
    /**
     * Marks the screen foreground and re-renders only when a path exists and the root is shown, so
     * a hidden marketplace stays hidden.
     */
    void resume() { foreground = true; if (path != null && root.getVisibility() == View.VISIBLE) render(); }
    /**
     * Polling stops and drafts are saved while foreground is still true and the composer still
     * belongs to the current path. Clearing foreground then makes allowed() reject late replies
     * and clicks.
     */
    void pause() { stopChatRefresh(); saveDraft(); foreground = false; api.cancel(); images.clear(); progress.setVisibility(View.GONE); }
    /**
     * Unlike clear(), this keeps path, history and drafts, so a later render can return to the
     * same screen.
     */
    void hide() { stopChatRefresh(); saveDraft(); api.cancel(); images.clear(); root.setVisibility(View.GONE); }
    /**
     * Loads the unlocked account's storage first, so the saveDraft inside hide() has somewhere to
     * persist.
     */
    void prepareMap() { restoreDrafts(); hide(); }
    /**
     * Full reset, used by signedOut. The account's stored drafts are cleared before the storage
     * reference is dropped, then the path, history, in-memory drafts and views go too.
     */
    void clear() {
        hide();
        if (draftStorage != null) draftStorage.clear();
        draftStorage = null; draftAccount = null;
        path = null; history.clear(); drafts.clear();
        body.removeAllViews(); composer = null;
    }
    /**
     * pause runs first so polling stops and drafts are saved before the image cache is closed and
     * the worker thread is interrupted.
     */
    void destroy() { pause(); images.close(); worker.shutdownNow(); drafts.clear(); }
    /**
     * Booking paths share one draft whatever their query. For example, "/services/a/book/9?slot=3"
     * has four segments with "services" and "book" in place, so its key is "/services/a/book/9".
     * Any other value, such as "/dogs/7?page=2", is used whole.
     */
    private String draftKey(String value) {
        Uri uri = Uri.parse(value);
        List<String> segments = uri.getPathSegments();
        return segments.size() == 4 && segments.get(0).equals("services") && segments.get(2).equals("book")
                ? uri.getPath() : value;
    }
    /**
     * Flushes the current screen's input into drafts and resets the per-screen registrations.
     * open, back, render, pause, hide and the activity launchers call it before the screen
     * changes.
     */
    private void saveDraft() {
        if (editorControls != null) { editorControls.dismiss(); editorControls = null; }
        if (profileScreens != null) { profileScreens.dismiss(); profileScreens = null; }
        if (catalogFilters != null) { catalogFilters.dismiss(); catalogFilters = null; }
        // Password fields are emptied and forgotten here, so their text never reaches drafts.
        for (EditText secret : secrets) secret.setText("");
        secrets.clear();
        // The composer is stored under the bare key. When trim reports failure, the warning toast
        // is shown but the text stays in memory.
        if (composer != null && path != null) { String key = draftKey(path); drafts.remove(key); drafts.put(key, composer.getText().toString()); if (!MarketplaceDrafts.trim(drafts)) draftWarning(); }
        // Each registered reader is stored as "key#field". For example, a field "name" on
        // "/kennels/x" is stored under "/kennels/x#name".
        for (Map.Entry<String, Supplier<String>> field : formValues.entrySet()) {
            String key = draftKey(path) + "#" + field.getKey();
            drafts.remove(key); drafts.put(key, field.getValue().get());
        }
        if (!MarketplaceDrafts.trim(drafts)) draftWarning();
        // Storage is written only when this screen had a composer or form fields, so read-only
        // screens cause no writes.
        if (composer != null || !formValues.isEmpty()) persistDrafts();
        // Clearing registrations here is what stops a later screen from saving this screen's
        // inputs under its own path.
        formValues.clear(); formInputs.clear(); validation.forget(); composer = null;
    }
    /**
     * Without draftStorage nothing is written and no warning is shown. A write error only raises
     * the one-time toast, and the drafts stay in memory.
     */
    private void persistDrafts() { try { if (draftStorage != null) draftStorage.write(drafts); } catch (Exception ignored) { draftWarning(); } }
    /**
     * The toast tells the user the draft lives only until the app closes, and draftWarning limits
     * it to one showing.
     */
    private void draftWarning() {
        if (!draftWarning) { draftWarning = true; Toast.makeText(activity, "Не удалось сохранить черновик на устройстве. Он доступен до закрытия приложения.", Toast.LENGTH_LONG).show(); }
    }
    /**
     * Loads drafts only for an account that AppLock reports unlocked, and only when that account
     * differs from the one already loaded. On a switch, the in-memory drafts of the previous
     * account are dropped first. On the first load they are merged, with stored values replacing
     * equal keys.
     */
    private void restoreDrafts() {
        try {
            JSONObject stored = new PinStore(activity).read();
            if (stored != null && AppLock.isUnlocked(stored.getString("account"))) {
                String account = stored.getString("account");
                if (!account.equals(draftAccount)) {
                    if (draftAccount != null) drafts.clear();
                    draftAccount = account;
                    draftStorage = new MarketplaceDrafts(activity, account);
                    drafts.putAll(draftStorage.read());
                }
            }
        } catch (Exception ignored) { draftWarning(); }
    }
    /**
     * Gate for requests, replies and clicks: the screen must be in the foreground, the host must
     * agree, and the root must be shown.
     */
    private boolean allowed() { return foreground && host.allowed() && root.getVisibility() == View.VISIBLE; }

    /**
     * Converts dp to pixels at the screen density. At density 2.75, dp(16) = round(44.0) = 44 and
     * dp(3) = round(8.25) = 8.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Adds a full-width, selectable label and returns it, so callers can later recolour it or
     * replace its text, as the status lines do.
     */
    TextView text(LinearLayout parent, String value, int sp, boolean bold) {
        TextView label = new TextView(activity); label.setText(value); label.setTextSize(sp); label.setTextColor(INK); label.setTextIsSelectable(true); if (bold) label.setTypeface(null, Typeface.BOLD); label.setPadding(0, dp(5), 0, dp(5)); parent.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return label;
    }
    /**
     * Every button built here runs its action only while allowed(), so taps after pause, hide or a
     * host block do nothing. The 48dp minimum height applies to every marketplace button.
     */
    Button button(LinearLayout parent, String value, Runnable action) {
        Button item = new Button(activity); item.setText(value); item.setAllCaps(false); item.setTextColor(CLAY); item.setTextSize(15); GradientDrawable shape = new GradientDrawable(); shape.setColor(0xFFF2E7DB); shape.setCornerRadius(dp(14)); item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x229C6122), shape, null)); item.setPadding(dp(12), dp(10), dp(12), dp(10)); item.setElevation(0); item.setMinHeight(dp(48)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(8); parent.addView(item, params); item.setOnClickListener(view -> { if (allowed()) action.run(); }); return item;
    }
    /**
     * Public form adds the card to the scrolling body. The private form is used when a card must
     * go into a nested list, such as chat items.
     */
    LinearLayout card() { return card(body); }
    private LinearLayout card(LinearLayout parent) {
        LinearLayout layout = column(); layout.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable shape = new GradientDrawable(); shape.setColor(0xFFFFFFFF); shape.setCornerRadius(dp(18)); layout.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(12); parent.addView(layout, params); return layout;
    }
    void photo(LinearLayout parent, String source) { photo(parent, source, false); }
    void photoOwned(LinearLayout parent, String source) { photo(parent, source, true); }
    /**
     * A source that MarketplaceImages.publicPath rejects adds no view at all. Owned images load
     * through loadOwned with the size argument 512, and others through load.
     */
    private void photo(LinearLayout parent, String source, boolean owned) {
        if (MarketplaceImages.publicPath(source) == null) return;
        ImageView photo = new ImageView(activity); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setContentDescription("Фотография"); photo.setBackgroundColor(0xFFF2E7DB);
        parent.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(190)));
        if (owned) images.loadOwned(photo, source, 512); else images.load(photo, source);
    }
    /**
     * Both a null object and a JSON null give "", so the text "null" is never shown. Missing keys
     * also fall back to "". For example, {"name":null} and {} both give "".
     */
    String s(JSONObject object, String name) {
        return object == null || object.isNull(name) ? "" : object.optString(name, "");
    }
    private void logo(LinearLayout parent, String source) {
        if (MarketplaceImages.publicPath(source) == null) return;
        ImageView photo = new ImageView(activity); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setContentDescription("Логотип профиля");
        GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(0xFFF2E7DB); photo.setBackground(shape); photo.setClipToOutline(true);
        parent.addView(photo, new LinearLayout.LayoutParams(dp(72), dp(72)));
        images.load(photo, source);
    }
    /**
     * org.json isNull is also true for a missing key, so an absent or null price shows the
     * negotiable-price text. With fromKopecks, 150000 becomes 1500.0 before rouble currency
     * formatting.
     */
    String money(JSONObject object, String name, boolean fromKopecks) {
        if (object == null || object.isNull(name)) return "Цена по договорённости";
        return NumberFormat.getCurrencyInstance(new Locale("ru", "RU")).format(object.optDouble(name) / (fromKopecks ? 100 : 1));
    }
    /**
     * An absent parameter becomes "", so callers test isEmpty() instead of null.
     */
    String query(Uri uri, String name) { String value = uri.getQueryParameter(name); return value == null ? "" : value; }
    String enc(String value) { return Uri.encode(value); }
    /**
     * Parses the first ten characters as an ISO yyyy-MM-dd date and formats it as a Russian long
     * date. Any failure, including input shorter than ten characters, returns the input unchanged.
     */
    private String date(String value) { try { return LocalDate.parse(value.substring(0, 10)).format(DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("ru", "RU"))); } catch (Exception ignored) { return value; } }
    /**
     * Needs an ISO instant such as one ending in Z, and shows it in the device's time zone.
     * Anything else is returned as it came.
     */
    private String timestamp(String value) {
        try { return Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM, HH:mm", new Locale("ru", "RU"))); }
        catch (Exception ignored) { return value; }
    }
    /**
     * With city "A" and region "B" the result is "A · B". With only one of them, that one is
     * returned alone; with neither, "".
     */
    private String location(JSONObject object) {
        String city = s(object, "city"), region = s(object, "region");
        if (city.isEmpty()) return region; if (region.isEmpty()) return city; return city + " · " + region;
    }
    /**
     * The URL of the first photos entry, or logoUrl when photos is missing or empty.
     */
    private String firstPhoto(JSONObject object) {
        JSONArray photos = object.optJSONArray("photos");
        return photos == null || photos.length() == 0
                ? s(object, "logoUrl")
                : s(photos.optJSONObject(0), "url");
    }
    /**
     * Supported paths open natively, and the host is told about every target, so it can handle
     * paths this class cannot show.
     */
    void navigate(String value) { String target = NativeRoutes.resolve(value); if (supports(target)) open(target); host.navigation(target); }
    /**
     * Shorthand with nothing to run after the response.
     */
    void request(String apiPath, JSONObject body, Loaded loaded, Runnable retry) { request(apiPath, body, loaded, retry, () -> {}); }
    /**
     * Loads apiPath (with an optional JSON body) on the worker thread and hands the parsed reply
     * to loaded on the UI thread. A 401 goes to host.expired. Other failures show their message
     * with a retry button. afterResponse runs for every reply, even a dropped one, which lets
     * callers re-enable buttons.
     */
    void request(String apiPath, JSONObject body, Loaded loaded, Runnable retry, Runnable afterResponse) {
        if (!allowed()) return;
        // Any request pauses chat polling. Polling starts again only when a screen that sets it up
        // renders again.
        stopChatRefresh();
        // Generation, cookie and path are captured before the background call. The UI-thread
        // checks compare against these, so a reply meant for an earlier screen or session is
        // ignored.
        long generation = api.begin(); String cookie = MarketplaceClient.cookie(); String expected = path; progress.setVisibility(View.VISIBLE);
        worker.execute(() -> {
            JSONObject response = null; Exception failure = null;
            try { response = api.request(apiPath, body, cookie, generation); } catch (Exception error) { failure = error; }
            JSONObject loadedResponse = response; Exception loadedFailure = failure;
            activity.runOnUiThread(() -> {
                afterResponse.run();
                // A reply is dropped when the screen is no longer allowed, a newer generation has
                // begun, the user has moved to another path, or the session cookie has changed
                // meanwhile.
                if (!allowed() || !api.current(generation) || !Objects.equals(expected, path) || !Objects.equals(cookie, MarketplaceClient.cookie())) return;
                progress.setVisibility(View.GONE);
                if (loadedFailure instanceof MarketplaceClient.Failure failureInfo && failureInfo.status == 401) { host.expired(); return; }
                if (loadedFailure != null) {
                    // A MarketplaceClient.Failure may carry per-field errors. These are shown on
                    // the registered inputs before the general message.
                    if (loadedFailure instanceof MarketplaceClient.Failure failureInfo) fieldErrors(failureInfo.fields);
                    failure(loadedFailure instanceof MarketplaceClient.Failure ? loadedFailure.getMessage() : "Не удалось загрузить. Проверьте соединение.", retry);
                    return;
                }
                // The cookies from the reply are saved before the data is used. The callback
                // repeats the staleness checks because saving finishes later. If saving fails, the
                // session is treated as expired.
                MarketplaceClient.acceptCookies(loadedResponse, saved -> {
                    if (!allowed() || !api.current(generation) || !Objects.equals(expected, path)) return;
                    if (!saved) { host.expired(); return; }
                    try { loaded.accept(loadedResponse); } catch (Exception error) { failure("Не удалось прочитать данные. Попробуйте позже.", retry); }
                });
            });
        });
    }
    /**
     * Appends the message in an error colour and a retry button to the end of the body, under
     * whatever is already shown.
     */
    private void failure(String message, Runnable retry) { text(body, message, 16, false).setTextColor(0xFF9C3528); button(body, "Повторить", retry); }

    /**
     * Rebuilds the screen for path from nothing. Polling, drafts, pending requests and images are
     * settled first, so the new screen starts clean and loads drafts saved just before. The order
     * of the checks below decides which screen wins when more than one would match.
     */
    void render() {
        stopChatRefresh();
        saveDraft(); api.cancel(); images.clear(); root.setVisibility(View.VISIBLE); toolbar.removeAllViews(); body.removeAllViews();
        // Only host.allowed is checked here, not foreground, so a render while paused still clears
        // the views. Its requests then do nothing.
        if (path == null || !host.allowed()) return;
        restoreDrafts();
        Uri uri = Uri.parse(path); String route = uri.getPath();
        // Profile screens draw their own toolbar, so they return before the generic back button is
        // added.
        if (NativeProfileScreens.supports(route)) {
            profileScreens = new NativeProfileScreens(this); profileScreens.render(uri); return;
        }
        button(toolbar, "‹ Назад", () -> { if (!back()) host.navigation("/account"); });
        // These helpers report whether they handled the uri; the first one that returns true ends
        // dispatch.
        if (new NativeActivityScreens(this).render(uri) || new NativeWishScreens(this).render(uri) || new NativeDocumentScreens(this).render(uri) || new NativeServiceScreens(this).render(uri) || new NativeSettingsScreens(this).render(uri)) return;
        if (NativeDogScreens.supports(route)) { new NativeDogScreens(this).render(uri); return; }
        if (NativeLitterScreens.supports(route)) { new NativeLitterScreens(this).render(uri); return; }
        if (NativeBillingScreens.supports(route)) { new NativeBillingScreens(this).render(uri); return; }
        if (NativeEnquiryScreens.supports(route)) { new NativeEnquiryScreens(this).render(uri); return; }
        if (NativeReviewScreens.supports(route)) { new NativeReviewScreens(this).render(uri); return; }
        if (NativeIdentityScreens.supports(route)) { new NativeIdentityScreens(this).render(); return; }
        if (NativeCabinetScreens.supports(route)) { new NativeCabinetScreens(this).render(uri); return; }
        if (NativeProfileEditor.supports(route)) { new NativeProfileEditor(this).render(uri); return; }
        if (NativeInvoiceScreens.supports(route)) { new NativeInvoiceScreens(this).render(uri); return; }
        if (route.equals("/account/wallet")) { wallet(); return; }
        if (route.startsWith("/dashboard/purchases/")) { purchaseDetail(uri); return; }
        if (route.equals("/dashboard/purchases") || route.equals("/dashboard/favorites")) { accountList(uri); return; }
        if (route.startsWith("/messages")) { chat(uri); return; }
        // Any path not caught above falls back to the catalogue. "/services..." maps to the
        // providers section, "/kennels..." to kennels, and everything else to dogs.
        String section = route.startsWith("/kennels") ? "kennels" : route.startsWith("/services") ? "providers" : "dogs";
        // "/kennels/abc".split("/") gives ["", "kennels", "abc"], so id is "abc". "/kennels" gives
        // two parts and an empty id, which shows the list.
        String[] parts = route.split("/"); String id = parts.length > 2 ? parts[2] : "";
        String title = section.equals("dogs") ? "Найти друга" : section.equals("kennels") ? "Знакомство с питомниками" : "Забота рядом";
        text(toolbar, title, 25, true);
        if (id.isEmpty()) catalog(uri, section); else detail(uri, section, id);
    }
    /**
     * Draws three equal-width tabs for the sections and a filter card. It then requests the
     * catalogue with the section plus the current encoded query, unchanged. With no query the
     * request ends in "&".
     */
    private void catalog(Uri uri, String section) {
        LinearLayout sectionControl = column(); toolbar.addView(sectionControl);
        LinearLayout tabs = new LinearLayout(activity); sectionControl.addView(tabs);
        String[] labels = {"Собаки", "Питомники", "Услуги"}, paths = {"/dogs", "/kennels", "/services"};
        for (int index = 0; index < labels.length; index++) {
            String destination = paths[index];
            Button tab = new Button(activity); tab.setText(labels[index]); tab.setAllCaps(false); tab.setTextSize(12);
            tab.setPadding(dp(3), dp(8), dp(3), dp(8)); tab.setMinWidth(0); tab.setMinimumWidth(0);
            tab.setMinHeight(dp(48));
            tab.setSingleLine(true); tab.setEllipsize(TextUtils.TruncateAt.END); tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tab.setOnClickListener(view -> { if (allowed()) navigate(destination); });
        }
        // The filters are kept in a local so the response feeds the instance created for this
        // render. The field lets saveDraft dismiss it and lets currentFilters tell whether it is
        // still current.
        LinearLayout filterCard = card(); NativeCatalogFilters filters = catalogFilters = new NativeCatalogFilters(this, filterCard, uri, section);
        request("/api/mobile/catalog?section=" + section + "&" + (uri.getEncodedQuery() == null ? "" : uri.getEncodedQuery()), null, json -> {
            filters.options(json.optJSONObject("filterOptions"));
            text(body, "Найдено: " + json.optInt("total"), 15, false);
            JSONArray items = json.getJSONArray("items");
            if (items.length() == 0) text(body, "Пока нет предложений. Попробуйте другой город или измените поиск.", 18, false);
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); if (section.equals("dogs")) dogCard(item); else if (section.equals("kennels")) profileCard(item, "/kennels/"); else profileCard(item, "/services/"); }
            pages(json, uri);
        }, this::render);
    }
    /**
     * Shows "page of pages" (each defaulting to 1) and previous/next buttons only where they
     * exist. On page 2 of 5 both appear, and on page 1 of 1 neither.
     */
    void pages(JSONObject json, Uri uri) {
        int page = json.optInt("page", 1), pages = json.optInt("pages", 1);
        text(body, "Страница " + page + " из " + pages, 14, false);
        if (page > 1) button(body, "Предыдущая страница", () -> navigate(uri.buildUpon().clearQuery().encodedQuery(withPage(uri, page - 1)).build().toString()));
        if (page < pages) button(body, "Следующая страница", () -> navigate(uri.buildUpon().clearQuery().encodedQuery(withPage(uri, page + 1)).build().toString()));
    }
    /**
     * Rebuilds the query with every parameter except page, keeping repeated values, and appends
     * the new page. "city=A&page=3&city=B" with page 4 becomes "city=A&city=B&page=4".
     */
    private String withPage(Uri uri, int page) {
        Uri.Builder builder = new Uri.Builder();
        for (String name : uri.getQueryParameterNames()) if (!name.equals("page")) for (String value : uri.getQueryParameters(name)) builder.appendQueryParameter(name, value);
        builder.appendQueryParameter("page", String.valueOf(page));
        return builder.build().getEncodedQuery();
    }
    /**
     * Any gender other than "MALE", including an empty one, gets the female label.
     */
    private void dogCard(JSONObject item) {
        LinearLayout itemCard = card(); photo(itemCard, firstPhoto(item));
        text(itemCard, s(item, "name"), 21, true);
        text(itemCard, s(item, "breed") + " · " + (s(item, "gender").equals("MALE") ? "Кобель" : "Сука"), 16, false);
        distance(itemCard, item);
        // The city and separator appear only when the nested profile has a city. Otherwise the
        // line shows just the price.
        text(itemCard, (s(item.optJSONObject("profile"), "city").isEmpty() ? "" : s(item.optJSONObject("profile"), "city") + " · ") + money(item, "price", false), 16, false);
        button(itemCard, "Познакомиться", () -> navigate("/dogs/" + enc(s(item, "id"))));
    }
    /**
     * Personal profiles get no detail button, because their card has no public page to link to.
     */
    private void profileCard(JSONObject item, String destination) {
        LinearLayout itemCard = card(); logo(itemCard, s(item, "logoUrl"));
        text(itemCard, s(item, "name"), 21, true);
        text(itemCard, location(item), 15, false);
        distance(itemCard, item);
        if (item.optBoolean("isVerified")) text(itemCard, "Профиль проверен", 14, false);
        if (!item.optBoolean("isPersonal")) button(itemCard, "Подробнее", () -> navigate(destination + enc(s(item, "slug"))));
    }
    /**
     * A missing distance becomes NaN and is skipped, as are infinite and negative values. 3.46
     * shows as "3,5" in the ru-RU format.
     */
    private void distance(LinearLayout parent, JSONObject object) {
        double kilometers = object.optDouble("distanceKm", Double.NaN);
        if (Double.isFinite(kilometers) && kilometers >= 0)
            text(parent, String.format(new Locale("ru", "RU"), "Примерно %.1f км от выбранного места", kilometers), 15, false);
    }
    /**
     * Loads one item and its related lists. The page parameter, defaulting to 1, pages the
     * offspring and reviews lists. Sections add their own controls: dogs get the characteristics
     * and request actions, and kennels and providers get their contact options.
     */
    private void detail(Uri uri, String section, String id) {
        request("/api/mobile/catalog?section=" + section + "&id=" + enc(id) + "&page=" + (query(uri, "page").isEmpty() ? "1" : enc(query(uri, "page"))), null, json -> {
            JSONObject item = json.getJSONObject("item"); LinearLayout main = card();
            text(main, s(item, "name"), 26, true);
            // With "information" present, the cover, logo and attributes come from it. Without it,
            // the logo appears only when there are no photos, so the logo appears once at most.
            JSONObject profile = json.optJSONObject("information");
            if (profile != null) {
                photo(main, s(profile, "coverUrl"));
                logo(main, s(item, "logoUrl"));
                JSONArray attributes = profile.optJSONArray("attributes");
                if (attributes != null) for (int index = 0; index < attributes.length(); index++) {
                    JSONObject attribute = attributes.getJSONObject(index);
                    text(main, s(attribute, "label") + ": " + s(attribute, "value"), 17, false);
                }
            }
            JSONArray photos = item.optJSONArray("photos");
            if (photos != null && photos.length() > 0) {
                ImageView album = new ImageView(activity); album.setScaleType(ImageView.ScaleType.FIT_CENTER); album.setContentDescription("Фото объявления");
                // The one-element array gives the click lambda a counter it can change.
                main.addView(album, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240))); final int[] photoIndex = {0};
                images.load(album, s(photos.getJSONObject(0), "url"), 1280);
                // The index wraps around: with three photos it goes 0, 1, 2, 0. The content
                // description is updated to give the position.
                if (photos.length() > 1) button(main, "Следующая фотография · " + photos.length(), () -> { photoIndex[0] = (photoIndex[0] + 1) % photos.length(); images.load(album, s(photos.optJSONObject(photoIndex[0]), "url"), 1280); album.setContentDescription("Фото " + (photoIndex[0] + 1) + " из " + photos.length()); });
            } else if (profile == null) {
                logo(main, s(item, "logoUrl"));
            }
            if (section.equals("dogs")) {
                text(main, s(item, "breed") + " · " + (s(item, "gender").equals("MALE") ? "Кобель" : "Сука"), 18, false);
                text(main, money(item, "price", false), 22, true);
                text(main, "Дата рождения: " + date(s(item, "birthDate")), 16, false);
                if (item.optBoolean("vaccinated")) text(main, "Вакцинирован", 16, false);
                text(main, s(item, "color"), 16, false);
                JSONObject characteristics = json.optJSONObject("characteristics");
                // Empty optional traits are left out.
                if (characteristics != null) {
                    for (String[] field : new String[][]{
                            {"weightKg", "Вес, кг"}, {"heightCm", "Рост в холке, см"},
                            {"clubName", "Клуб"}, {"titles", "Титулы"},
                            {"brandNumber", "Номер клейма"},
                            {"rkfNumber", "Регистрация РКФ"},
                            {"pedigreeNumber", "Родословная"},
                            {"microchipNumber", "Номер чипа"},
                            {"healthNotes", "Здоровье"}}) {
                        if (!s(characteristics, field[0]).isEmpty())
                            text(main, field[1] + ": " + s(characteristics, field[0]), 17, false);
                    }
                    if (characteristics.optBoolean("chipped"))
                        text(main, "Чипирован", 17, false);
                    // Asks the API for the pedigree document. The media viewer opens only when
                    // UploadMediaClient.uploadPath accepts the returned path; otherwise a notice
                    // is added to the body.
                    if (characteristics.optBoolean("pedigreeAvailable"))
                        button(main, "Открыть родословную", () -> request(
                                "/api/mobile/pedigree?id=" + enc(s(item, "id")), null, document -> {
                            // This local path hides the path field inside the lambda and holds the
                            // converted document path, not the current screen.
                            String path = UploadMediaClient.uploadPath(s(document, "path"));
                            if (path != null) {
                                activity.startActivity(new Intent(activity, UploadMediaActivity.class)
                                        .putStringArrayListExtra("paths", new ArrayList<>(Collections.singletonList(path))));
                            } else {
                                text(body, "Этот документ пока недоступен в просмотрщике", 17, false);
                            }
                        }, this::render));
                }
                // The owner's profile card always links under "/kennels/".
                JSONObject owner = json.optJSONObject("profile"); if (owner != null) profileCard(owner, "/kennels/");
                button(main, "Написать владельцу", () -> contact("dog", s(item, "id")));
                favorite(main, "dog", s(item, "id"), true);
                // The breeding button fills in the owner profile's id and name. If the profile is
                // missing, s() makes those parameters empty.
                if (s(item, "purpose").equals("FOR_BREEDING") || s(item, "purpose").equals("BOTH"))
                    button(main, "Предложить вязку", () -> navigate("/account/mating?step=mine&toKennelId="
                            + enc(s(json.optJSONObject("profile"), "id")) + "&targetDogId="
                            + enc(s(item, "id")) + "&targetLabel=" + enc(s(item, "name"))
                            + "&kennelLabel=" + enc(s(json.optJSONObject("profile"), "name"))));
                // A dog listed as BOTH gets both the breeding button and the sale form.
                if (s(item, "purpose").equals("FOR_SALE") || s(item, "purpose").equals("BOTH")) saleForm(main, item);
            } else {
                text(main, location(item), 17, false);
                if (!s(item, "phone").isEmpty()) text(main, "Телефон: " + s(item, "phone"), 17, false);
                // Opens or reuses a service enquiry. Only an href under "/messages/SERVICE/" is
                // followed; any other reply shows the server's error text.
                if (section.equals("providers")) button(main, "Написать поставщику", () -> request("/api/mobile/enquiries", json("action", "open", "providerId", s(item, "id")), response -> {
                    String href = s(response, "href");
                    if (href.startsWith("/messages/SERVICE/")) navigate(href); else failure(s(response, "error"), this::render);
                }, this::render));
                if (section.equals("providers")) button(main, "Отправить запрос на услугу", () -> navigate("/account/enquiry?providerId=" + enc(s(item, "id"))));
                if (section.equals("kennels")) button(main, "Написать питомнику", () -> contact("kennel", s(item, "id")));
                if (section.equals("kennels")) favorite(main, "kennel", s(item, "id"), true);
            }
            text(main, s(item, "description"), 17, false);
            // Nested dogs appear as separate cards below the main card.
            JSONArray nested = json.optJSONArray("dogs"); if (nested != null) for (int i = 0; i < nested.length(); i++) dogCard(nested.getJSONObject(i));
            JSONArray offspring = json.optJSONArray("offspring");
            if (offspring != null && offspring.length() > 0) {
                text(body, "Потомство", 22, true);
                for (int litterIndex = 0; litterIndex < offspring.length(); litterIndex++) {
                    JSONObject litter = offspring.getJSONObject(litterIndex);
                    LinearLayout litterCard = card();
                    text(litterCard, s(litter, "breedName") + " · " + date(s(litter, "birthDate")), 19, true);
                    text(litterCard, "Кобелей: " + litter.optInt("puppiesM") + " · Сук: " + litter.optInt("puppiesF"), 17, false);
                    button(litterCard, s(litter, "kennelName"), () -> navigate("/kennels/" + enc(s(litter, "kennelSlug"))));
                }
                pages(json, uri);
            }
            JSONArray breeding = json.optJSONArray("breedingDogs");
            if (breeding != null && breeding.length() > 0) {
                text(body, "Собаки для вязки", 22, true);
                for (int dogIndex = 0; dogIndex < breeding.length(); dogIndex++)
                    dogCard(breeding.getJSONObject(dogIndex));
            }
            JSONArray servicesList = json.optJSONArray("services");
            if (servicesList != null) for (int i = 0; i < servicesList.length(); i++) {
                JSONObject service = servicesList.getJSONObject(i); LinearLayout serviceCard = card();
                text(serviceCard, s(service, "name"), 20, true); text(serviceCard, money(service, "priceFrom", false) + " " + s(service, "priceUnit"), 16, false);
                text(serviceCard, s(service, "description"), 17, false);
                button(serviceCard, "Запрос об этой услуге", () -> navigate("/account/enquiry?providerId=" + enc(s(item, "id")) + "&offerId=" + enc(s(service, "id"))));
                // The booking link "/services/<id>/book/<offer>" has the four segments that
                // draftKey recognises, so its drafts ignore the query. id here is the route
                // segment from the URL, not the item's id.
                if (s(service, "category").equals("GROOMER") || s(service, "category").equals("TRAINING"))
                    button(serviceCard, "Выбрать время записи", () -> navigate("/services/" + enc(id) + "/book/" + enc(s(service, "id"))));
            }
            JSONArray reviews = json.optJSONArray("reviews");
            if (reviews != null) {
                // Only kennels map to kind "kennel"; every other section opens the form as a
                // provider review.
                text(body, "Отзывы · " + json.optInt("reviewsTotal"), 22, true);
                button(body, "Написать или изменить мой отзыв", () -> navigate("/account/review?kind="
                        + (section.equals("kennels") ? "kennel" : "provider") + "&profileId="
                        + enc(s(item, "id"))));
                for (int i = 0; i < reviews.length(); i++) {
                    JSONObject review = reviews.getJSONObject(i); LinearLayout reviewCard = card();
                    text(reviewCard, s(review, "author") + " · " + review.optInt("rating") + "/5", 16, true);
                    text(reviewCard, s(review, "body"), 16, false);
                    // The review's photo URLs are drawn by a NativeCabinetScreens helper created
                    // for that purpose only.
                    new NativeCabinetScreens(this).photos(reviewCard, review.optJSONArray("photoUrls"));
                }
                pages(json, uri);
            }
        }, this::render);
    }
    /**
     * Takes key/value pairs in order and needs an even count. An odd count runs past the end of
     * the array. JSONException is turned into an unchecked exception.
     */
    JSONObject json(String... values) { try { JSONObject object = new JSONObject(); for (int i = 0; i < values.length; i += 2) object.put(values[i], values[i + 1]); return object; } catch (JSONException error) { throw new IllegalArgumentException(error); } }
    /**
     * Opens a chat with a dog's owner or a kennel. Only an href under "/messages/" is followed.
     * The retry calls contact again instead of re-rendering.
     */
    private void contact(String target, String id) { request("/api/mobile/chat", json("action", "contact", "target", target, "id", id), response -> { String href = s(response, "href"); if (href.startsWith("/messages/")) navigate(href); else failure("Не удалось открыть переписку", this::render); }, () -> contact(target, id)); }
    /**
     * Amounts arrive in kopecks, so the money values are divided by 100. Operations are paged with
     * the page parameter from the current path.
     */
    private void wallet() {
        text(toolbar, "Мой баланс", 25, true);
        Uri requestUri = Uri.parse(path);
        request("/api/mobile/account?section=wallet&page=" +
                (query(requestUri, "page").isEmpty() ? "1" : enc(query(requestUri, "page"))), null, json -> {
            LinearLayout balance = card();
            text(balance, "Доступный остаток", 17, false);
            text(balance, money(json, "balanceKopecks", true), 32, true);
            if (json.optBoolean("test")) text(balance, "Тестовый режим", 16, true);
            if (json.optBoolean("reviewRequired"))
                text(balance, "Операции проверяются. Обратитесь в поддержку.", 16, false);
            button(balance, "Обновить баланс", this::render);
            button(balance, "Счета на пополнение", () -> navigate("/account/wallet/invoices"));
            button(balance, "Пополнение, тарифы и пакеты публикаций", () -> navigate("/account/billing"));
            text(body, "История операций", 22, true);
            JSONArray entries = json.getJSONArray("entries");
            if (entries.length() == 0) text(body, "Операций пока нет", 17, false);
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index); LinearLayout row = card();
                text(row, s(entry, "description"), 17, true);
                text(row, money(entry, "amountKopecks", true), 20, true);
                text(row, date(s(entry, "createdAt")), 14, false);
            }
            pages(json, requestUri);
        }, this::render);
    }
    /**
     * A path like "/messages/SALE/42" has three or more segments and opens that conversation.
     * "/messages" shows the inbox, and its query (paging cursor) goes to the API unchanged.
     */
    private void chat(Uri uri) {
        text(toolbar, "Переписка", 25, true);
        List<String> parts = uri.getPathSegments();
        if (parts.size() >= 3) { conversation(uri, parts.get(1), parts.get(2)); return; }
        String inboxPath = "/api/chats" + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        request(inboxPath, null, json -> {
            LinearLayout contents = column(); body.addView(contents);
            inboxContents(contents, json);
            TextView status = text(body, "Диалоги обновляются автоматически", 14, false);
            // Holds the last inbox JSON as text, so a poll that brings identical data does not
            // redraw. After a redraw, the scroll position is restored once layout has run, but
            // only if no newer stop or start has happened.
            String[] loaded = {json.toString()};
            // Only the newest page auto-refreshes. Pages reached through a "before" cursor show a
            // notice and a link back.
            if (query(uri, "before").isEmpty()) startChatRefresh(inboxPath, update -> {
                if (!update.toString().equals(loaded[0])) {
                    int y = scroll.getScrollY(); inboxContents(contents, update); loaded[0] = update.toString();
                    long epoch = chatEpoch; scroll.post(() -> { if (allowed() && epoch == chatEpoch) scroll.scrollTo(0, y); });
                }
            }, status, contents::removeAllViews);
            else {
                status.setText("История диалогов. Вернитесь к последним для автоматического обновления.");
                button(body, "К последним диалогам", () -> navigate("/messages"));
            }
            button(body, "Обновить", this::render);
        }, this::render);
    }
    /**
     * The pinned support chat comes first. The empty-state text appears only when there are no
     * items and no pinned chat. A "next" cursor adds a button for older dialogs.
     */
    private void inboxContents(LinearLayout list, JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("items"); list.removeAllViews();
        JSONObject support = json.optJSONObject("pinnedSupport");
        if (support != null) inboxCard(list, support);
        if (items.length() == 0 && support == null) text(list, "Здесь будут ваши разговоры с владельцами и специалистами.", 18, false);
        for (int index = 0; index < items.length(); index++) inboxCard(list, items.getJSONObject(index));
        JSONObject next = json.optJSONObject("next");
        if (next != null) button(list, "Более ранние диалоги", () -> navigate("/messages?before=" + enc(s(next, "before"))
                + "&id=" + enc(s(next, "id")) + "&cursorKind=" + enc(s(next, "cursorKind"))));
    }
    private void inboxCard(LinearLayout parent, JSONObject chat) {
        LinearLayout item = card(parent);
        text(item, s(chat, "partner"), 20, true);
        text(item, s(chat, "title"), 16, false);
        text(item, s(chat, "preview"), 15, false);
        int unread = chat.optInt("unread"); if (unread > 0) text(item, "Новых сообщений: " + unread, 15, true);
        button(item, "Открыть диалог", () -> navigate("/messages/" + enc(s(chat, "kind")) + "/" + enc(s(chat, "id"))));
    }
    /**
     * Loads one conversation, with an optional "before"/"beforeId" cursor for older messages. It
     * builds the composer and action buttons, and polls for new messages on the newest page.
     */
    private void conversation(Uri uri, String kind, String id) {
        String query = "kind=" + enc(kind) + "&id=" + enc(id);
        request("/api/chats?" + (query(uri, "before").isEmpty() ? query : query + "&before=" + enc(query(uri, "before")) + "&beforeId=" + enc(query(uri, "beforeId"))), null, json -> {
            text(body, s(json, "title") + " · " + s(json, "partner"), 21, true);
            // current holds the newest conversation JSON. Button lambdas read canReply and
            // readBefore from it, so they follow each poll.
            final JSONObject[] current = {json}; LinearLayout messages = column(); body.addView(messages); conversationMessages(messages, uri, json);
            // The composer is filled from the draft saved for this path and is limited to 2000
            // characters.
            LinearLayout reply = card(); composer = new EditText(activity); composer.setHint("Ваше сообщение"); composer.setContentDescription("Текст сообщения"); composer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE); composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); composer.setText(drafts.getOrDefault(draftKey(path), "")); reply.addView(composer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The trimmed text is sent, but the untrimmed text is stored as a draft first, so a
            // failed send loses nothing. The failure action adds a note instead of resending,
            // which avoids a duplicate message. The button is re-enabled after any reply. On
            // success the draft is cleared and the conversation reloads without its query.
            final Button[] sendButton = new Button[1]; sendButton[0] = button(reply, "Отправить", () -> { if (!current[0].optBoolean("canReply")) return; String bodyText = composer.getText().toString().trim(); if (bodyText.isEmpty()) { composer.setError("Введите сообщение"); return; } drafts.put(draftKey(path), composer.getText().toString()); sendButton[0].setEnabled(false); request("/api/mobile/chat", json("action", "reply", "kind", kind, "requestId", id, "body", bodyText), response -> { clearDraft(); navigate(uri.getPath()); }, () -> text(body, "Текст сохранён в поле. Проверьте диалог перед повторной отправкой.", 15, false), () -> sendButton[0].setEnabled(true)); });
            TextView closed = text(reply, current[0].optBoolean("canReply") ? "" : "Переписка закрыта", 16, false);
            sendButton[0].setEnabled(current[0].optBoolean("canReply"));
            // Before leaving for the attachment screen, this stops polling, cancels requests and
            // saves the draft. If the activity cannot be started, the screen is rebuilt and a
            // toast explains.
            Button attach = button(reply, "Прикрепить фото или PDF", () -> { if (!current[0].optBoolean("canReply")) return; stopChatRefresh(); api.cancel(); saveDraft(); try { activity.startActivity(new Intent(activity, ChatAttachmentActivity.class).putExtra("kind", kind).putExtra("requestId", id)); } catch (ActivityNotFoundException error) { render(); Toast.makeText(activity, "Не удалось открыть выбор вложения", Toast.LENGTH_LONG).show(); } }); attach.setEnabled(current[0].optBoolean("canReply"));
            Button voice = button(reply, "Записать голосовое", () -> { if (!current[0].optBoolean("canReply")) return; stopChatRefresh(); api.cancel(); saveDraft(); try { activity.startActivity(new Intent(activity, ChatAttachmentActivity.class).putExtra("kind", kind).putExtra("requestId", id).putExtra("voice", true)); } catch (ActivityNotFoundException error) { render(); Toast.makeText(activity, "Не удалось открыть запись", Toast.LENGTH_LONG).show(); } }); voice.setEnabled(current[0].optBoolean("canReply"));
            TextView status = text(body, "Сообщения обновляются автоматически", 14, false);
            if (query(uri, "before").isEmpty()) {
                String refreshPath = "/api/chats?kind=" + enc(kind) + "&id=" + enc(id);
                startChatRefresh(refreshPath, update -> {
                    // The messages are compared as JSON text, together with the older-messages
                    // cursor, so a poll that only changes canReply updates the buttons without
                    // redrawing.
                    boolean changed = !update.getJSONArray("messages").toString().equals(current[0].getJSONArray("messages").toString()) || !Objects.equals(s(update, "nextBefore"), s(current[0], "nextBefore"));
                    current[0] = update; sendButton[0].setEnabled(update.optBoolean("canReply")); attach.setEnabled(update.optBoolean("canReply")); voice.setEnabled(update.optBoolean("canReply")); closed.setText(update.optBoolean("canReply") ? "" : "Переписка закрыта");
                    if (changed) {
                        // If the composer has focus, or the view is within 24dp of the bottom, the
                        // scroll moves by the growth of the list and stays pinned to the end. For
                        // example, at y 1000 with the list growing from 800 to 950, it scrolls to
                        // 1150; otherwise y is kept.
                        int y = scroll.getScrollY(), height = messages.getHeight();
                        boolean nearBottom = composer.hasFocus()
                                || scroll.getHeight() + y >= body.getHeight() - dp(24);
                        conversationMessages(messages, uri, update);
                        long epoch = chatEpoch;
                        scroll.post(() -> {
                            if (allowed() && epoch == chatEpoch)
                                scroll.scrollTo(0, Math.max(0, y +
                                        (nearBottom ? messages.getHeight() - height : 0)));
                        });
                    }
                }, status, () -> { sendButton[0].setEnabled(false); attach.setEnabled(false); voice.setEnabled(false); closed.setText("Переписка недоступна"); messages.removeAllViews(); });
            } else status.setText("История сообщений. Вернитесь к последним для автоматического обновления.");
            button(body, "Обновить диалог", this::render);
            if (!query(uri, "before").isEmpty()) button(body, "К последним сообщениям", () -> navigate(uri.getPath()));
            // readBefore comes from the newest poll, so messages that arrived since the page
            // opened are included.
            if (query(uri, "before").isEmpty()) button(body, "Отметить прочитанным", () -> request("/api/mobile/chat", json("action", "read", "kind", kind, "requestId", id, "before", s(current[0], "readBefore")), response -> render(), this::render));
        }, this::render);
    }
    /**
     * Gathers the image paths first, up to 51, into one list so the viewer can page through them.
     * Each image message is given its index in that list. PDFs are recognised by the ".pdf"
     * suffix. Attachments that ChatMediaClient.path rejects show an unavailable notice when a URL
     * was given.
     */
    private void conversationMessages(LinearLayout list, Uri uri, JSONObject json) throws JSONException { list.removeAllViews(); JSONObject next = json.optJSONObject("nextBefore"); if (next != null) button(list, "Более ранние сообщения", () -> navigate(uri.getPath() + "?before=" + enc(s(next, "before")) + "&beforeId=" + enc(s(next, "id")))); JSONArray messages = json.getJSONArray("messages"); ArrayList<String> photos = new ArrayList<>(); for (int i = 0; i < messages.length(); i++) { String image = ChatMediaClient.path(s(messages.getJSONObject(i), "imageUrl")); if (image != null && image.startsWith("/api/chats/images/") && photos.size() < 51) photos.add(image); } int photoIndex = 0; for (int i = 0; i < messages.length(); i++) { JSONObject message = messages.getJSONObject(i); LinearLayout item = card(list); text(item, (message.optBoolean("mine") ? "Вы" : s(message, "name")) + " · " + timestamp(s(message, "createdAt")), 13, true); text(item, s(message, "body"), 17, false); String image = ChatMediaClient.path(s(message, "imageUrl")); String voice = ChatMediaClient.path(s(message, "voiceUrl")); if (image != null && image.startsWith("/api/chats/images/")) { int current = photoIndex++; button(item, image.endsWith(".pdf") ? "Открыть PDF" : "Открыть фото", () -> openChatMedia(photos, current)); } else if (!s(message, "imageUrl").isEmpty()) text(item, "Вложение недоступно", 15, false); if (voice != null && voice.startsWith("/api/chats/voice/")) button(item, "Прослушать голосовое", () -> openChatMedia(new ArrayList<>(Collections.singletonList(voice)), 0)); else if (!s(message, "voiceUrl").isEmpty()) text(item, "Голосовое сообщение недоступно", 15, false); } }

    /**
     * Leaves the screen the way the attachment buttons do: polling stops, requests are cancelled
     * and drafts saved. If the viewer cannot start, the screen is rebuilt with a toast.
     */
    private void openChatMedia(ArrayList<String> media, int index) {
        stopChatRefresh(); api.cancel(); saveDraft();
        try {
            activity.startActivity(new Intent(activity, ChatMediaActivity.class)
                    .putStringArrayListExtra("paths", media).putExtra("index", index));
        } catch (ActivityNotFoundException error) {
            render();
            Toast.makeText(activity, "Не удалось открыть вложение", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * chatEpoch is a cancel token: every stop increments it, and any scheduled or in-flight poll
     * that captured an older value does nothing.
     */
    private long chatEpoch; private Runnable chatRefresh; private TextView chatRefreshStatus;
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Also replaces the text of the last status line with a paused notice before forgetting it.
     * That is why a request made from a chat screen leaves a visible hint to refresh.
     */
    private void stopChatRefresh() { chatEpoch++; if (chatRefresh != null) refreshHandler.removeCallbacks(chatRefresh); chatRefresh = null; if (chatRefreshStatus != null) chatRefreshStatus.setText("Автообновление приостановлено. Обновите диалог."); chatRefreshStatus = null; }
    /**
     * Polls pathname every 10 seconds, or 30 seconds after a failure. The next poll is scheduled
     * only after the current one finishes, so at most one is in flight. A 401 ends the session. A
     * 403 or 404 stops polling and runs stop. The status line switches between its original text
     * and a retry notice.
     */
    private void startChatRefresh(String pathname, Loaded loaded, TextView status, Runnable stop) {
        stopChatRefresh();
        chatRefreshStatus = status;
        String okMessage = status.getText().toString();
        long epoch = chatEpoch; String expected = path, cookie = MarketplaceClient.cookie();
        chatRefresh = () -> {
            if (!allowed() || epoch != chatEpoch || !Objects.equals(expected, path) || !Objects.equals(cookie, MarketplaceClient.cookie())) return;
            // Each poll takes its own generation, and its reply is checked against it, as in
            // request.
            long generation = api.begin();
            worker.execute(() -> {
                JSONObject response = null;
                Exception failure = null;
                try { response = api.request(pathname, null, cookie, generation); }
                catch (Exception error) { failure = error; }
                JSONObject loadedResponse = response; Exception loadedFailure = failure;
                activity.runOnUiThread(() -> {
                    if (!allowed() || epoch != chatEpoch || !api.current(generation) ||
                            !Objects.equals(expected, path) || !Objects.equals(cookie,
                            MarketplaceClient.cookie())) return;
                    if (loadedFailure instanceof MarketplaceClient.Failure failureInfo) {
                        if (failureInfo.status == 401) { stopChatRefresh(); host.expired(); return; }
                        if (failureInfo.status == 403 || failureInfo.status == 404) {
                            // Access was revoked: hide the chat content shown so far.
                            stopChatRefresh(); stop.run();
                            status.setText("Доступ к переписке изменился. Обновите диалог.");
                            return;
                        }
                    }
                    boolean success = loadedFailure == null;
                    if (success) try { loaded.accept(loadedResponse); } catch (Exception error) { success = false; }
                    status.setText(success ? okMessage : "Не удалось обновить сообщения. Повторим автоматически.");
                    // Rescheduling happens only if no stop has run since this poll started.
                    if (chatRefresh != null && epoch == chatEpoch) refreshHandler.postDelayed(
                            chatRefresh, success ? 10000L : 30000L);
                });
            });
        };
        refreshHandler.postDelayed(chatRefresh, 10000L);
    }
    /**
     * Adds or removes a dog or kennel from favourites. The button stays disabled until the reply
     * arrives. A removal re-renders so the item leaves the favourites list.
     */
    private void favorite(LinearLayout layout, String kind, String id, boolean add) { Button[] holder = new Button[1]; holder[0] = button(layout, add ? "В избранное" : "Убрать из избранного", () -> { holder[0].setEnabled(false); request("/api/mobile/requests", json("action", "favorite", "kind", kind, "id", id, "favorite", String.valueOf(add)), response -> { Toast.makeText(activity, add ? "Добавлено в избранное" : "Удалено из избранного", Toast.LENGTH_SHORT).show(); if (!add) render(); }, this::render, () -> holder[0].setEnabled(true)); }); }

    /**
     * A buy request for a dog, with an optional message of up to 1000 characters kept as this
     * path's composer draft. The message is stored before sending. Success clears it and opens the
     * purchases list. On failure a note is added instead of resending automatically.
     */
    private void saleForm(LinearLayout card, JSONObject dog) { text(card, "Заявка на покупку", 21, true); text(card, "Заявка не бронирует собаку. Условия вы обсудите с владельцем в общем чате.", 15, false); composer = new EditText(activity); composer.setHint("Сообщение владельцу (необязательно)"); composer.setContentDescription("Сообщение в заявке"); composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); composer.setText(drafts.getOrDefault(draftKey(path), "")); card.addView(composer); final Button[] sendButton = new Button[1]; sendButton[0] = button(card, "Отправить заявку", () -> { String message = composer.getText().toString(); drafts.put(draftKey(path), message); sendButton[0].setEnabled(false); request("/api/mobile/requests", json("action", "sale", "dogId", s(dog, "id"), "message", message), response -> { clearDraft(); Toast.makeText(activity, "Заявка отправлена", Toast.LENGTH_LONG).show(); navigate("/dashboard/purchases"); }, () -> text(body, "Сообщение сохранено. Проверьте список заявок перед повторной отправкой.", 15, false), () -> sendButton[0].setEnabled(true)); }); }

    /**
     * The request id is the last path segment. A request can be cancelled, after confirmation,
     * only while it is PENDING.
     */
    private void purchaseDetail(Uri uri) {
        text(toolbar, "Моя заявка на покупку", 25, true);
        button(body, "Все мои заявки", () -> navigate("/dashboard/purchases"));
        String id = uri.getLastPathSegment();
        request("/api/mobile/account?section=purchase&id=" + enc(id), null, json -> {
            JSONObject requestItem = json.getJSONObject("item"), dog = requestItem.getJSONObject("dog"), kennel = requestItem.getJSONObject("kennel"); LinearLayout itemCard = card();
            text(itemCard, s(dog, "name"), 23, true); text(itemCard, status(s(requestItem, "status")), 19, true); text(itemCard, s(dog.optJSONObject("breed"), "name"), 18, false); text(itemCard, money(dog, "price", false), 20, true); text(itemCard, "Создана: " + date(s(requestItem, "createdAt")), 16, false); text(itemCard, s(requestItem, "message"), 18, false);
            button(itemCard, "Обсудить в чате", () -> navigate("/messages/SALE/" + enc(id))); button(itemCard, "Карточка собаки", () -> navigate("/dogs/" + enc(s(dog, "id"))));
            text(itemCard, s(kennel, "name") + " · " + s(kennel, "city"), 18, true); text(itemCard, s(kennel, "phone"), 18, false); button(itemCard, "Питомник", () -> navigate("/kennels/" + enc(s(kennel, "slug"))));
            if (s(requestItem, "status").equals("PENDING")) button(itemCard, "Отменить заявку", () -> confirm("Отменить заявку на покупку?", () -> request("/api/mobile/requests", json("action", "cancelSale", "id", id), response -> render(), this::render)));
        }, this::render);
    }
    /**
     * A path ending in "favorites" shows saved dogs and kennels, each followed by its own card
     * with a removal button. Any other path shows purchase requests. Both views are paged.
     */
    private void accountList(Uri uri) {
        boolean favorites = uri.getPath().endsWith("favorites");
        text(toolbar, favorites ? "Избранное" : "Мои покупки", 25, true);
        String section = favorites ? "favorites" : "purchases";
        request("/api/mobile/account?section=" + section + "&page=" + (query(uri, "page").isEmpty() ? "1" : enc(query(uri, "page"))), null, json -> {
            if (favorites) {
                JSONArray dogs = json.getJSONArray("dogs"), kennels = json.getJSONArray("kennels");
                if (dogs.length() + kennels.length() == 0) text(body, "Пока ничего нет в избранном", 18, false);
                for (int i = 0; i < dogs.length(); i++) { JSONObject dog = dogs.getJSONObject(i); dogCard(dog); favorite(card(), "dog", s(dog, "id"), false); }
                for (int i = 0; i < kennels.length(); i++) { JSONObject kennel = kennels.getJSONObject(i); profileCard(kennel, "/kennels/"); favorite(card(), "kennel", s(kennel, "id"), false); }
            } else {
                JSONArray items = json.getJSONArray("items");
                if (items.length() == 0) text(body, "Заявок на покупку пока нет", 18, false);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i), dog = item.getJSONObject("dog"); LinearLayout itemCard = card();
                    text(itemCard, s(dog, "name"), 21, true); text(itemCard, status(s(item, "status")), 17, true);
                    text(itemCard, s(item, "message"), 16, false);
                    button(itemCard, "Открыть заявку", () -> navigate("/dashboard/purchases/" + enc(s(item, "id"))));
                    button(itemCard, "Обсудить в чате", () -> navigate("/messages/SALE/" + enc(s(item, "id"))));
                    button(itemCard, "Карточка собаки", () -> navigate("/dogs/" + enc(s(dog, "id"))));
                    // Works like confirm, but with a different confirm label. The request still
                    // runs only if allowed() when the dialog is accepted.
                    if (s(item, "status").equals("PENDING")) button(itemCard, "Отменить заявку", () -> new AlertDialog.Builder(activity).setMessage("Отменить заявку на покупку?").setNegativeButton("Оставить", null).setPositiveButton("Отменить заявку", (dialog, which) -> { if (allowed()) request("/api/mobile/requests", json("action", "cancelSale", "id", s(item, "id")), response -> render(), this::render); }).show());
                }
            }
            pages(json, uri);
        }, this::render);
    }

    /**
     * Adds a labelled input whose text comes from this path's draft or, if there is none, from
     * value. It registers the input for saving, for formPayload and for server field errors. By
     * operator precedence, numeric inputs are plain numbers and text inputs are multi-line.
     */
    EditText field(LinearLayout parent, String label, String key, int length, String value, boolean numeric) {
        text(parent, label, 16, true);
        EditText input = new EditText(activity);
        input.setHint(label); input.setContentDescription(label);
        input.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        input.setText(drafts.getOrDefault(draftKey(path) + "#" + key, value));
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        formValues.put(key, () -> input.getText().toString()); formInputs.put(key, input); validation.register(key, input);
        return input;
    }

    /**
     * Reads a stored draft value for this path's field key, without needing a view.
     */
    String remembered(String key, String fallback) { return drafts.getOrDefault(draftKey(path) + "#" + key, fallback); }

    /**
     * Registers a value source with no input view. saveDraft stores it and formPayload sends it
     * like a field.
     */
    void remember(String key, Supplier<String> reader) { formValues.put(key, reader); }

    /**
     * Immediately stores all field values plus key = value, and writes them to storage. If trim
     * fails, the drafts go back to their previous copy. It returns false when storage is missing
     * or the write fails; the in-memory values are kept in that case.
     */
    boolean rememberNow(String key, String value) {
        LinkedHashMap<String, String> previous = new LinkedHashMap<>(drafts);
        for (Map.Entry<String, Supplier<String>> field : formValues.entrySet()) {
            drafts.remove(draftKey(path) + "#" + field.getKey());
            drafts.put(draftKey(path) + "#" + field.getKey(), field.getValue().get());
        }
        drafts.remove(draftKey(path) + "#" + key); drafts.put(draftKey(path) + "#" + key, value);
        if (!MarketplaceDrafts.trim(drafts)) { drafts.clear(); drafts.putAll(previous); draftWarning(); return false; }
        try { if (draftStorage == null) throw new IllegalStateException(); draftStorage.write(drafts); return true; }
        catch (Exception ignored) { draftWarning(); return false; }
    }

    /**
     * The fixed pairs go in first, and then the registered field values are added, replacing any
     * fixed value that uses the same key.
     */
    JSONObject formPayload(String... values) {
        JSONObject object = json(values);
        for (Map.Entry<String, Supplier<String>> field : formValues.entrySet()) {
            try { object.put(field.getKey(), field.getValue().get()); } catch (JSONException error) { throw new IllegalStateException(error); }
        }
        return object;
    }

    /**
     * The payload is read before saveDraft, because saveDraft empties formValues. The current
     * coordinates go to the map when the field texts parse; parse errors are ignored and the map
     * still opens. The path travels as target so the result can be matched later.
     */
    void chooseProfilePoint() {
        JSONObject payload = formPayload();
        saveDraft();
        Intent intent = new Intent(activity, ProfileMapActivity.class).putExtra("target", path);
        try {
            intent.putExtra("latitude", Double.parseDouble(s(payload, "latitude")))
                    .putExtra("longitude", Double.parseDouble(s(payload, "longitude")));
        } catch (Exception ignored) {}
        activity.startActivityForResult(intent, 407);
    }

    /**
     * The result is accepted only for the same path, cookie scope and unlocked account that
     * launched the map, and only with finite coordinates within ±90 latitude and ±180 longitude;
     * 91 is rejected. saveDraft flushes the current field values before the coordinates are stored
     * over them.
     */
    void profilePointResult(Intent data) {
        try {
            if (data == null || !Objects.equals(path, data.getStringExtra("target")) ||
                    !Objects.equals(MarketplaceClient.cookieScope(MarketplaceClient.cookie()),
                            data.getStringExtra("cookieScope"))) return;
            JSONObject stored = new PinStore(activity).read();
            if (stored == null || !Objects.equals(stored.getString("account"),
                    data.getStringExtra("account")) ||
                    !AppLock.isUnlocked(stored.getString("account"))) return;
            String latitude = data.getStringExtra("latitude"),
                    longitude = data.getStringExtra("longitude");
            double lat = Double.parseDouble(latitude), lon = Double.parseDouble(longitude);
            if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 ||
                    Math.abs(lon) > 180) return;
            saveDraft();
            drafts.put(draftKey(path) + "#latitude", latitude);
            drafts.put(draftKey(path) + "#longitude", longitude);
            persistDrafts();
        } catch (Exception ignored) { draftWarning(); }
    }

    /**
     * Saves the draft and then opens the upload screen, passing the path and field so uploadResult
     * can check the result when it returns.
     */
    void chooseUpload(String target, String type) {
        saveDraft();
        activity.startActivityForResult(new Intent(activity, ProfileUploadActivity.class)
                .putExtra("target", path).putExtra("field", target).putExtra("type", type),
                406);
    }

    /**
     * Accepts an uploaded file URL only for the same path, cookie scope and unlocked account. It
     * must look like "/api/uploads/" followed by 36 hex or dash characters and ".webp" or ".pdf",
     * for a known field. Photo lists grow as JSON arrays, up to 5 on the review screen and 10
     * elsewhere.
     */
    void uploadResult(Intent data) {
        try {
            if (data == null || !Objects.equals(path, data.getStringExtra("target")) ||
                    !Objects.equals(MarketplaceClient.cookieScope(MarketplaceClient.cookie()),
                            data.getStringExtra("cookieScope"))) return;
            JSONObject stored = new PinStore(activity).read();
            if (stored == null || !Objects.equals(stored.getString("account"),
                    data.getStringExtra("account")) ||
                    !AppLock.isUnlocked(stored.getString("account"))) return;
            String field = data.getStringExtra("field"), value = data.getStringExtra("url");
            if (field == null || value == null ||
                    !value.matches("/api/uploads/[0-9a-f-]{36}\\.(webp|pdf)") ||
                    !field.matches("logoUrl|coverUrl|photoUrls|pedigreeUrl")) return;
            if (field.equals("photoUrls")) {
                JSONArray photos = new JSONArray(remembered(field, "[]"));
                if (photos.length() >= (Uri.parse(path).getPath()
                        .equals("/account/review") ? 5 : 10)) return; photos.put(value); value = photos.toString();
            }
            rememberNow(field, value);
        } catch (Exception ignored) { draftWarning(); }
    }

    /**
     * Password input of up to 72 characters, left out of saved view state and autofill. It is not
     * added to formValues, so it is never drafted or included by formPayload. Callers read it
     * directly, and saveDraft blanks it.
     */
    EditText secret(LinearLayout parent, String label, String key) {
        text(parent, label, 16, true);
        EditText input = new EditText(activity); input.setHint(label); input.setContentDescription(label);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(72)});
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        formInputs.put(key, input); validation.register(key, input); secrets.add(input); return input;
    }

    /**
     * Wipes all marketplace state, including stored drafts, before the host handles the expired
     * session.
     */
    void signedOut() { clear(); host.expired(); }

    /**
     * Stored as "yes"/"no"; it starts checked only when the draft says "yes".
     */
    CheckBox check(LinearLayout parent, String label, String key) {
        CheckBox input = new CheckBox(activity); input.setText(label); input.setTextSize(16); input.setTextColor(INK); input.setContentDescription(label);
        input.setChecked("yes".equals(drafts.get(draftKey(path) + "#" + key)));
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); formValues.put(key, () -> input.isChecked() ? "yes" : "no");
        validation.register(key, input); return input;
    }

    Spinner choice(LinearLayout parent, String label, String key, String[] labels, String[] values) { return choice(parent, label, key, labels, values, ""); }

    /**
     * The first option whose value equals the draft (or selectedValue) is selected. With no match,
     * the spinner keeps its first item. The reader maps the selected position to values, so labels
     * and values must line up index by index.
     */
    Spinner choice(LinearLayout parent, String label, String key, String[] labels, String[] values, String selectedValue) {
        text(parent, label, 16, true);
        Spinner input = new Spinner(activity); input.setContentDescription(label);
        input.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        String selected = drafts.getOrDefault(draftKey(path) + "#" + key, selectedValue);
        for (int index = 0; index < values.length; index++) if (values[index].equals(selected)) input.setSelection(index);
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))); formValues.put(key, () -> values[input.getSelectedItemPosition()]);
        validation.register(key, input); return input;
    }

    /**
     * Lets helpers register custom views so that server field errors can be shown on them.
     */
    void validationInput(String key, View view) { validation.register(key, view); }

    void fieldErrors(JSONObject fields) { validation.apply(fields); }

    /**
     * A generic composer for helper screens. It restores the bare-key draft and caps the length at
     * the given limit.
     */
    EditText draft(LinearLayout parent, String hint, int length) {
        composer = new EditText(activity); composer.setHint(hint); composer.setContentDescription(hint); composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)}); composer.setText(drafts.getOrDefault(draftKey(path), ""));
        parent.addView(composer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return composer;
    }

    /**
     * Removes the composer draft and every field draft for this path. The "#" in the prefix keeps
     * "/dogs/7#x" from matching "/dogs/70#x". It also clears errors, focus and the keyboard,
     * resets registrations and writes the change to storage.
     */
    void clearDraft() {
        String prefix = draftKey(path);
        drafts.remove(prefix); drafts.keySet().removeIf(key -> key.startsWith(prefix + "#"));
        validation.clear();
        for (EditText input : formInputs.values()) { input.setError(null); input.clearFocus(); }
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(root.getWindowToken(), 0);
        View active = activity.getCurrentFocus();
        if (active != null) active.clearFocus();
        formValues.clear(); formInputs.clear(); validation.forget(); if (composer != null) { composer.setError(null); composer.setText(""); composer.clearFocus(); }
        persistDrafts();
    }

    void resetCatalogFilters(String basePath) {
        clearDraft();
        // Also removes drafts whose key, with any query and field suffix stripped, has basePath as
        // its path. "/dogs?city=A#breed" counts for "/dogs". The catalogue then reopens without
        // filters.
        drafts.keySet().removeIf(key -> basePath.equals(Uri.parse(key.split("#", 2)[0]).getPath()));
        persistDrafts();
        navigate(basePath);
    }

    /**
     * The action runs only if it is still allowed when the user confirms. Cancelling does nothing.
     */
    void confirm(String question, Runnable action) {
        new AlertDialog.Builder(activity).setMessage(question).setNegativeButton("Оставить", null).setPositiveButton("Подтвердить", (dialog, which) -> { if (allowed()) action.run(); }).show();
    }

    /**
     * Turns request status codes into Russian labels. Unknown codes are shown as they are.
     */
    String status(String value) {
        return switch (value) {
            case "PENDING" -> "Ожидает ответа"; case "ACCEPTED" -> "Принята"; case "DECLINED" -> "Отклонена"; case "SENT" -> "Отправлено"; case "COMPLETED" -> "Завершена"; case "CANCELLED" -> "Отменена"; default -> value;
        };
    }
}
