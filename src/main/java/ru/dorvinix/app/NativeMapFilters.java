/*
 * Shows a map filter dialog that edits a NativeMapSelection through local copies of its region and
 * breed sets. Nothing is written back until the positive button is pressed. A second multi-choice
 * picker edits its own working copy and merges it into the local sets only on its confirm button,
 * then refreshes the counts on the two chooser buttons. The view spinner switches the visible
 * controls between kennel mode and services mode. Confirm copies every control's state into the
 * selection, sets global search on the activity and runs the apply callback; reset runs only its
 * own callback.
 */
package ru.dorvinix.app;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;

final class NativeMapFilters {
    private final NativeMapActivity activity;
    private final NativeMapSelection selection;
    private final JSONArray regionOptions;
    private final JSONArray breedOptions;
    /**
     * Working copies of the selection's sets; cancelling the dialog discards them and leaves the
     * selection unchanged.
     */
    private final LinkedHashSet<String> regions;
    private final LinkedHashSet<String> breeds;
    private final LinkedHashSet<String> breedSlugs;
    private final Button regionButton;
    private final Button breedButton;
    /**
     * The open region or breed chooser, or null when none is open; it is kept so that closing,
     * resetting or applying the main dialog also closes it.
     */
    private AlertDialog picker;
    final AlertDialog dialog;

