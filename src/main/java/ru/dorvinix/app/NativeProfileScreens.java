/*
 * Renders the account profile-info screen for kennel or provider profiles inside the
 * NativeMarketplace host. Without a profileId it lists the user's profiles page by page; with one
 * it fetches a single profile and shows its details, publication state and links to related
 * account screens. Data comes from /api/mobile/profiles through ui.request, whose success callback
 * builds the views and whose other callback is ui::render. Submit and unpublish go through a
 * confirmation dialog and a POST to the same endpoint. The confirmation and pending fields are
 * shared by those callbacks, and current() guards them against a changed screen or session.
 */
package ru.dorvinix.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProfileScreens {
    private final NativeMarketplace ui;
    /**
     * Captured once at construction so current() can tell whether the session cookie changed after
     * this screen was built.
     */
    private final String cookie = MarketplaceClient.cookie();
    private AlertDialog confirmation;
    private boolean pending;

    NativeProfileScreens(NativeMarketplace owner) {
        ui = owner;
    }

    static boolean supports(String path) {
        return "/account/profile-info".equals(path);
    }

    /**
     * Every JSON field read in this class goes through ui.s, so missing-key handling is whatever
     * that helper does.
     */
    private String readString(JSONObject item, String key) {
        return ui.s(item, key);
    }

    /**
     * Kind is appended unencoded; every caller passes either a literal or a kind that render has
     * already limited to kennel or provider.
     */
    private String base(String kind) {
        return "/account/profile-info?kind=" + kind;
    }

    /**
     * Maps server status codes to labels, for example PENDING becomes the awaiting-review text;
     * any other code, including an empty one, gets the undetermined label.
     */
    private String status(String status) {
        switch (status) {
            case "DRAFT":
                return "Черновик";
            case "PENDING":
                return "Ожидает проверки";
            case "PUBLISHED":
                return "Опубликован";
            case "REJECTED":
                return "Требуются исправления";
            case "BLOCKED":
                return "Заблокирован";
            default:
                return "Статус не определён";
        }
    }

    /**
     * Returns false only for paths this class does not handle, so the caller can try other
     * screens; an invalid kind still returns true because the error message was drawn here.
     */
    boolean render(Uri uri) {
        if (!supports(uri.getPath())) return false;
        ui.text(ui.toolbar, "Информация", 25, true);
        String kind = ui.query(uri, "kind");
        // A missing kind defaults to kennel, and any value other than the two known kinds stops
        // before a request is made.
        if (kind.isEmpty()) kind = "kennel";
        if (!kind.equals("kennel") && !kind.equals("provider")) {
            ui.text(ui.body, "Некорректный тип профиля", 18, false);
            return true;
        }
        String profileId = ui.query(uri, "profileId");
        if (profileId.isEmpty()) {
            // Copied into an effectively final local because kind was reassigned above and the
            // lambdas below must capture it.
            String selectedKind = kind;
            ui.button(ui.body, "Питомники", () -> ui.navigate(base("kennel")));
            ui.button(ui.body, "Поставщики услуг", () -> ui.navigate(base("provider")));
            ui.button(ui.body, "Создать профиль", () -> ui.navigate("/account/profile-editor?kind=" + selectedKind));
            String page = ui.query(uri, "page");
            // Page defaults to 1 and is taken straight from the URI, which is why it is encoded
            // before going into the query string.
            if (page.isEmpty()) page = "1";
            ui.request("/api/mobile/profiles?kind=" + kind + "&page=" + ui.enc(page), null, data -> {
                ui.text(ui.body, selectedKind.equals("kennel") ? "Выберите свой питомник" : "Выберите своего поставщика", 21, true);
                JSONArray items = data.getJSONArray("items");
                if (items.length() == 0) ui.text(ui.body, "На этой странице профилей нет", 18, false);
                // Each item gets its own card, and its button lambda captures that item so the id
                // is read when the button is pressed.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    LinearLayout card = ui.card();
                    ui.text(card, readString(item, "name"), 22, true);
                    ui.text(card, readString(item, "city"), 17, false);
                    ui.text(card, status(readString(item, "status")), 17, true);
                    ui.button(card, "Информация о профиле", () -> ui.navigate(base(selectedKind) + "&profileId=" + ui.enc(readString(item, "id"))));
                }
                ui.pages(data, uri);
            }, ui::render);
        } else {
            String selectedKind = kind;
            ui.button(ui.body, "Другой профиль", () -> ui.navigate(base(selectedKind)));
            // The requested profileId is passed on to information so the response can be checked
            // against it.
            ui.request("/api/mobile/profiles?kind=" + kind + "&profileId=" + ui.enc(profileId), null, data -> information(data, selectedKind, profileId), ui::render);
        }
        return true;
    }

    private void information(JSONObject data, String kind, String profileId) throws JSONException {
        JSONObject profile = data.getJSONObject("profile"), publication = data.getJSONObject("publication");
        // A response for a different profile is rejected by throwing, so no buttons are built
        // around a mismatched id.
        if (!profileId.equals(readString(profile, "id"))) throw new JSONException("Profile mismatch");
        LinearLayout card = ui.card();
        ui.text(card, readString(profile, "name"), 23, true);
        ui.text(card, status(readString(profile, "status")), 19, true);
        ui.text(card, profile.optBoolean("isVerified") ? "Профиль проверен" : "Без отметки «Проверено»", 16, false);
        // Region is appended only when present, so Kazan with an empty region shows just Kazan,
        // otherwise city · region.
        ui.text(card, readString(profile, "city") + (readString(profile, "region").isEmpty() ? "" : " · " + readString(profile, "region")), 17, false);
        ui.text(card, readString(profile, "description"), 17, false);
        ui.text(card, "Телефон: " + (readString(profile, "phone").isEmpty() ? "не указан" : readString(profile, "phone")), 17, false);
        ui.text(card, "Почта: " + (readString(profile, "email").isEmpty() ? "не указана" : readString(profile, "email")), 17, false);
        JSONArray missing = publication.optJSONArray("missing");
        if (missing != null && missing.length() > 0) {
            ui.text(card, "Для отправки на проверку добавьте:", 18, true);
            for (int i = 0; i < missing.length(); i++) ui.text(card, "• " + missing.optString(i), 17, false);
        }
        if (!readString(publication, "reason").isEmpty()) ui.text(card, readString(publication, "reason"), 17, false);
        // Read once here and sent with any submit or unpublish request built for this card.
        String revision = readString(profile, "revision");
        ui.button(card, "Редактировать профиль", () -> ui.navigate("/account/profile-editor?kind=" + kind + "&profileId=" + ui.enc(profileId)));
        ui.button(card, "Перейти к удалению профиля", () -> ui.navigate("/account/profile-editor?kind=" + kind + "&profileId=" + ui.enc(profileId) + "&delete=yes"));
        // Action buttons appear only when the publication flags are true; optBoolean yields false
        // when a flag is absent.
        if (publication.optBoolean("canSubmit")) action(card, "Отправить на проверку", "Отправить профиль «" + readString(profile, "name") + "» на проверку?", kind, profileId, revision, "submit");
        if (publication.optBoolean("canUnpublish")) action(card, "Снять с публикации", "Снять профиль «" + readString(profile, "name") + "» с публикации? Данные и история сохранятся.", kind, profileId, revision, "unpublish");
        // The public link depends on kind: kennels go to /kennels/ plus the encoded slug,
        // providers to /services/ plus the slug.
        if (readString(profile, "status").equals("PUBLISHED")) ui.button(card, "Посмотреть публичную карточку", () -> ui.navigate((kind.equals("kennel") ? "/kennels/" : "/services/") + ui.enc(readString(profile, "slug"))));
        if (kind.equals("kennel")) {
            ui.button(ui.body, "Собаки этого питомника", () -> ui.navigate("/account/dogs?kennelId=" + ui.enc(profileId)));
            ui.button(ui.body, "Помёты этого питомника", () -> ui.navigate("/account/litters?kennelId=" + ui.enc(profileId)));
            ui.button(ui.body, "Заявки покупателей", () -> ui.navigate("/account/sales?kennelId=" + ui.enc(profileId)));
            ui.button(ui.body, "Заявки на вязку", () -> ui.navigate("/account/mating?kennelId=" + ui.enc(profileId)));
        } else {
            ui.button(ui.body, "Услуги этого поставщика", () -> ui.navigate("/account/services?providerId=" + ui.enc(profileId)));
            ui.button(ui.body, "Записи клиентов", () -> ui.navigate("/account/service-bookings?providerId=" + ui.enc(profileId)));
        }
        ui.button(ui.body, "Обновить информацию", ui::render);
        ui.button(ui.body, "Тариф этого профиля", () -> ui.navigate("/account/plan?kind=" + kind + "&profileId=" + ui.enc(profileId)));
        ui.button(ui.body, "Продвижение объявлений профиля", () -> ui.navigate("/account/promotions?kind=" + kind + "&profileId=" + ui.enc(profileId)));
        ui.button(ui.body, "Отзывы профиля", () -> ui.navigate("/account/profile-reviews?kind=" + kind + "&profileId=" + ui.enc(profileId)));
        if (kind.equals("kennel")) ui.button(ui.body, "Статистика профиля", () -> ui.navigate("/account/profile-stats?kind=kennel&profileId=" + ui.enc(profileId)));
        // A fresh NativeCabinetScreens adds its summary for this profile below the buttons.
        new NativeCabinetScreens(ui).summary(kind, profileId);
    }

    // True while this screen is still shown and the session cookie has not changed.
    private boolean current() {
        return ui.currentProfileScreens(this) && Objects.equals(cookie, MarketplaceClient.cookie());
    }

    private void action(LinearLayout card, String label, String question, String kind, String profileId, String revision, String operation) {
        // One-slot array so the lambdas can reach the button that ui.button returns only after
        // they are created; it is filled before any click can run them.
        Button[] buttonHolder = new Button[1];
        Button button = ui.button(card, label, () -> {
            // Clicks are ignored on a stale screen or while a request is running; dismiss closes
            // any earlier dialog, so only one confirmation is tracked at a time.
            if (!current() || pending) return;
            dismiss();
            confirmation = new AlertDialog.Builder(ui.activity).setMessage(question).setNegativeButton("Отмена", null).setPositiveButton("Подтвердить", (dialog, which) -> {
                // Checked again because the screen or session may change while the dialog is open.
                if (!current() || pending) return;
                // Pending and the disabled button block repeat submissions until the last callback
                // passed to ui.request clears both.
                pending = true;
                buttonHolder[0].setEnabled(false);
                JSONObject body = ui.json("action", operation, "kind", kind, "profileId", profileId, "revision", revision);
                ui.request("/api/mobile/profiles", body, data -> {
                    // On success the server's message is shown as a toast and the screen
                    // re-renders to pick up the new status.
                    Toast.makeText(ui.activity, readString(data, "message"), Toast.LENGTH_LONG).show();
                    ui.render();
                }, ui::render, () -> {
                    pending = false;
                    buttonHolder[0].setEnabled(true);
                });
            }).create();
            confirmation.show();
        });
        buttonHolder[0] = button;
    }

    /**
     * Clearing the field after dismissing makes repeated calls harmless.
     */
    void dismiss() {
        if (confirmation != null) {
            confirmation.dismiss();
            confirmation = null;
        }
    }
}
