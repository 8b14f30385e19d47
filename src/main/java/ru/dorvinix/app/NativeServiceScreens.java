/*
 * Renders the "/account/services" screen, where a provider manages service offers and their
 * booking slots. render checks the path, then picks one of four views from the query string:
 * profile picker, service list, service editor, or slot schedule. Each view loads JSON through
 * NativeMarketplace.request and builds cards, fields and buttons on the shared NativeMarketplace
 * instance. Navigation between views happens only by rebuilding the URI, so state lives in the
 * query parameters and the views keep no fields of their own.
 */
package ru.dorvinix.app;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the host UI, so one instance can render any URI that supports accepts.
 */
final class NativeServiceScreens {
    private final NativeMarketplace ui;

    NativeServiceScreens(NativeMarketplace ui) {
        this.ui = ui;
    }

    /**
     * Only an exact path match counts; a trailing slash or a sub-path is not handled here.
     */
    static boolean supports(String path) {
        return path.equals("/account/services");
    }

    private String param(android.net.Uri uri, String name) {
        return ui.query(uri, name);
    }

    private String text(JSONObject object, String name) {
        return ui.s(object, name);
    }

    /**
     * The result starts with "&", so it must follow a query that already has at least one
     * parameter, as in the calls built by get.
     */
    private String q(String name, String value) {
        return "&" + name + "=" + ui.enc(value);
    }

    /**
     * Every GET in this class goes to the same services endpoint, and the fourth argument,
     * ui::render, is passed as another callback to request.
     */
    private void get(String query, NativeMarketplace.Loaded loaded) {
        ui.request("/api/mobile/services?" + query, null, loaded, ui::render);
    }

    /**
     * Keeps only providerId, so navigating here drops page, offerId and schedule and returns to
     * the plain service list.
     */
    private String base(android.net.Uri uri) {
        return "/account/services?providerId=" + ui.enc(param(uri, "providerId"));
    }

    /**
     * Builds an array parallel to items, with the same order and length, so a Spinner position can
     * index it and the matching names array together.
     */
    private String[] ids(JSONArray items, String key) throws JSONException {
        String[] out = new String[items.length()];
        for (int i = 0; i < items.length(); i++) {
            out[i] = text(items.getJSONObject(i), key);
        }
        return out;
    }

    /**
     * Returns false for other paths so the caller can try a different screen.
     */
    boolean render(android.net.Uri uri) {
        if (!supports(uri.getPath())) {
            return false;
        }
        ui.text(ui.toolbar, "Мои услуги", 25, true);
        if (param(uri, "providerId").isEmpty()) {
            profiles(uri);
        } else {
            ui.button(ui.body, "Другой поставщик", () -> ui.navigate("/account/services"));
            // The schedule parameter wins over offerId when both are present, so a URI carrying
            // both opens the schedule.
            if (!param(uri, "schedule").isEmpty()) {
                schedule(uri);
            } else if (!param(uri, "offerId").isEmpty()) {
                editor(uri);
            } else {
                list(uri);
            }
        }
        return true;
    }

    private void profiles(android.net.Uri uri) {
        // An absent or empty page parameter falls back to the first page.
        String page = param(uri, "page").isEmpty() ? "1" : param(uri, "page");
        ui.request("/api/mobile/activity?section=profiles&kind=provider&page=" + ui.enc(page), null, response -> {
            JSONArray items = response.getJSONArray("items");
            ui.text(ui.body, "Выберите профиль поставщика", 20, true);
            if (items.length() == 0) {
                ui.text(ui.body, "На этой странице профилей нет", 18, false);
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                LinearLayout card = ui.card();
                ui.text(card, text(item, "name"), 21, true);
                ui.text(card, text(item, "city"), 17, false);
                // Carries offerId and schedule over from the current URI, so a link opened without
                // a provider reaches the same editor or schedule once a profile is chosen.
                // clearQuery drops the old page number.
                ui.button(card, "Открыть услуги", () -> ui.navigate(
                        uri.buildUpon().clearQuery().appendQueryParameter("providerId", text(item, "id"))
                                .appendQueryParameter("offerId", param(uri, "offerId"))
                                .appendQueryParameter("schedule", param(uri, "schedule")).build().toString()));
            }
            ui.pages(response, uri);
        }, ui::render);
    }

