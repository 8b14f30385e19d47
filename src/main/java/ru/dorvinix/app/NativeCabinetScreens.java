/*
 * Draws the profile summary card and the statistics and reviews screens of the account cabinet,
 * all from one mobile cabinet endpoint. summary and render both go through get, whose callback
 * turns the JSON reply into cards, text lines and buttons on the shared NativeMarketplace. Buttons
 * carry kind and profileId on to other account paths. Review photos are filtered through
 * UploadMediaClient.uploadPath before UploadMediaActivity opens them.
 */
package ru.dorvinix.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state beyond ui; every view, request and navigation goes through that NativeMarketplace
 * instance.
 */
final class NativeCabinetScreens {
    private final NativeMarketplace ui;

    NativeCabinetScreens(NativeMarketplace ui) {
        this.ui = ui;
    }

    /**
     * Matches only these two exact paths, so a path with a trailing slash returns false; render
     * chooses its stats or reviews branch from the same strings.
     */
    static boolean supports(String path) {
        return "/account/profile-stats".equals(path) || "/account/profile-reviews".equals(path);
    }

    private String readJsonString(JSONObject json, String key) {
        return ui.s(json, key);
    }

    /**
     * section is appended without ui.enc, unlike kind, profileId and page; the callers here pass
     * only the fixed names overview, stats and reviews.
     */
    private void get(String section, String kind, String profileId, String page, NativeMarketplace.Loaded loaded)
    {
        ui.request("/api/mobile/cabinet?section=" + section + "&kind=" + ui.enc(kind)
                + "&profileId=" + ui.enc(profileId) + "&page=" + ui.enc(page), null, loaded, ui::render);
    }


