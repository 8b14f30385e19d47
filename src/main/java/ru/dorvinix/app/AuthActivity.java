package ru.dorvinix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sign-in, registration and password recovery, started with extra "mode" (login, register,
 * forgot). One AuthFlow holds the screen and the server's context; every reply of the sign-in
 * endpoint goes through AuthFlow.accept. RESULT_OK only after the session cookie is stored, because
 * MainActivity reads it at once for its session check.
 */
public class AuthActivity extends Activity implements AuthScreens.Ui {
    private static final String ENDPOINT = "/api/mobile/auth";
    /** One worker keeps the sign-in requests and document loads in order. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MarketplaceClient client = new MarketplaceClient();
    /** Documents load on their own client, so reading one does not cancel a sign-in request. */
    private final MarketplaceClient documents = new MarketplaceClient();
    private final AuthFlow flow = new AuthFlow();
    /** Field values by key. They outlive the screens, so the email typed at login is there in recovery. */
    private final HashMap<String, String> values = new HashMap<>();
    /** The fields of the screen on show; only these are posted. */
    private final LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
    private boolean rulesAccepted;
    private boolean privacyRead;
    private CheckBox rules;
    private CheckBox privacy;
    private LinearLayout root;
    private TextView status;
    private boolean busy;

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFF29251F);
        view.setPadding(0, dp(6), 0, dp(6));
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Passwords, codes and the authenticator key stay out of screenshots and recent apps.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFAF8F5);
        root.setPadding(dp(16), dp(16), dp(16), dp(24));
        scroll.addView(root);
        setContentView(scroll);
        // The keyboard inset is padded too, so the buttons under the fields can be scrolled to.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // Unknown or missing modes open login (AuthFlow.Screen.parse).
        flow.open(getIntent().getStringExtra("mode"));
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        render();
    }

    private void render() {
        root.removeAllViews();
        fields.clear();
        rules = null;
        privacy = null;
        text(AuthScreens.heading(flow.screen), 25).setTypeface(null, Typeface.BOLD);
        text(AuthScreens.help(flow.screen, flow.email), 17);
        status = text("", 16);
        status.setVisibility(View.GONE);
        AuthScreens.render(flow.screen, this);
        // AuthScreens offers no way into the address correction; it belongs with the code that went
        // to a mistyped address.
        if (flow.screen == AuthFlow.Screen.VERIFY) button("Исправить почту", false, () -> open("correctEmail"));
    }

    private void show(String message, boolean error) {
        status.setText(message);
        status.setTextColor(error ? 0xFFB3261E : 0xFF29251F);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public EditText field(String key, String label, boolean password) {
        TextView caption = text(label, 15);
        EditText input = new EditText(this);
        input.setId(View.generateViewId());
        caption.setLabelFor(input.getId());
        input.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : key.toLowerCase(Locale.ROOT).endsWith("email") ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : 0));
        String value = values.get(key);
        input.setText(value == null ? "" : value);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { values.put(key, s.toString()); }
        });
        fields.put(key, input);
        root.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }

    @Override
    public void identityDocuments() { documentConsent(); }

    @Override
    public void registrationDocuments() { documentConsent(); }

    /** The rules and the privacy policy, both required; their texts come from the server. */
    private void documentConsent() {
        text("Документы платформы", 19).setTypeface(null, Typeface.BOLD);
        button("Правила сервиса", false, () -> document("RULES"));
        button("Обработка персональных данных", false, () -> document("PRIVACY"));
        rules = new CheckBox(this);
        rules.setText("Принимаю правила сервиса");
        rules.setChecked(rulesAccepted);
        rules.setOnCheckedChangeListener((box, checked) -> rulesAccepted = checked);
        root.addView(rules);
        privacy = new CheckBox(this);
        privacy.setText("Ознакомился с политикой обработки персональных данных");
        privacy.setChecked(privacyRead);
        privacy.setOnCheckedChangeListener((box, checked) -> privacyRead = checked);
        root.addView(privacy);
    }

    private void document(String kind) {
        long generation = documents.begin();
        worker.execute(() -> {
            JSONObject loaded = null;
            String failure = null;
            try {
                loaded = documents.request("/api/mobile/documents?section=document&kind=" + kind, null, null, generation);
            } catch (MarketplaceClient.Failure error) {
                failure = error.getMessage();
            } catch (Exception error) {
                failure = "Не удалось загрузить документ. Попробуйте ещё раз.";
            }
            JSONObject shown = loaded;
            String error = failure;
            runOnUiThread(() -> {
                if (isDestroyed() || !documents.current(generation)) return;
                if (shown == null) show(error, true);
                else new AlertDialog.Builder(this).setTitle(shown.optString("title"))
                        .setMessage(shown.optString("text")).setPositiveButton("Закрыть", null).show();
            });
        });
    }

    @Override
    public void enrollmentDetails() {
        TextView key = text("Ключ: " + flow.enrollmentSecret, 18);
        key.setTypeface(Typeface.MONOSPACE);
        key.setTextIsSelectable(true);
        text("Тип: по времени, " + flow.enrollmentAlgorithm + ", 6 цифр, период " + flow.enrollmentPeriod + " с.", 16);
    }

    @Override
    public void button(String label, boolean primary, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setMinHeight(dp(48));
        if (primary) {
            view.setBackgroundColor(0xFF9C6122);
            view.setTextColor(0xFFFFFFFF);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        root.addView(view, params);
        view.setOnClickListener(ignored -> action.run());
    }

    @Override
    public void submit(String action) {
        if (busy) return;
        // The boxes are checked here as well as on the server, so the user sees which one is missing.
        if (rules != null && !rules.isChecked()) { rules.setError("Примите правила сервиса"); rules.requestFocus(); return; }
        if (privacy != null && !privacy.isChecked()) { privacy.setError("Подтвердите ознакомление"); privacy.requestFocus(); return; }
        JSONObject body = context(action);
        try {
            // A field on the screen wins over the flow's email, e.g. the address typed at login.
            for (String key : fields.keySet()) body.put(key, values.containsKey(key) ? values.get(key) : "");
            if (rules != null) body.put("rulesAccepted", "yes").put("privacyRead", "yes");
        } catch (Exception impossible) {
            return;
        }
        send(action, body);
    }

    private JSONObject context(String action) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", action).put("verificationUserId", flow.verificationId).put("email", flow.email);
        } catch (Exception impossible) {
            // Only non-finite numbers make put throw.
        }
        return body;
    }

    private void send(String action, JSONObject body) {
        busy = true;
        show("Отправляем…", false);
        long generation = client.begin();
        // The cookies carry a half-finished sign-in (authenticator, platform terms) between requests.
        String cookie = MarketplaceClient.cookie();
        worker.execute(() -> {
            JSONObject reply = null;
            String failure = null;
            try {
                reply = client.request(ENDPOINT, body, cookie, generation);
            } catch (MarketplaceClient.Failure error) {
                failure = error.getMessage();
            } catch (Exception error) {
                failure = "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.";
            }
            JSONObject answer = reply;
            String error = failure;
            runOnUiThread(() -> {
                if (isDestroyed() || !client.current(generation)) return;
                if (answer == null) {
                    busy = false;
                    show(error, true);
                    return;
                }
                // Cookies are stored before the reply is acted on, so RESULT_OK follows a stored session.
                MarketplaceClient.acceptCookies(answer, stored -> {
                    if (!isDestroyed() && client.current(generation)) accept(action, answer, stored);
                });
            });
        });
    }

    private void accept(String action, JSONObject reply, boolean stored) {
        busy = false;
        AuthFlow.Screen before = flow.screen;
        long now = System.currentTimeMillis();
        // These requests always make the server mail a code.
        boolean sendCode = "register".equals(action) || "resend".equals(action) || "correctEmail".equals(action);
        AuthFlow.Effect effect = flow.accept(reply, action, sendCode, reply.optLong("now", now), now);
        if (flow.clearCode) values.remove("code");
        switch (effect) {
            case AUTHENTICATED:
                if (!stored) {
                    show("Не удалось сохранить вход. Попробуйте ещё раз.", true);
                    return;
                }
                setResult(RESULT_OK);
                finish();
                return;
            case ERROR: {
                // A restartLogin error has already moved the flow back to login.
                if (flow.screen != before || flow.clearCode) render();
                show(reply.optString("error", "Не удалось выполнить запрос. Попробуйте позже."), true);
                JSONObject errors = reply.optJSONObject("fields");
                if (errors != null) for (Iterator<String> keys = errors.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    EditText input = fields.get(key);
                    if (input != null) input.setError(errors.optString(key));
                }
                return;
            }
            case SCREEN:
                render();
                show(reply.optString("message"), false);
                return;
            case MESSAGE:
                show(reply.optString("message", "Если адрес зарегистрирован, на него отправлен код."), false);
                return;
            default:
                show("", false);
        }
    }

    @Override
    public void open(String screen) {
        // Switching screens drops a request still in flight.
        client.cancel();
        busy = false;
        flow.open(screen);
        render();
    }

    @Override
    public void resend() {
        long wait = flow.resendAfter - System.currentTimeMillis();
        if (wait > 0) {
            show("Отправить код повторно можно через " + (wait + 999) / 1000 + " с.", false);
            return;
        }
        if (!busy) send("resend", context("resend"));
    }

    @Override
    public void cancelTotp() {
        flow.enrollmentSecret = "";
        values.remove("code");
        open("login");
        // The server drops the half-finished sign-in it holds for this device; the answer changes
        // nothing on screen.
        JSONObject body = context("cancel");
        long generation = client.begin();
        String cookie = MarketplaceClient.cookie();
        worker.execute(() -> {
            try {
                JSONObject reply = client.request(ENDPOINT, body, cookie, generation);
                runOnUiThread(() -> MarketplaceClient.acceptCookies(reply, stored -> { }));
            } catch (Exception ignored) {
                // An unanswered cancel runs out on the server by itself.
            }
        });
    }

    private void back() {
        if (flow.screen == AuthFlow.Screen.LOGIN) {
            client.cancel();
            setResult(RESULT_CANCELED);
            finish();
        } else if (flow.screen == AuthFlow.Screen.STAFF_TOTP || flow.screen == AuthFlow.Screen.ENROLL_TOTP
                || flow.screen == AuthFlow.Screen.PLATFORM_TERMS) {
            // Back to login abandons the half-finished sign-in, as the screen's own cancel button does.
            cancelTotp();
        } else {
            open(flow.backScreen().key);
        }
    }

    @Override
    public void onBackPressed() { back(); }

    @Override
    protected void onDestroy() {
        client.cancel();
        documents.cancel();
        worker.shutdownNow();
        super.onDestroy();
    }
}
