/*
 * Builds the event editing form: a pet spinner, a required title field, date and time pickers and
 * a repeat spinner, prefilled from an existing event when one is given. Callers read the chosen
 * values back from the fields, mapping spinner positions through ids and keys.
 */
package ru.dorvinix.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CareEventForm {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm",
            new Locale("ru"));
    final LinearLayout view;
    final Spinner pet;
    final EditText title;
    /**
     * Pet ids in the same order as the spinner names, so a spinner position indexes this list.
     */
    final ArrayList<String> ids = new ArrayList<>();
    /**
     * One-element holder that the picker callbacks replace, since the field itself is final.
     */
    final LocalDateTime[] date;
    final TextView selected;
    final Spinner repeat;
    /**
     * Stored repeat values in the same order as the repeat spinner labels at the end of the
     * constructor.
     */
    final String[] keys = {"NONE", "DAY", "WEEK", "MONTH", "YEAR"};

    CareEventForm(
            CareFormUi ui,
            JSONArray pets,
            String preselectedPet,
            JSONObject event,
            LocalDateTime initialDate
    ) throws Exception {
        view = ui.form();
        ui.text(view, "Питомец", 14, CareFormUi.INK);
        pet = new Spinner(ui.activity());
        ArrayList<String> names = new ArrayList<>();
        for (int index = 0; index < pets.length(); index++) {
            JSONObject item = pets.getJSONObject(index);
            names.add(item.optString("name").trim().isEmpty() ? "Без клички" :
                    item.optString("name"));
            ids.add(item.getString("id"));
        }
        pet.setAdapter(new ArrayAdapter<>(ui.activity(), android.R.layout.simple_spinner_dropdown_item, names));
        // indexOf returns -1 for an unknown or null id, which Math.max turns into the first pet.
        pet.setSelection(Math.max(0, ids.indexOf(preselectedPet)));
        view.addView(pet);
        // An existing event's pet overrides the preselected one.
        if (event != null) pet.setSelection(Math.max(0, ids.indexOf(event.optString("petId"))));

        title = ui.input(view, "Что нужно сделать *",
                event == null ? "" : event.optString("title"), false);
        ui.text(view, "Например: обработка от паразитов, прививка, груминг, посещение ветеринара.",
                13, CareFormUi.MUTED);

        date = new LocalDateTime[]{initialDate};
        selected = ui.text(view, initialDate.format(DATE), 18, CareFormUi.INK);
        ui.button(view, "Выбрать дату", () -> {
            LocalDateTime current = date[0];
            new DatePickerDialog(ui.activity(), (picker, year, month, day) -> {
                // Moves to 1 January before applying the picked month, which the picker gives
                // zero-based (hence + 1), and then the day, keeping the time. Example: year 2024,
                // month index 1 and day 29 give 29 February 2024.
                date[0] = date[0].withYear(year).withMonth(1).withDayOfMonth(1)
                        .withMonth(month + 1).withDayOfMonth(day);
                selected.setText(date[0].format(DATE));
            }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
        });
        // 24-hour picker seeded from the current value; only the hour and minute change.
        ui.button(view, "Выбрать время", () -> new TimePickerDialog(ui.activity(), (picker, hour, minute) -> {
            date[0] = date[0].withHour(hour).withMinute(minute);
            selected.setText(date[0].format(DATE));
        }, date[0].getHour(), date[0].getMinute(), true).show());

        ui.text(view, "Повтор", 14, CareFormUi.INK);
        repeat = new Spinner(ui.activity());
        repeat.setAdapter(new ArrayAdapter<>(ui.activity(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Без повтора", "Ежедневно", "Каждую неделю", "Каждый месяц", "Каждый год"}));
        // An unknown or missing repeat key falls back to position 0, no repeat.
        repeat.setSelection(event == null ? 0 : Math.max(0, Arrays.asList(keys).indexOf(event.optString("repeat"))));
        view.addView(repeat);
    }
}
