/*
 * Renders the native screen for creating, editing or deleting a kennel or provider profile, driven
 * by the query parameters of the given uri. All layout, stored draft values, network requests and
 * navigation go through the shared NativeMarketplace. A remembered savePending flag is set before
 * each write request and cleared when the reply reports failure. While that flag is set, the form
 * is replaced by a notice until the user confirms and discards the draft. The revision remembered
 * with the draft is sent with a delete request and compared with the server's revision on each
 * load.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeProfileEditor {
    private final NativeMarketplace ui;
    NativeProfileEditor(NativeMarketplace ui) { this.ui = ui; }

    static boolean supports(String path) { return "/account/profile-editor".equals(path); }

    void render(Uri uri) {
        String kind = ui.query(uri, "kind");
        String id = ui.query(uri, "profileId");
        // Kinds other than these two stop here with a prompt, before any request is made.
        if (!kind.equals("kennel") && !kind.equals("provider")) {
            ui.text(ui.body, "Выберите тип профиля", 18, true);
            return;
        }
        String infoPage = "/account/profile-info?kind=" + kind;
        // The back link carries profileId only when editing: kind=kennel and id 42 give
        // /account/profile-info?kind=kennel&profileId=42.
        String back = infoPage + (id.isEmpty() ? "" : "&profileId=" + ui.enc(id));
        ui.text(ui.toolbar, id.isEmpty() ? "Новый профиль" : "Редактирование профиля", 25, true);
        ui.button(ui.body, "Информация и мои профили", () -> ui.navigate(back));
        boolean pending = "yes".equals(ui.remembered("savePending", ""));
        // A write whose outcome was never confirmed blocks the form, and nothing is resent
        // automatically.
        if (pending) {
            ui.text(ui.body, "Сохранение не подтверждено. Проверьте профиль или список перед повтором. Автоматической повторной отправки нет.", 18, true);
            CheckBox ack = new CheckBox(ui.activity); ack.setText("Я проверил результат и хочу перечитать данные"); ui.body.addView(ack);
            ui.button(ui.body, "Отбросить черновик и перечитать", () -> {
                // Discarding is allowed only after the checkbox is ticked, so the user must first
                // check what the server actually stored.
                if (!ack.isChecked()) { ack.setError("Сначала проверьте результат сохранения"); return; }
                ui.clearDraft(); ui.render();
            });
            return;
        }
        ui.request("/api/mobile/profile-editor?kind=" + kind + "&profileId=" + ui.enc(id), null, resp -> {
            // A reply for a different kind or profile is rejected instead of being shown as this
            // profile.
            if (!kind.equals(resp.getString("kind")) || !id.equals(resp.getString("profileId"))) throw new JSONException("Profile context changed");
            // The remote revision is only the default, so once a draft exists its original
            // revision is kept. If the draft began at r1 and the server now reports r2, revision
            // stays r1.
            String remote = resp.getString("revision"), revision = ui.remembered("revision", remote);
            ui.remember("revision", () -> revision);
            if ("yes".equals(ui.query(uri, "delete"))) {
                ui.text(ui.body, "Удаление профиля необратимо. При наличии обращений, записей или связанных животных удаление запрещено. Можно снять профиль с публикации из раздела «Информация».", 18, true);
                EditText confirm = ui.field(ui.body, "Введите УДАЛИТЬ", "confirm", 20, "", false);
                // A one-element array lets the click handler disable the same button that this
                // statement creates.
                Button[] destructiveButton = new Button[1];
                destructiveButton[0] = ui.button(ui.body, "Удалить профиль", () -> {
                    if (!confirm.getText().toString().trim().equals("УДАЛИТЬ")) { confirm.setError("Введите УДАЛИТЬ"); confirm.requestFocus(); return; }
                    // If the pending flag cannot be stored, the delete is not sent.
                    if (!ui.rememberNow("savePending", "yes")) return;
                    destructiveButton[0].setEnabled(false);
                    ui.request("/api/mobile/profile-editor", ui.json("action", "delete", "kind", kind, "profileId", id, "revision", revision, "confirm", confirm.getText().toString()), del -> {
                        boolean ok = del.optBoolean("ok");
                        // On failure the flag is cleared and the button re-enabled, so the user
                        // can retry.
                        if (!ok) { ui.rememberNow("savePending", ""); destructiveButton[0].setEnabled(true); ui.text(ui.body, ui.s(del, "error"), 17, true); return; }
                        ui.clearDraft(); Toast.makeText(ui.activity, ui.s(del, "message"), Toast.LENGTH_LONG).show(); ui.navigate(infoPage);
                    }, ui::render);
                });
                return;
            }
            // This warning shows when the draft's revision differs from the server's current one.
            if (!remote.equals(revision)) ui.text(ui.body, "Профиль изменился на сервере. Ваш черновик сохранён, но перед записью нужно сверить данные и перечитать форму.", 18, true).setTextColor(0xFF9C3528);
            new NativeFormFields(ui).render(resp.getJSONArray("fields"));
            ui.button(ui.body, "Выбрать место на карте", ui::chooseProfilePoint);
            Button[] saveButton = new Button[1];
            saveButton[0] = ui.button(ui.body, "Сохранить профиль", () -> {
                // The flag is stored before sending, so a crash mid-request leaves the pending
                // notice on the next render.
                if (!ui.rememberNow("savePending", "yes")) { ui.text(ui.body, "Не удалось сохранить черновик. Запрос не отправлен.", 17, true); return; }
                JSONObject payload = ui.formPayload("action", "save", "kind", kind, "profileId", id);
                saveButton[0].setEnabled(false);
                ui.request("/api/mobile/profile-editor", payload, saved -> {
                    boolean ok = saved.optBoolean("ok");
                    if (!ok) { ui.rememberNow("savePending", ""); saveButton[0].setEnabled(true); ui.fieldErrors(saved.optJSONObject("fields")); ui.text(ui.body, ui.s(saved, "error"), 17, true); return; }
                    ui.clearDraft(); Toast.makeText(ui.activity, ui.s(saved, "message"), Toast.LENGTH_LONG).show();
                    // The profileId comes from the reply, so a newly created profile opens with
                    // its new id.
                    ui.navigate(infoPage + "&profileId=" + ui.enc(saved.getString("profileId")));
                }, ui::render);
            });
            ui.button(ui.body, "Отбросить черновик и перечитать форму", () -> { ui.clearDraft(); ui.render(); });
        }, ui::render);
    }
}
