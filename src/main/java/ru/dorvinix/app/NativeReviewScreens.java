/*
 * Renders the review screen for one profile or offer, using the kind, profileId and offerId taken
 * from the link's query. It fetches review data, shows the profile name and a link back to it, and
 * then picks one of three states: not allowed, an unconfirmed earlier save, or the editable form.
 * The savePending value is written before a save is sent and cleared only when the server answers
 * with an error. While it reads "yes", the form is replaced by a confirmation checkbox that must
 * be ticked before the draft is cleared and the screen is rendered again.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeReviewScreens {

    /**
     * Shared host through which every view, request, stored value and navigation on this screen
     * goes.
     */
    private final NativeMarketplace ui;

    NativeReviewScreens(NativeMarketplace ui) {
        this.ui = ui;
    }

    /**
     * Only the exact path matches, so a trailing slash or a sub-path is not handled here.
     */
    static boolean supports(String path) {
        return "/account/review".equals(path);
    }

    void render(Uri uri) {
        ui.text(ui.toolbar, "Мой отзыв", 25, true);
        String kind = ui.query(uri, "kind");
        String profileId = ui.query(uri, "profileId");
        String offerId = ui.query(uri, "offerId");
        // Each value is passed through enc before it is placed in the query string, whether or not
        // it was present in the link.
        ui.request("/api/mobile/reviews?kind=" + ui.enc(kind) + "&profileId=" + ui.enc(profileId) +
                "&offerId=" + ui.enc(offerId), null, data -> {
            ui.text(ui.body, ui.s(data, "name"), 23, true);
            String href = ui.s(data, "href");
            ui.button(ui.body, "Посмотреть профиль и отзывы", () -> ui.navigate(href));
            // optBoolean gives false when the key is missing, so a reply without "allowed" also
            // hides the form.
            if (!data.optBoolean("allowed")) {
                ui.text(ui.body, "Отзыв доступен после заявки или общения в чате с этим профилем. Отзывы о собственном профиле недоступны.",
                        18, false);
                return;
            }
            // A save was started but never answered with an error, so its outcome is unknown; the
            // form stays hidden to avoid posting a duplicate review.
            if ("yes".equals(ui.remembered("savePending", ""))) {
                ui.text(ui.body, "Результат отправки не подтверждён. Проверьте опубликованный отзыв перед повтором.",
                        18, true);
                CheckBox checked = new CheckBox(ui.activity);
                checked.setText("Я проверил отзыв и хочу перечитать его");
                ui.body.addView(checked);
                ui.button(ui.body, "Перечитать мой отзыв", () -> {
                    if (!checked.isChecked()) {
                        checked.setError("Сначала проверьте результат");
                        return;
                    }
                    // Runs only when the box is ticked, so the draft is not cleared by a stray
                    // tap.
                    ui.clearDraft();
                    ui.render();
                });
                return;
            }
            JSONObject mine = data.optJSONObject("mine");
            // The placeholder maps to an empty value, which the save handler rejects with a field
            // error.
            ui.choice(ui.body, "Оценка", "rating",
                    new String[]{"Выберите оценку", "1 ★", "2 ★", "3 ★", "4 ★", "5 ★"},
                    new String[]{"", "1", "2", "3", "4", "5"},
                    mine == null ? "" : ui.s(mine, "rating"));
            ui.field(ui.body, "Текст отзыва", "body", 1500,
                    mine == null ? "" : ui.s(mine, "body"), false);
            // The photo list goes to NativeFormFields as JSON text, "[]" when there is no saved
            // review or it has no photoUrls array.
            JSONArray fields = new JSONArray().put(ui.json("key", "photoUrls", "label", "Фотографии к отзыву (до 5)",
                    "type", "photos", "value", mine == null || mine.optJSONArray("photoUrls") == null
                            ? "[]" : mine.getJSONArray("photoUrls").toString()));
            new NativeFormFields(ui).render(fields);
            // A one-element array lets the click handler change the flag; it blocks repeated taps
            // while a request is in flight.
            boolean[] saving = {false};
            ui.button(ui.body, "Сохранить отзыв", () -> {
                if (saving[0]) return;
                JSONObject submitted = ui.formPayload("action", "save", "kind", kind, "profileId", profileId,
                        "offerId", offerId);
                if (ui.s(submitted, "rating").isEmpty()) {
                    ui.fieldErrors(ui.json("rating", "Поставьте оценку от 1 до 5"));
                    return;
                }
                // The marker is stored before sending; if storing fails, nothing is sent and the
                // button stays enabled.
                if (!ui.rememberNow("savePending", "yes")) return;
                saving[0] = true;
                ui.request("/api/mobile/reviews", submitted, result -> {
                    if (!result.optBoolean("ok")) {
                        // An error reply clears the marker and re-enables the button so the user
                        // can correct the form and retry.
                        ui.rememberNow("savePending", "");
                        ui.text(ui.body, ui.s(result, "error"), 18, true);
                        saving[0] = false;
                        return;
                    }
                    ui.clearDraft();
                    Toast.makeText(ui.activity, ui.s(result, "message"), Toast.LENGTH_LONG).show();
                    ui.navigate(href);
                }, () -> ui.text(ui.body, "Проверьте профиль и отзыв перед повтором отправки.", 18, true));
            });
        }, ui::render);
    }
}