    void summary(String kind, String profileId) {
        get("overview", kind, profileId, "1", value -> {
            // The reply must echo the requested profileId and kind; if either differs, the
            // exception ends the callback before any card is added, so another profile's data is
            // never drawn here.
            if (!profileId.equals(readJsonString(value, "profileId"))
                    || !kind.equals(readJsonString(value, "kind"))) {
                throw new JSONException("Cabinet scope changed");
            }
            // The moderator notice card appears only when the reply has a notice object.
            JSONObject notice = value.optJSONObject("notice");
            if (notice != null) {
                LinearLayout block = ui.card();
                ui.text(block, "Замечания модератора", 22, true);
                ui.text(block, readJsonString(notice, "reason"), 18, false);
                // Only the exact status BLOCKED gets the administrator message; any other status,
                // empty included, gets the resubmit hint.
                ui.text(block, readJsonString(notice, "status").equals("BLOCKED")
                        ? "Разблокировать профиль может только администратор. Обратитесь в поддержку."
                        : "Исправьте данные и отправьте профиль на проверку.", 16, false);
            }
            // getJSONObject throws when counts is missing, while each optInt below falls back to 0
            // for a missing counter.
            JSONObject counts = value.getJSONObject("counts");
            LinearLayout summary = ui.card();
            ui.text(summary, "Сводка профиля", 22, true);
            ui.text(summary, "Тариф: " + readJsonString(value, "planName"), 18, true);
            // Only kind "kennel" gets dog and request counters; every other kind gets the service
            // and review layout.
            if (kind.equals("kennel")) {
                ui.text(summary, "Всего собак: " + counts.optInt("dogs")
                        + " · На продажу: " + counts.optInt("forSale"), 18, false);
                ui.text(summary, "Ожидают ответа: покупка — " + counts.optInt("incomingSale")
                        + ", вязка — " + counts.optInt("incomingMating")
                        + ". Отправлено на вязку: " + counts.optInt("outgoingMating"), 18, false);
                // recentRequests and latestDogs are required for kennels; getJSONArray throws if
                // either is absent.
                JSONArray requests = value.getJSONArray("recentRequests");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject row = requests.getJSONObject(i);
                    // Each button's lambda captures its own row, so the request id is read from
                    // that row when the button is tapped.
                    ui.button(summary, readJsonString(row, "fromKennelName") + " · "
                                    + readJsonString(row, "dogName"),
                            () -> ui.navigate("/account/mating?kennelId=" + ui.enc(profileId)
                                    + "&id=" + ui.enc(readJsonString(row, "id"))));
                }
                JSONArray dogs = value.getJSONArray("latestDogs");
                for (int i = 0; i < dogs.length(); i++) {
                    JSONObject row = dogs.getJSONObject(i);
                    // A dog with an empty name gets a placeholder label instead of a blank button.
                    ui.button(summary, readJsonString(row, "name").isEmpty()
                                    ? "Собака без клички" : readJsonString(row, "name"),
                            () -> ui.navigate("/account/dog-editor?kennelId=" + ui.enc(profileId)
                                    + "&dogId=" + ui.enc(readJsonString(row, "id"))));
                }
            } else {
                ui.text(summary, "Услуг: " + counts.optInt("services") + " · Отзывов: "
                        + counts.optInt("reviews"), 18, false);
                // isNull is true both for a JSON null and for a missing rating key, so both cases
                // show the placeholder text.
                ui.text(summary, value.isNull("rating") ? "Рейтинг появится после первого отзыва"
                        : "Рейтинг: " + readJsonString(value, "rating"), 18, true);
            }
        });
    }

    void render(Uri uri) {
        String kind = ui.query(uri, "kind");
        String profileId = ui.query(uri, "profileId");
        // Any path other than the exact stats path is rendered as the reviews screen.
        boolean stats = uri.getPath().equals("/account/profile-stats");
        ui.text(ui.toolbar, stats ? "Статистика профиля" : "Отзывы профиля", 25, true);
        // The Information button is added before the request is sent, ahead of the loaded content.
        ui.button(ui.body, "Информация", () -> ui.navigate("/account/profile-info?kind="
                + ui.enc(kind) + "&profileId=" + ui.enc(profileId)));
        String section = stats ? "stats" : "reviews";
        // A missing or empty page parameter becomes "1"; for example,
        // "/account/profile-reviews?kind=x" loads page 1.
        String page = ui.query(uri, "page").isEmpty() ? "1" : ui.query(uri, "page");
        get(section, kind, profileId, page, value -> {
            ui.text(ui.body, readJsonString(value, "name"), 23, true);
            if (stats) {
                // A locked profile shows only the plan prompt and returns, so no stats object is
                // read.
                if (value.optBoolean("locked")) {
                    ui.text(ui.body, "Статистика доступна на платном тарифе.", 18, true);
                    ui.button(ui.body, "Выбрать тариф", () -> ui.navigate("/account/plan?kind="
                            + ui.enc(kind) + "&profileId=" + ui.enc(profileId)));
                    return;
                }
                JSONObject statistics = value.getJSONObject("stats");
                ui.text(ui.body, "За всё время: " + statistics.optLong("totalViews"), 22, true);
                ui.text(ui.body, "За 7 дней: " + statistics.optLong("views7d") + " · За 30 дней: "
                        + statistics.optLong("views30d") + " · Уникальных просмотров: "
                        + statistics.optLong("uniqueViewers"), 18, false);
                JSONArray daily = statistics.getJSONArray("daily");
                // The chart height is 230 dp converted to pixels; at density 1.5 that is 345 px.
                ui.body.addView(new NativeStatsChart(ui.activity, daily),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                Math.round(2f * 115f * ui.activity.getResources().getDisplayMetrics().density)));
                // Each daily entry is also listed as a date and view count under the chart.
                for (int i = 0; i < daily.length(); i++) {
                    JSONObject row = daily.getJSONObject(i);
                    ui.text(ui.body, readJsonString(row, "date") + " — " + row.optLong("views"), 15, false);
                }
                JSONArray dogs = statistics.getJSONArray("topDogs");
                ui.text(ui.body, "Популярные собаки", 22, true);
                for (int i = 0; i < dogs.length(); i++) {
                    JSONObject row = dogs.getJSONObject(i);
                    ui.button(ui.body, readJsonString(row, "name") + " · "
                                    + row.optLong("views") + " просмотров",
                            () -> ui.navigate("/account/dog-editor?kennelId=" + ui.enc(profileId)
                                    + "&dogId=" + ui.enc(readJsonString(row, "dogId"))));
                }
                // This return keeps the stats screen out of the reviews code below, which requires
                // a summary object and adds pagination.
                return;
            }
            JSONObject summary = value.getJSONObject("summary");
            // A total of 0 shows the empty message; otherwise the average gets one decimal in the
            // ru-RU locale, so 4.67 prints as "4,7".
            ui.text(ui.body, summary.optInt("total") == 0 ? "Отзывов пока нет"
                    : "Рейтинг: " + String.format(new Locale("ru", "RU"), "%.1f",
                    summary.optDouble("average")) + " · Отзывов: " + summary.optInt("total"), 22, true);
            // Each bucket becomes one line showing a score and its number of reviews.
            JSONArray buckets = summary.getJSONArray("counts");
            for (int i = 0; i < buckets.length(); i++) {
                JSONObject row = buckets.getJSONObject(i);
                ui.text(ui.body, row.optInt("score") + " ★ — " + row.optInt("count"), 16, false);
            }
            JSONArray items = value.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.getJSONObject(i);
                LinearLayout item = ui.card();
                ui.text(item, readJsonString(row.optJSONObject("author"), "name")
                        + " · " + row.optInt("rating") + "/5", 19, true);
                // The offer line appears only for reviews tied to an offer.
                if (row.optJSONObject("offer") != null) {
                    ui.text(item, readJsonString(row.getJSONObject("offer"), "name"), 17, true);
                }
                ui.text(item, readJsonString(row, "body"), 17, false);
                ui.text(item, readJsonString(row, "createdAt"), 15, false);
                // photoUrls may be absent; photos accepts null and then adds nothing.
                photos(item, row.optJSONArray("photoUrls"));
            }
            // Page controls are built from the reply and the current uri, only on the reviews
            // screen.
            ui.pages(value, uri);
        });
    }

    /**
     * Each raw URL goes through uploadPath, and null results are dropped; the button appears only
     * when at least one path remains, and its label shows the count, so three usable photos give
     * "· 3". The same list is handed to UploadMediaActivity as the "paths" extra.
     */
    void photos(LinearLayout item, JSONArray rawPhotos) {
        ArrayList<String> paths = new ArrayList<>();
        if (rawPhotos != null) {
            for (int j = 0; j < rawPhotos.length(); j++) {
                String path = UploadMediaClient.uploadPath(rawPhotos.optString(j));
                if (path != null) {
                    paths.add(path);
                }
            }
        }
        if (!paths.isEmpty()) {
            ui.button(item, "Фотографии к отзыву · " + paths.size(),
                    () -> ui.activity.startActivity(new Intent(ui.activity, UploadMediaActivity.class)
                            .putStringArrayListExtra("paths", paths)));
        }
    }

}