    private void list(android.net.Uri uri) {
        get("providerId=" + ui.enc(param(uri, "providerId")) + q("page", param(uri, "page").isEmpty() ? "1" : param(uri, "page")),
                response -> {
            JSONObject provider = response.optJSONObject("provider");
            ui.text(ui.body, text(provider, "name"), 22, true);
            // The literal "new" is the offerId value that editor reads as create mode.
            ui.button(ui.body, "Добавить услугу", () -> ui.navigate(base(uri) + "&offerId=new"));
            ui.button(ui.body, "Записи клиентов", () -> ui.navigate("/account/service-bookings?providerId=" + ui.enc(param(uri, "providerId"))));
            JSONArray items = response.getJSONArray("items");
            if (items.length() == 0) {
                ui.text(ui.body, "На этой странице услуг нет", 18, false);
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                LinearLayout card = ui.card();
                ui.text(card, text(item, "name"), 21, true);
                ui.text(card, text(item, "description"), 17, false);
                ui.text(card, ui.money(item, "priceFrom", false), 18, true);
                ui.button(card, "Редактировать услугу", () -> ui.navigate(base(uri) + q("offerId", text(item, "id"))));
                // Only these two categories get a schedule button; any other category lists
                // without one.
                if (text(item, "category").equals("GROOMER") || text(item, "category").equals("TRAINING")) {
                    ui.button(card, "Расписание записи", () -> ui.navigate(base(uri) + q("schedule", text(item, "id"))));
                }
            }
            ui.pages(response, uri);
        });
    }

    private void editor(android.net.Uri uri) {
        String provider = param(uri, "providerId");
        String service = param(uri, "offerId");
        // In create mode the offerId "new" is still sent in the GET, but the save body sends an
        // empty offerId instead.
        boolean create = service.equals("new");
        get("providerId=" + ui.enc(provider) + q("offerId", service), response -> {
            JSONObject item = response.optJSONObject("item");
            LinearLayout card = ui.card();
            ui.text(card, create ? "Новая услуга" : "Изменить услугу", 22, true);
            ui.text(card, text(response.optJSONObject("provider"), "name"), 17, true);
            JSONArray categories = response.getJSONArray("categories");
            JSONArray units = response.getJSONArray("priceUnits");
            String[] categoryIds = ids(categories, "id");
            String[] unitIds = ids(units, "id");
            // The Spinner shows names while categoryIds holds the ids at the same positions; the
            // current category preselects the entry.
            Spinner category = ui.choice(card, "Категория", "category", ids(categories, "name"), categoryIds,
                    text(item, "category"));
            EditText name = ui.field(card, "Название услуги", "name", 120, text(item, "name"), false);
            EditText description = ui.field(card, "Описание", "description", 2000, text(item, "description"), false);
            EditText price = ui.field(card, "Стоимость от, ₽ (необязательно)", "priceFrom", 9, text(item, "priceFrom"), true);
            Spinner priceUnit = ui.choice(card, "Единица стоимости", "priceUnit", ids(units, "name"), unitIds,
                    !text(item, "priceUnit").isEmpty() ? text(item, "priceUnit") : "visit");
            EditText duration = ui.field(card, "Длительность услуги", "duration", 60, text(item, "duration"), false);
            // A one-element array gives the click lambda a final reference to the button it is
            // creating, so it can disable itself.
            Button[] button = new Button[1];
            button[0] = ui.button(card, "Сохранить услугу", () -> {
                // Trimmed length is checked, so "  a " (length 1 after trim) is rejected before
                // any request is sent.
                if (name.getText().toString().trim().length() < 2) {
                    name.setError("Введите название от двух символов");
                    name.requestFocus();
                    return;
                }
                // Disabled before sending so repeated taps cannot submit twice; the last callback
                // passed to request turns it back on.
                button[0].setEnabled(false);
                ui.request("/api/mobile/services", ui.json(
                        "action", "save", "providerId", provider, "offerId", create ? "" : service,
                        "category", categoryIds[category.getSelectedItemPosition()],
                        "name", name.getText().toString(),
                        "description", description.getText().toString(),
                        "priceFrom", price.getText().toString(),
                        "priceUnit", unitIds[priceUnit.getSelectedItemPosition()],
                        "duration", duration.getText().toString()), saved -> {
                    // The draft is cleared only in the success callback, before leaving for the
                    // list.
                    ui.clearDraft();
                    Toast.makeText(ui.activity, "Услуга сохранена", Toast.LENGTH_LONG).show();
                    ui.navigate(base(uri));
                }, () -> ui.text(ui.body, "Проверьте список услуг перед повтором. Поля сохранены.", 16, false),
                        () -> button[0].setEnabled(true));
            });
            // Deletion is offered only for an existing offer, and only after the user confirms the
            // dialog.
            if (!create) {
                ui.button(card, "Удалить услугу", () -> ui.confirm(
                        "Удалить услугу? Прежние записи клиентов сохранятся в истории.", () -> ui.request("/api/mobile/services",
                        ui.json("action", "delete", "providerId", provider, "offerId", service), deleted -> {
                            ui.clearDraft();
                            Toast.makeText(ui.activity, "Услуга удалена", Toast.LENGTH_LONG).show();
                            ui.navigate(base(uri));
                        }, ui::render)));
            }
        });
    }