    /**
     * Builds and shows the dialog immediately; scopes entries are objects with name and id, and
     * apply runs only after the selection has been overwritten.
     */
    NativeMapFilters(NativeMapActivity activity, NativeMapSelection selection, JSONArray regionOptions, JSONArray breedOptions, JSONArray scopes, boolean global, Runnable apply, Runnable reset) {
        this.activity = activity;
        this.selection = selection;
        this.regionOptions = regionOptions;
        this.breedOptions = breedOptions;
        this.regions = new LinkedHashSet<>(selection.regions);
        this.breeds = new LinkedHashSet<>(selection.breeds);
        this.breedSlugs = new LinkedHashSet<>(selection.breedSlugs);
        var scroll = new ScrollView(activity);
        var form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for the current screen density.
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(padding, 0, padding, padding);
        scroll.addView(form);
        // Position 1 is the services view; any other stored view, including none, selects position
        // 0.
        var view = spinner(form, "Раздел карты", new String[]{"Питомники", "Услуги"}, "services".equals(selection.values.get("view")) ? 1 : 0);
        var query = new EditText(activity);
        query.setSingleLine(true);
        query.setHint("Название или город");
        query.setContentDescription("Название или город");
        // The 100-character cap keeps the typed query within the value length that
        // NativeMapSelection.read accepts.
        query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        query.setText(selection.values.getOrDefault("q", ""));
        form.addView(query);
        // Both buttons start with empty text; labels() fills them with the current counts.
        regionButton = button(form, "", () -> choose(false));
        breedButton = button(form, "", () -> choose(true));
        labels();
        // The buttons are disabled when their options are null or empty, which also keeps choose
        // from reading null options.
        regionButton.setEnabled(regionOptions != null && regionOptions.length() > 0);
        breedButton.setEnabled(breedOptions != null && breedOptions.length() > 0);
        // Index 0 is the "all" entry with an empty value, so 3 scopes give arrays of 4, and a
        // stored category equal to the id of scopes[1] selects position 2.
        int serviceCount = scopes == null ? 0 : Math.min(scopes.length(), 100);
        String[] labels = new String[serviceCount + 1];
        String[] values = new String[serviceCount + 1];
        labels[0] = "Все услуги";
        values[0] = "";
        int selectedService = 0;
        for (int i = 0; i < serviceCount; i++) {
            var value = scopes.optJSONObject(i);
            // Null entries get an empty label and value, and optString returns "" for a missing
            // key.
            labels[i + 1] = value == null ? "" : value.optString("name");
            values[i + 1] = value == null ? "" : value.optString("id");
            // If nothing matches, position 0 stays selected, so an unknown stored category falls
            // back to all services.
            if (values[i + 1].equals(selection.values.get("category"))) selectedService = i + 1;
        }
        var category = new TextView(activity);
        category.setText("Категория услуги");
        form.addView(category);
        var service = spinner(form, "Категория услуги", labels, selectedService);
        var verified = check(form, "Только проверенные", "verified");
        var sale = check(form, "Есть собаки на продажу", "sale");
        var reviews = check(form, "Услуги с отзывами", "reviews");
        var mobile = check(form, "Выездные услуги", "mobile");
        var breeders = check(form, "Услуги для заводчиков", "breeders");
        view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View child, int position, long id) {
                // In services mode, the breed button and the sale box are hidden, and the category
                // label, category spinner and the three service-only boxes are shown; kennel mode
                // reverses this.
                boolean services = position == 1;
                breedButton.setVisibility(services ? View.GONE : View.VISIBLE);
                sale.setVisibility(services ? View.GONE : View.VISIBLE);
                service.setVisibility(services ? View.VISIBLE : View.GONE);
                category.setVisibility(services ? View.VISIBLE : View.GONE);
                for (var control : new CheckBox[]{reviews, mobile, breeders}) control.setVisibility(services ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        var globalSearch = new CheckBox(activity);
        globalSearch.setText("Искать по всей России");
        globalSearch.setChecked(global);
        form.addView(globalSearch);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Фильтры карты")
                .setView(scroll)
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Сбросить", (d, w) -> {
                    // Reset leaves the selection alone here; the callback decides what clearing
                    // means.
                    if (!activity.allowed()) return;
                    dismissPicker();
                    reset.run();
                })
                .setPositiveButton("Показать", (d, w) -> {
                    if (!activity.allowed()) return;
                    // Flags belonging to the hidden mode are forced off. For example, with sale
                    // ticked and the services view chosen, the sale key is removed.
                    boolean services = view.getSelectedItemPosition() == 1;
                    selection.values.put("view", services ? "services" : "kennels");
                    selection.values.put("q", query.getText().toString().trim());
                    // Clearing and then refilling keeps the selection's own set instances, so
                    // other code holding them sees the new contents.
                    selection.regions.clear();
                    selection.regions.addAll(regions);
                    selection.breeds.clear();
                    selection.breeds.addAll(breeds);
                    selection.breedSlugs.clear();
                    selection.breedSlugs.addAll(breedSlugs);
                    // Category is stored as empty in kennel view.
                    selection.values.put("category", services ? values[service.getSelectedItemPosition()] : "");
                    flag("verified", verified.isChecked());
                    flag("sale", !services && sale.isChecked());
                    flag("reviews", services && reviews.isChecked());
                    flag("mobile", services && mobile.isChecked());
                    flag("breeders", services && breeders.isChecked());
                    activity.setGlobalSearch(globalSearch.isChecked());
                    // The picker is closed before apply runs, so no chooser stays open over the
                    // refreshed map.
                    dismissPicker();
                    apply.run();
                })
                .create();
        // Any dismissal, whether cancel, back or a button, also closes an open picker.
        dialog.setOnDismissListener(d -> dismissPicker());
        dialog.show();
        // Resize mode keeps the query field above the keyboard; the window is available once show
        // has run.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Adds a full-width spinner 52 dp high with the given item selected.
     */
    private Spinner spinner(LinearLayout form, String label, String[] values, int selected) {
        var spinner = new Spinner(activity);
        spinner.setContentDescription(label);
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(selected);
        form.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(52 * activity.getResources().getDisplayMetrics().density)));
        return spinner;
    }

    /**
     * Clicks are ignored while activity.allowed() returns false.
     */
    private Button button(LinearLayout form, String text, Runnable run) {
        var button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setOnClickListener(v -> { if (activity.allowed()) run.run(); });
        form.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private CheckBox check(LinearLayout form, String text, String key) {
        var check = new CheckBox(activity);
        check.setText(text);
        // Only the value "1" ticks a box, matching what flag writes.
        check.setChecked("1".equals(selection.values.get(key)));
        form.addView(check);
        return check;
    }

    /**
     * Off flags are removed rather than stored, so they leave no parameter in the query.
     */
    private void flag(String key, boolean enabled) {
        if (enabled) selection.values.put(key, "1");
        else selection.values.remove(key);
    }

    private void labels() {
        regionButton.setText("Регионы: " + regions.size());
        // The breed count adds both sets, so 2 ids plus 1 slug shows 3.
        breedButton.setText("Породы: " + (breeds.size() + breedSlugs.size()));
    }

    /**
     * Opens a searchable multi-choice list for breeds or regions; breed options are objects with
     * id and name, and region options are plain strings used as both label and key.
     */
    private void choose(boolean breed) {
        var options = breed ? breedOptions : regionOptions;
        // Ticks edit this copy only; Cancel discards it.
        var values = new LinkedHashSet<>(breed ? breeds : regions);
        var form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        var search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(breed ? "Поиск породы" : "Поиск региона");
        form.addView(search);
        var list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        var metrics = activity.getResources().getDisplayMetrics();
        // The screen height in dp. List height is a third of that, kept
        // within 96–260 dp: 900 dp gives 300, capped to 260; 240 dp gives 80, raised to 96.
        float heightDp = metrics.heightPixels / metrics.density;
        form.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(Math.min(260f, Math.max(96f, heightDp / 3f)) * metrics.density)));
        // keys holds the key for each visible row, in the same order as the adapter rows; refill
        // rebuilds both.
        var keys = new ArrayList<String>();
        Runnable refill = () -> {
            keys.clear();
            var names = new ArrayList<String>();
            // Matching is a case-insensitive substring test under Russian locale rules; an empty
            // search matches every option.
            String needle = search.getText().toString().trim().toLowerCase(new Locale("ru", "RU"));
            // At most 1000 breed options or 100 region options are considered.
            int limit = Math.min(options.length(), breed ? 1000 : 100);
            for (int index = 0; index < limit; index++) {
                var item = options.optJSONObject(index);
                String name = breed ? item == null ? "" : item.optString("name") : options.optString(index);
                String key = breed ? item == null ? "" : item.optString("id") : name;
                // Options with an empty key are never listed.
                if (key.isEmpty() || !name.toLowerCase(new Locale("ru", "RU")).contains(needle)) continue;
                keys.add(key);
                names.add(name);
            }
            list.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.simple_list_item_multiple_choice,
                    names));
            // Checked state is restored from the working copy after each filter, so choices hidden
            // by the search are kept.
            list.clearChoices();
            for (int row = 0; row < keys.size(); row++) {
                list.setItemChecked(row, values.contains(keys.get(row)));
            }
        };
        list.setOnItemClickListener((parent, item, row, id) -> {
            String key = keys.get(row);
            if (list.isItemChecked(row)) {
                // At the cap, a new tick is undone; with 100 regions already chosen, ticking a
                // 101st leaves it unticked.
                if (values.size() >= (breed ? NativeMapSelection.MAX_BREEDS : NativeMapSelection.MAX_REGIONS) && !values.contains(key)) list.setItemChecked(row, false);
                else values.add(key);
            } else values.remove(key);
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // The list is refiltered on every text change.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { refill.run(); }
            @Override public void afterTextChanged(Editable text) {}
        });
        refill.run();
        picker = new AlertDialog.Builder(activity)
                .setTitle(breed ? "Выберите породы" : "Выберите регионы")
                .setView(form)
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Очистить", (d, w) -> {
                    // Clear empties the local sets directly and drops the working copy; the picker
                    // then closes.
                    if (!activity.allowed()) return;
                    (breed ? breeds : regions).clear();
                    if (breed) breedSlugs.clear();
                    labels();
                })
                .setPositiveButton("Готово", (d, w) -> {
                    if (!activity.allowed()) return;
                    // The working copy replaces the local set.
                    var destination = breed ? breeds : regions;
                    destination.clear();
                    destination.addAll(values);
                    // Breeds picked by id replace any breed filters given by slug.
                    if (breed) breedSlugs.clear();
                    labels();
                })
                .show();
        picker.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void dismissPicker() {
        // Nulling the field makes repeated calls harmless.
        if (picker != null) { picker.dismiss(); picker = null; }
    }

    /**
     * Closes the picker and the main dialog together.
     */
    void dismiss() { dismissPicker(); dialog.dismiss(); }
}
