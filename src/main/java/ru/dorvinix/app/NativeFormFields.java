/*
 * Builds form controls from a JSON array of field descriptors, putting each field in its own card
 * from the NativeMarketplace and choosing the control by its "type". Composite fields register a
 * supplier with ui.remember, so their current state can be turned into a string later, and they
 * restore their start state through ui.remembered. Creating an instance makes it
 * ui.editorControls. Every later callback first checks current(), so buttons and dialogs left over
 * from a replaced instance or an earlier session do nothing. Only one dialog is kept in the field,
 * and opening another one dismisses it first.
 */
package ru.dorvinix.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeFormFields {
    private final NativeMarketplace ui;
    /**
     * Session cookie captured at construction; current() compares it with the live one.
     */
    private final String cookie;
    private AlertDialog dialog;

    /**
     * Registering itself here is what lets ui.currentEditorControls(this) later report whether
     * this instance is still the live one.
     */
    NativeFormFields(NativeMarketplace ui) {
        this.ui = ui;
        cookie = MarketplaceClient.cookie();
        ui.editorControls = this;
    }
    /**
     * False once another instance has taken over or the cookie has changed, for example after
     * signing in again. Callbacks then return without touching the form.
     */
    private boolean current() { return ui.currentEditorControls(this) && Objects.equals(cookie, MarketplaceClient.cookie()); }

    void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } }

    /**
     * Blank or malformed text gives an empty array instead of an exception, so a field with no
     * saved value starts with nothing selected or configured.
     */
    private JSONArray array(String value) { try { return new JSONArray(value); } catch (JSONException e) { return new JSONArray(); } }

    /**
     * Throws JSONException when a descriptor lacks key, label or type, or when a "multi" or
     * "select" field lacks options. Fields are drawn in array order.
     */
    void render(JSONArray fields) throws JSONException {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            String label = field.getString("label");
            String type = field.getString("type");
            String value = field.optString("value", "");
            LinearLayout box = ui.card();
            if (type.equals("multi")) multi(box, key, label, value, field.getJSONArray("options"));
            else if (type.equals("week")) week(box, key, label, value);
            else if (type.equals("boolean")) ui.check(box, label, key).setChecked("yes".equals(ui.remembered(key, value)));
            else if (type.equals("photo") || type.equals("cover") || type.equals("photos")
                || type.equals("pdf") || type.equals("document")) assets(box, key, label, type, value);
            else if (type.equals("select")) {
                // Slot 0 is a placeholder with an empty id, so both arrays are one longer than
                // options: three options give arrays of four.
                JSONArray options = field.getJSONArray("options");
                String[] ids = new String[options.length() + 1]; String[] names = new String[ids.length];
                ids[0] = ""; names[0] = "Выберите значение";
                for (int j = 0; j < options.length(); j++) { ids[j + 1] = options.getJSONObject(j).getString("id"); names[j + 1] = options.getJSONObject(j).getString("name"); }
                ui.choice(box, label, key, names, ids, value);
            } else {
                // Any type not matched above becomes a text field with a default limit of 300.
                // Only "number" gets the numeric flag here.
                EditText text = ui.field(box, label, key, field.optInt("limit", 300), value, type.equals("number"));
                if (type.equals("date")) ui.button(box, "Выбрать: " + label, () -> pickDate(text));
                if (type.equals("decimal")) {
                    // Key input is limited to digits, dot and minus. setRawInputType only changes
                    // which keyboard is shown and keeps this key listener in place.
                    text.setKeyListener(DigitsKeyListener.getInstance("0123456789.-"));
                    text.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }
        }
    }
    /**
     * Text that does not parse as an ISO date, an empty field included, opens the picker on today.
     */
    void pickDate(EditText text) {
        if (!current()) return;
        dismiss();
        LocalDate initial;
        try { initial = LocalDate.parse(text.getText().toString()); } catch (Exception e) { initial = LocalDate.now(); }
        dialog = new DatePickerDialog(ui.activity, (picker, year, month, day) -> {
            if (!current()) return;
            // DatePicker months start at zero, hence +1 when writing and -1 when setting the start
            // date: picker month 2 is written as month 3.
            text.setText(LocalDate.of(year, month + 1, day).toString()); }, initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
        dialog.show();
    }

    /**
     * selected holds the applied option ids in insertion order with no duplicates. The remember
     * supplier turns it into a JSON array, and the button label shows its size.
     */
    private void multi(LinearLayout box, String key, String label, String value, JSONArray options) {
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        JSONArray remembered = array(ui.remembered(key, value));
        for (int i = 0; i < remembered.length(); i++) selected.add(remembered.optString(i));
        ui.remember(key, () -> new JSONArray(selected).toString());
        // A one-element array lets the dialog callback update this button's label after the button
        // is created.
        final Button[] button = new Button[1];
        button[0] = ui.button(box, label + ": " + selected.size(), () -> {
            if (!current()) return;
            dismiss();
            // Edits go to a copy, so Cancel discards them and only Apply copies draft into
            // selected.
            LinkedHashSet<String> draft = new LinkedHashSet<>(selected);
            LinearLayout layout = new LinearLayout(ui.activity); layout.setOrientation(LinearLayout.VERTICAL);
            EditText search = new EditText(ui.activity); search.setHint("Поиск"); search.setContentDescription("Поиск: " + label);
            layout.addView(search);
            ListView list = new ListView(ui.activity);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            ArrayList<String> ids = new ArrayList<>();
            // Rebuilds the visible list from options whose name contains the search text, ignoring
            // case in the Russian locale; an empty search matches all. ids is rebuilt in the same
            // order, so list positions map to option ids. Checks are restored from draft, so
            // filtering does not lose choices.
            Runnable refresh = () -> {
                ArrayList<String> names = new ArrayList<>(); ids.clear();
                String needle = search.getText().toString().trim().toLowerCase(new Locale("ru", "RU"));
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.optJSONObject(i);
                    if (option != null && option.optString("name").toLowerCase(new Locale("ru", "RU"))
                        .contains(needle)) { ids.add(option.optString("id")); names.add(option.optString("name")); }
                }
                list.setAdapter(new ArrayAdapter<>(ui.activity, android.R.layout.simple_list_item_multiple_choice, names));
                for (int i = 0; i < ids.size(); i++) list.setItemChecked(i, draft.contains(ids.get(i)));
            };
            // Position is relative to the filtered list, so the id comes from ids and not from
            // options.
            list.setOnItemClickListener((pickerView, clicked, position, id) -> {
                String optionId = ids.get(position); if (list.isItemChecked(position)) draft.add(optionId); else draft.remove(optionId); });
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
                public void onTextChanged(CharSequence text, int start, int before, int count) { refresh.run(); }
                public void afterTextChanged(Editable text) { }
            });
            // Fills the list once before the dialog opens, since the watcher only fires on edits.
            refresh.run();
            dialog = new AlertDialog.Builder(ui.activity).setTitle(label).setView(layout)
                .setNegativeButton("Отмена", null).setPositiveButton("Применить", (inputDialog, which) -> {
                    if (!current()) return;
                    selected.clear(); selected.addAll(draft); button[0].setText(label + ": " + selected.size()); }).create();
            dialog.show();
            // Sizing only takes effect after show(). The height is 80% of the screen with a floor
            // of 240 px, so a 2000 px screen gives 1600.
            if (dialog.getWindow() != null) dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                Math.max(240, Math.round(ui.activity.getResources().getDisplayMetrics().heightPixels * 0.80f)));
        });
        ui.validationInput(key, button[0]);
    }

    /**
     * Seven day rows, Monday to Sunday, are restored by position. The hours section starts enabled
     * only when exactly seven entries were saved.
     */
    private void week(LinearLayout box, String key, String label, String value) {
        ui.text(box, label, 21, true);
        JSONArray remembered = array(ui.remembered(key, value));
        String[] days = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница",
            "Суббота", "Воскресенье"};
        CheckBox configure = new CheckBox(ui.activity); configure.setText("Указать часы работы");
        configure.setChecked(remembered.length() == 7); box.addView(configure);
        ui.validationInput(key, configure);
        CheckBox[] closed = new CheckBox[7]; EditText[] opens = new EditText[7];
        EditText[] closes = new EditText[7]; LinearLayout rows = new LinearLayout(ui.activity);
        rows.setOrientation(LinearLayout.VERTICAL); box.addView(rows);
        for (int i = 0; i < 7; i++) {
            JSONObject saved = remembered.optJSONObject(i);
            ui.text(rows, days[i], 18, true);
            closed[i] = new CheckBox(ui.activity); closed[i].setText("Выходной: " + days[i]);
            closed[i].setChecked(saved != null && saved.optBoolean("closed"));
            rows.addView(closed[i]);
            // A day with no saved entry, or an entry missing a time, falls back to 09:00–18:00.
            opens[i] = time(rows, "Открытие: " + days[i], saved == null ? "09:00" : saved.optString("opens", "09:00"));
            closes[i] = time(rows, "Закрытие: " + days[i], saved == null ? "18:00" : saved.optString("closes", "18:00"));
        }
        rows.setVisibility(configure.isChecked() ? LinearLayout.VISIBLE : LinearLayout.GONE);
        configure.setOnCheckedChangeListener((toggle, checked) ->
            rows.setVisibility(checked ? LinearLayout.VISIBLE : LinearLayout.GONE));
        // Returns an empty string while hours are switched off. Otherwise it returns seven objects
        // with opens, closes and closed, in weekday order, and rethrows any JSONException as
        // IllegalStateException.
        ui.remember(key, () -> {
            if (!configure.isChecked()) return ""; JSONArray result = new JSONArray();
            for (int i = 0; i < 7; i++) result.put(ui.json("opens", opens[i].getText().toString(),
                "closes", closes[i].getText().toString()));
            for (int i = 0; i < 7; i++) try { result.getJSONObject(i).put("closed", closed[i].isChecked()); }
                catch (JSONException e) { throw new IllegalStateException(e); }
            return result.toString(); });
    }
    /**
     * Free text on a time keyboard, capped at five characters such as "09:00". The format is not
     * checked.
     */
    private EditText time(LinearLayout box, String label, String value) {
        ui.text(box, label, 16, false); EditText input = new EditText(ui.activity);
        input.setContentDescription(label); input.setText(value);
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        box.addView(input); return input;
    }

    /**
     * "photos" saves a JSON array of paths. Every other asset type saves a single path, or an
     * empty string when there is none.
     */
    private void assets(LinearLayout box, String key, String label, String type, String value) {
        ui.text(box, label, 21, true);
        boolean gallery = type.equals("photos");
        ArrayList<String> paths = new ArrayList<>(); String remembered = ui.remembered(key, value);
        if (gallery) {
            JSONArray restored = array(remembered);
            for (int i = 0; i < restored.length(); i++) paths.add(restored.optString(i));
        } else if (!remembered.isEmpty()) paths.add(remembered);
        ui.remember(key, () -> gallery ? new JSONArray(paths).toString() :
            (paths.isEmpty() ? "" : paths.get(0)));
        for (int itemIndex = 0; itemIndex < paths.size(); itemIndex++) {
            String remotePath = paths.get(itemIndex);
            if (type.equals("pdf") || type.equals("document")) ui.text(box, "Документ загружен", 17, true);
            else ui.photoOwned(box, remotePath);
            ui.button(box, "Открыть " + (gallery ? "фото " + (itemIndex + 1) : label.toLowerCase(new Locale("ru", "RU"))), () -> {
                // A path that UploadMediaClient cannot resolve only shows a message. Otherwise the
                // viewer gets just the resolvable paths, with the index of the tapped one within
                // that filtered list.
                if (UploadMediaClient.uploadPath(remotePath) == null) {
                    Toast.makeText(ui.activity, "Просмотр этой старой ссылки недоступен. Можно загрузить файл заново.",
                        Toast.LENGTH_LONG).show();
                    return;
                }
                ArrayList<String> accessible = new ArrayList<>();
                for (String photo : paths) if (UploadMediaClient.uploadPath(photo) != null) accessible.add(photo);
                ui.activity.startActivity(new Intent(ui.activity, UploadMediaActivity.class)
                    .putStringArrayListExtra("paths", accessible).putExtra("index", accessible.indexOf(remotePath))); });
            // Each lambda needs a final copy of the loop index.
            final int moveIndex = itemIndex;
            // Only gallery items after the first can be raised; they swap with the previous item,
            // so photo 3 (index 2) trades places with index 1. The list is then drawn again
            // through ui.render().
            if (gallery && itemIndex > 0) ui.button(box, "Поднять фото " + (itemIndex + 1), () -> {
                if (!current()) return;
                Collections.swap(paths, moveIndex, moveIndex - 1); ui.render(); });
            final int removeIndex = itemIndex;
            ui.button(box, "Удалить " + (gallery ? "фото " + (itemIndex + 1) : label.toLowerCase(new Locale("ru", "RU"))), () -> {
                if (!current()) return;
                paths.remove(removeIndex); ui.render(); });
        }
        // Galleries stop accepting uploads at 5 photos on the review screen and at 10 elsewhere.
        if (!gallery || paths.size() < (Uri.parse(ui.path()).getPath().equals("/account/review") ? 5 : 10)) {
            // "photo" and "photos" both upload as "photo"; "cover", "pdf" and "document" pass
            // through unchanged.
            ui.validationInput(key, ui.button(box, "Загрузить: " + label,
                () -> ui.chooseUpload(key, type.equals("cover") ? "cover"
                    : type.equals("pdf") ? "pdf" : type.equals("document") ? "document" : "photo")));
        }
    }

}
