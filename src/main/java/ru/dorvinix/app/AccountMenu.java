/*
 * Builds a scrollable account screen for an Android activity as a vertical column of styled
 * buttons. Which buttons appear depends on whether a stored PIN record exists and its account is
 * unlocked. Signed-out users get login and register entries. Signed-in users get extra account
 * routes and a logout entry, while public sections show in both states. Every button hands its
 * work to the caller-supplied Actions callbacks, so the menu itself holds no navigation logic.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class AccountMenu {
    /**
     * Host callbacks: navigate takes a site path such as "/map", care takes a local section name
     * ("pets" or "calendar"), and login takes "login" or "register".
     */
    interface Actions {
        boolean allowed();
        void navigate(String path);
        void care(String section);
        void login(String mode);
        void logout();
        void updates();
    }

    private final Activity activity;
    private final Actions actions;

    AccountMenu(Activity activity, Actions actions) { this.activity = activity; this.actions = actions; }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest integer; for example,
     * 20 dp at density 2.75 gives 55 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Login state is read once per call, so the shown buttons only change when create() is called
     * again to build a fresh view tree.
     */
    ScrollView create() {
        ScrollView scroll = new ScrollView(activity);
        // Fill-viewport stretches the content so the background covers the screen even when there
        // are few buttons.
        scroll.setFillViewport(true); scroll.setBackgroundColor(0xFFFAF8F5);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(14), dp(20), dp(20)); scroll.addView(root);
        ImageView brand = new ImageView(activity); brand.setImageResource(R.drawable.lock_brand); brand.setContentDescription("Купи пёсика"); brand.setAdjustViewBounds(true);
        root.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72)));
        TextView title = new TextView(activity); title.setText("Мой аккаунт"); title.setTextSize(26); title.setTextColor(0xFF29251F); root.addView(title);
        // Signed in only when a stored PIN record exists and its account is currently unlocked
        boolean logged; try { JSONObject pin = new PinStore(activity).read(); logged = pin != null && AppLock.isUnlocked(pin.getString("account")); } catch (Exception error) { logged = false; }
        if (!logged) {
            accountButton(root, "Войти", () -> actions.login("login"));
            accountButton(root, "Создать аккаунт", () -> actions.login("register"));
        }
        accountButton(root, "Мои личные собаки · блокнот", () -> actions.care("pets"));
        accountButton(root, "Календарь ухода · напоминания", () -> actions.care("calendar"));
        accountButton(root, "Найти на карте", () -> actions.navigate("/map"));
        accountButton(root, "Найти собаку", () -> actions.navigate("/dogs"));
        accountButton(root, "Услуги для питомца", () -> actions.navigate("/services"));
        accountButton(root, "Календарь будущих помётов", () -> actions.navigate("/litters"));
        if (logged) accountButton(root, "Запросы на услуги", () -> actions.navigate("/service-requests"));
        if (logged) accountButton(root, "Мои помёты", () -> actions.navigate("/account/litters"));
        if (logged) accountButton(root, "Информация и публикация профилей", () -> actions.navigate("/account/profile-info"));
        // routes and names are parallel arrays matched by index, with 17 entries each. A route
        // without a matching name throws an index error in the loop below, and an extra name is
        // silently ignored.
        String[] routes = {"/account/dogs", "/account/dogs?purpose=FOR_BREEDING", "/account/wallet", "/account/kennels", "/account/providers", "/account/services", "/profile", "/account/legal", "/dashboard/purchases", "/dashboard/favorites", "/account/mating", "/account/sales", "/notifications", "/dashboard/wishes", "/account/demand", "/account/bookings", "/account/service-bookings"};
        String[] names = {"Собаки на продажу · мои объявления", "Собаки для вязки · мои объявления", "Мой баланс", "Мои питомники", "Мои поставщики", "Мои услуги", "Настройки аккаунта", "Согласия и документы", "Мои покупки", "Избранное", "Заявки на вязку", "Заявки покупателей", "Уведомления", "Мои пожелания", "Спрос на щенков", "Мои записи на услуги", "Записи моих клиентов"};
        // Each route is copied into a final local so that every lambda captures its own path; the
        // loop index itself cannot be captured.
        if (logged) for (int i = 0; i < routes.length; i++) { final String path = routes[i]; accountButton(root, names[i], () -> actions.navigate(path)); }
        // The negative button has no listener and only dismisses the dialog; the positive one
        // navigates to the privacy page.
        accountButton(root, "Конфиденциальность", () -> new AlertDialog.Builder(activity).setTitle("Конфиденциальность").setMessage("Для входа и сохранения сеанса используются только необходимые файлы cookie. Необязательные аналитика и рекламные трекеры в приложении отключены. Личный блокнот и календарь хранятся на этом телефоне в зашифрованном виде.").setNegativeButton("Закрыть", null).setPositiveButton("Политика обработки данных", (dialog, which) -> actions.navigate("/privacy")).show());
        accountButton(root, "Документы и контакты", () -> actions.navigate("/contacts"));
        accountButton(root, "Проверить обновления", actions::updates);
        if (logged) accountButton(root, "Выйти", actions::logout);
        return scroll;
    }

    /**
     * Appends one full-width button with a rounded background and a 10 dp top margin, so the call
     * order in create() sets the on-screen order.
     */
    private void accountButton(LinearLayout root, String text, Runnable action) {
        Button button = new Button(activity); button.setText(text); button.setAllCaps(false); button.setTextSize(16); button.setMinHeight(dp(50));
        button.setTextColor(0xFF9C6122); button.setElevation(0); GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFF2E7DB); background.setCornerRadius(dp(14)); button.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(10); root.addView(button, params);
        // allowed() is checked at click time, not while building, so a button is always shown but
        // may do nothing when tapped.
        button.setOnClickListener(view -> { if (actions.allowed()) action.run(); });
    }
}
