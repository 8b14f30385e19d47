/*
 * Builds the editable pet card as a vertical list of views on top of CareFormUi helpers, seeded
 * from a pet JSON object. Name, breed, gender and notes are exposed as fields for the caller to
 * read back. The birthday and photo buttons write straight into that same pet object, so the
 * caller must save that object rather than a copy. Photo picking is handed to the supplied
 * callback; the preview shows only the bytes passed in, while the hint reflects the stored photo
 * field.
 */
package ru.dorvinix.app;

import android.app.DatePickerDialog;
import android.graphics.BitmapFactory;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

final class CarePetForm {
    final LinearLayout view;
    final EditText name;
    final EditText breed;
    final Spinner gender;
    final EditText notes;
    final ImageView photo;
    final TextView fileHint;

    CarePetForm(CareFormUi ui, JSONObject pet, byte[] selectedPhoto, Runnable pickPhoto) {
        view = ui.form();
        ui.text(view, "Личная карточка не является объявлением. Поля можно оставить пустыми.", 14, CareFormUi.MUTED);
        name = ui.input(view, "Кличка (необязательно)", pet.optString("name"), false);
        breed = ui.input(view, "Порода", pet.optString("breed"), false);
        ui.text(view, "Пол", 14, CareFormUi.INK);
        gender = new Spinner(ui.activity());
        gender.setAdapter(new ArrayAdapter<>(ui.activity(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Пожалуйста, выберите", "Кобель", "Сука"}));
        // Stored "MALE" selects item 1 and "FEMALE" item 2; any other value, including a missing
        // one, falls back to the prompt at position 0.
        gender.setSelection("MALE".equals(pet.optString("gender")) ? 1 : "FEMALE".equals(pet.optString("gender")) ? 2 : 0);
        view.addView(gender);
        TextView birthdayText = ui.text(view, "", 16, CareFormUi.INK);
        // The label refresher sits in a one-element array so the picker and clear callbacks below
        // can rerun the same update after changing the birthday.
        final Runnable[] showBirthday = new Runnable[1];
        // An empty birthday shows the placeholder; otherwise the stored ISO value is reformatted
        // day-first with dots.
        showBirthday[0] = () -> birthdayText.setText(pet.optString("birthday").isEmpty()
                ? "Дата рождения не указана"
                : "Дата рождения: " + LocalDate.parse(pet.optString("birthday")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        showBirthday[0].run();
        ui.button(view, "Указать дату рождения", () -> {
            // The dialog opens on today when no birthday is stored, else on the stored one.
            LocalDate initial = pet.optString("birthday").isEmpty()
                    ? LocalDate.now() : LocalDate.parse(pet.optString("birthday"));
            DatePickerDialog dialog = new DatePickerDialog(ui.activity(), (datePicker, year, month, day) -> {
                try {
                    // DatePicker months count from zero and LocalDate months from one, so picked
                    // month 2 is stored as month 3; toString gives the ISO form that the label
                    // parses back.
                    pet.put("birthday", LocalDate.of(year, month + 1, day).toString());
                    showBirthday[0].run();
                } catch (Exception ignored) {
                }
            }, initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
            // Dates after the current moment cannot be picked.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog.show();
        });
        ui.button(view, "Очистить дату рождения", () -> {
            try {
                pet.put("birthday", "");
                showBirthday[0].run();
            } catch (Exception ignored) {
            }
        });
        notes = ui.input(view, "Заметки об уходе", pet.optString("notes"), false);
        photo = new ImageView(ui.activity());
        photo.setAdjustViewBounds(true);
        photo.setMaxHeight(ui.dp(220));
        photo.setContentDescription("Предпросмотр фотографии питомца");
        view.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Without selected bytes the preview stays empty even when a photo is already stored; the
        // hint below still reports it.
        if (selectedPhoto != null) {
            photo.setImageBitmap(BitmapFactory.decodeByteArray(selectedPhoto, 0, selectedPhoto.length));
        }
        fileHint = ui.text(view, pet.optString("photo").isEmpty() ? "Фото не добавлено" : "Фото сохранено", 14, CareFormUi.MUTED);
        ui.button(view, "Выбрать фотографию", pickPhoto);
        ui.button(view, "Убрать фотографию", () -> {
            try {
                // This only blanks the field and the preview; the stored file is left for the save
                // step, as the hint tells the user.
                pet.put("photo", "");
                photo.setImageDrawable(null);
                fileHint.setText("Фотография будет удалена при сохранении");
            } catch (Exception ignored) {
            }
        });
    }
}