    private void schedule(android.net.Uri uri) {
        String provider = param(uri, "providerId");
        String service = param(uri, "schedule");
        get("section=schedule&providerId=" + ui.enc(provider) + q("offerId", service), response -> {
            // Uses getJSONObject, so a response without "offer" throws inside the callback instead
            // of rendering empty text.
            JSONObject offer = response.getJSONObject("offer");
            LinearLayout card = ui.card();
            ui.text(card, text(offer, "name"), 22, true);
            ui.text(card, "Откройте часы записи на ближайшие 60 дней. Время указывается в часовом поясе места оказания услуги.",
                    16, false);
            // Defaults to tomorrow in ISO form, for example 2 days from now is never preselected,
            // only today plus one.
            EditText date = ui.field(card, "Дата записи", "date", 10, LocalDate.now().plusDays(1).toString(), false);
            ui.button(card, "Выбрать дату", () -> {
                LocalDate selected;
                try {
                    // Any text that is not an ISO yyyy-MM-dd date falls back to tomorrow, so the
                    // picker always opens on a valid day.
                    selected = LocalDate.parse(date.getText().toString());
                } catch (Exception error) {
                    selected = LocalDate.now().plusDays(1);
                }
                // DatePickerDialog counts months from zero while LocalDate counts from one, hence
                // month + 1 here and getMonthValue() - 1 below.
                new android.app.DatePickerDialog(ui.activity, (picker, year, month, day)
                        -> date.setText(LocalDate.of(year, month + 1, day).toString()),
                        selected.getYear(), selected.getMonthValue() - 1, selected.getDayOfMonth()).show();
            });
            EditText times = ui.field(card, "Часы записи, например 10:00, 11:30", "times", 100, "", false);
            // Eleven entries cover offsets 2 to 12: index 0 is label "UTC+2" with value "2", index
            // 10 is "UTC+12" with value "12".
            String[] labels = new String[11];
            String[] values = new String[11];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = "UTC+" + (i + 2);
                values[i] = String.valueOf(i + 2);
            }
            // Preselect the device's current UTC offset, clamped to the offered range.
            String defaultOffset = String.valueOf(Math.max(2,
                    Math.min(12, OffsetDateTime.now().getOffset().getTotalSeconds() / 3600)));
            // defaultOffset must be one of values for the preselection to match. Integer division
            // truncates, so +05:30 gives 19800 / 3600 = 5, and any negative offset is clamped to
            // "2".
            Spinner offset = ui.choice(card, "Часовой пояс", "utcOffset", labels, values, defaultOffset);
            EditText duration = ui.field(card, "Длительность, минут (15–240)", "duration", 3, "60", true);
            // The slot price starts from the offer's priceFrom text, so the user can leave it
            // unchanged.
            EditText priceRubles = ui.field(card, "Цена записи, ₽", "priceRubles", 7, text(offer, "priceFrom"), true);
            Button[] button = new Button[1];
            button[0] = ui.button(card, "Добавить время записи", () -> {
                // Unlike the editor, no field is checked on the device; date, times, duration and
                // price go to the server as typed.
                button[0].setEnabled(false);
                ui.request("/api/mobile/services", ui.json(
                        "action", "addSlots", "providerId", provider, "offerId", service,
                        "date", date.getText().toString(), "times", times.getText().toString(),
                        "utcOffset", values[offset.getSelectedItemPosition()],
                        "duration", duration.getText().toString(),
                        "priceRubles", priceRubles.getText().toString()), saved -> {
                    ui.clearDraft();
                    Toast.makeText(ui.activity, "Расписание сохранено", Toast.LENGTH_LONG).show();
                    // Re-renders the current URI instead of navigating, so the same schedule
                    // reloads with the new slots.
                    ui.render();
                }, () -> ui.text(ui.body, "Проверьте расписание перед повтором. Поля сохранены.", 16, false),
                        () -> button[0].setEnabled(true));
            });
            // The slot list goes into ui.body after the form card, using the same response.
            ui.text(ui.body, "Будущие часы записи", 22, true);
            JSONArray slots = response.getJSONArray("slots");
            if (slots.length() == 0) {
                ui.text(ui.body, "Будущего времени записи пока нет", 18, false);
            }
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                LinearLayout slotCard = ui.card();
                ui.text(slotCard, text(slot, "time"), 19, true);
                ui.text(slotCard, ui.money(slot, "priceRubles", false), 17, false);
                // A booked slot shows a label only; the remove action exists just for free slots.
                if (slot.optBoolean("booked")) {
                    ui.text(slotCard, "Занято клиентом", 17, true);
                } else {
                    ui.button(slotCard, "Убрать свободное время", () -> ui.confirm("Убрать это время из расписания?",
                            () -> ui.request("/api/mobile/services", ui.json(
                                    "action", "removeSlot", "providerId", provider, "offerId", service,
                                    "slotId", text(slot, "id")), saved -> {
                                Toast.makeText(ui.activity, "Время убрано", Toast.LENGTH_SHORT).show();
                                // After removal the screen re-renders so the slot disappears from
                                // the reloaded list.
                                ui.render();
                            }, ui::render)));
                }
            }
        });
    }
}
