/*
 * Renders the account screens for the user's dogs: a filtered, paged dog list, an owner-profile
 * chooser, the dog and private-seller form, and a screen for moving a dog to another kennel. The
 * views go into the shared NativeMarketplace body. render picks a screen from the URI path. Each
 * screen asks /api/mobile/dogs for one section and builds its views in the callback, with failures
 * passed to ui.render. Saves and deletes set the remembered "savePending" flag before posting and
 * clear it when the server answers with ok false. While the flag is still set, the form shows a
 * check-the-result screen instead of loading again.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeDogScreens {
    private final NativeMarketplace ui;

    NativeDogScreens(NativeMarketplace ui) {
        this.ui = ui;
    }

    /**
     * A null path gives false, because the literal-first equals calls accept null and the pattern
     * clause checks for null first. The pattern accepts "/account/dogs/ab_1/kennel" but not
     * "/account/dogs/a/b/kennel", because the character class excludes slashes.
     */
    static boolean supports(String path) {
        return "/account/dogs".equals(path)
                || "/account/dogs/new".equals(path)
                || "/account/dogs/profile".equals(path)
                || "/account/dog-editor".equals(path)
                || "/account/dog-transfer".equals(path)
                || path != null && path.matches("/account/dogs/[a-zA-Z0-9_-]+/kennel");
    }

    private String queryParam(Uri uri, String name) {
        return ui.query(uri, name);
    }
    private String jsonString(JSONObject object, String key) {
        return ui.s(object, key);
    }
    /**
     * kennelId is always added, while dogId is added only when it is non-empty, so an empty dogId
     * opens the editor for a new dog. Neither argument may be null, because isEmpty is called on
     * it.
     */
    private String editor(String kennelId, String dogId) {
        return "/account/dog-editor?kennelId=" + ui.enc(kennelId) + (dogId.isEmpty() ? "" : "&dogId=" + ui.enc(dogId));
    }
    /**
     * With no kennel the URL has no query at all, so callers that append "&..." must first make
     * sure kennelId is non-empty, as the status filter branch does.
     */
    private String list(String kennelId) {
        return "/account/dogs" + (kennelId.isEmpty() ? "" : "?kennelId=" + ui.enc(kennelId));
    }
    /**
     * Passes a null payload, so the section and paging travel only in the query string. ui.render
     * is the failure callback.
     */
    private void get(String query, NativeMarketplace.Loaded loaded) {
        ui.request("/api/mobile/dogs?" + query, null, loaded, this.ui::render);
    }

    /**
     * The order of the checks matters. The dog editor without a kennelId falls back to the owner
     * chooser. Any path ending in "/kennel", such as the per-dog pattern accepted by supports,
     * goes to transfer.
     */
    void render(Uri uri) {
        String path = uri.getPath();
        ui.text(ui.toolbar, "Мои собаки и объявления", 25, true);
        if ("/account/dogs/profile".equals(path)) { form(uri, true); return; }
        if ("/account/dog-editor".equals(path)) { if (queryParam(uri, "kennelId").isEmpty()) { choices(uri); } else { form(uri, false); } return; }
        if ("/account/dog-transfer".equals(path) || path.endsWith("/kennel")) { transfer(uri); return; }
        if ("/account/dogs/new".equals(path)) { choices(uri); return; }
        String kennelId = queryParam(uri, "kennelId");
        // A missing page defaults to "1". The same default is repeated in choices and transfer.
        String page = queryParam(uri, "page").isEmpty() ? "1" : queryParam(uri, "page");
        String status = queryParam(uri, "status");
        // With no kennel filter the user must first choose an owner profile. With a filter the
        // editor opens directly for that kennel, without a dogId.
        ui.button(ui.body, "Добавить собаку", () -> ui.navigate(kennelId.isEmpty() ? "/account/dogs/new" : editor(kennelId, "")));
        ui.button(ui.body, "Данные частного продавца", () -> ui.navigate("/account/dogs/profile"));
        if(kennelId.isEmpty()){
            ui.button(ui.body,"Все назначения",()->ui.navigate("/account/dogs"));
            ui.button(ui.body,"Мои объявления о продаже",()->ui.navigate("/account/dogs?purpose=FOR_SALE"));
            ui.button(ui.body,"Мои собаки для вязки",()->ui.navigate("/account/dogs?purpose=FOR_BREEDING"));
        }
        if (!kennelId.isEmpty()) {
            ui.button(ui.body, "Все мои объявления", () -> ui.navigate("/account/dogs"));
            // statuses and labels are parallel arrays, and the spinner position indexes both.
            // Picking position 0 sends an empty status, which the list query treats as no status
            // filter.
            String[] statuses = {"", "AVAILABLE", "RESERVED", "SOLD","RETIRED"};
            String[] labels = {"Все статусы", "Доступна", "Забронирована", "Продана","Убрана из каталога"};
            Spinner statusFilter = ui.choice(ui.body, "Статус собак", "dogStatusFilter", labels, statuses, status);
            // list(kennelId) already holds "?kennelId=" here, so appending "&status=" forms a
            // valid query.
            ui.button(ui.body, "Показать", () -> ui.navigate(list(kennelId)+"&status="+statuses[statusFilter.getSelectedItemPosition()]));
        }
        get("section=list&kennelId=" + ui.enc(kennelId) + "&page=" + ui.enc(page)+"&status="+ui.enc(status)+"&purpose="+(queryParam(uri,"purpose").isEmpty()?"ALL":ui.enc(queryParam(uri,"purpose"))), data -> {
            JSONArray items = data.getJSONArray("items");
            if (items.length() == 0) ui.text(ui.body, "На этой странице собак нет", 18, false);
            for (int i = 0; i < items.length(); i++) {
                JSONObject dog = items.getJSONObject(i);
                // Each card uses the dog's own kennelId rather than the filter, so edit and
                // publish work from the unfiltered list.
                String dogId = jsonString(dog, "id");
                String dogKennelId = jsonString(dog, "kennelId");
                LinearLayout card = ui.card();
                ui.photoOwned(card, jsonString(dog,"photoUrl"));
                ui.text(card, jsonString(dog, "name").isEmpty() ? "Без клички" : jsonString(dog, "name"), 22, true);
                ui.text(card, jsonString(dog, "breedName"), 17, false);
                ui.text(card, jsonString(dog, "kennelName"), 17, true);
                ui.text(card, dogStatus(jsonString(dog, "status")), 17, true);
                ui.button(card, "Редактировать собаку", () -> ui.navigate(editor(dogKennelId, dogId)));
                ui.button(card, "Публикация или продление продажи", () -> ui.navigate("/account/checkout?action=publish&kennelId="+ui.enc(dogKennelId)+"&dogId="+ui.enc(dogId)));
                ui.button(card, "Прикрепить к другому питомнику", () -> ui.navigate("/account/dog-transfer?dogId=" + ui.enc(dogId)));
                ui.button(card, "Публичная карточка", () -> ui.navigate("/dogs/" + ui.enc(dogId)));
            }
            ui.pages(data, uri);
        });
    }

    /**
     * Known codes map to the same labels as the status spinner. Any other code is shown unchanged.
     */
    private String dogStatus(String status){
        return switch(status){
            case "AVAILABLE"->"Доступна";
            case "RESERVED"->"Забронирована";
            case "SOLD"->"Продана";
            case "RETIRED"->"Убрана из каталога";
            default->status;
        };
    }

    /**
     * Lists the owner profiles from section=choices, one page at a time. Each profile button opens
     * the editor for that profile and carries over any dogId from the current URI.
     */
    private void choices(Uri uri) { get("section=choices&page=" + ui.enc(queryParam(uri, "page").isEmpty() ? "1" : queryParam(uri, "page")), data -> {
        ui.text(ui.body, "Выберите профиль владельца", 22, true);
        JSONArray kennels = data.getJSONArray("items");
        for (int i = 0; i < kennels.length(); i++) {
            JSONObject kennel = kennels.getJSONObject(i);
            ui.button(ui.body, jsonString(kennel, "name") + " · " + jsonString(kennel, "city"), () -> ui.navigate(editor(jsonString(kennel, "id"), queryParam(uri, "dogId"))));
        }
        JSONObject personal = data.optJSONObject("personal");
        // The personal profile is optional. The fill-in-seller-data button appears only when there
        // are no kennels on this page and no personal profile.
        if (personal != null) ui.button(ui.body, "Добавить от частного владельца", () -> ui.navigate(editor(jsonString(personal, "id"), queryParam(uri, "dogId"))));
        if (kennels.length() == 0 && personal == null) ui.button(ui.body, "Заполнить данные частного продавца", () -> ui.navigate("/account/dogs/profile"));
        ui.button(ui.body, "Создать питомник", () -> ui.navigate("/account/profile-editor?kind=kennel"));
        ui.pages(data, uri);
    }); }

    /**
     * Returns false when no save is pending. Otherwise it shows a warning, a link to target and a
     * checkbox, and returns true. The discard button clears the draft and re-renders only after
     * the checkbox is ticked. This keeps a save with an unknown outcome from being sent again by
     * mistake.
     */
    private boolean pending(String target) {
        if (!"yes".equals(ui.remembered("savePending", ""))) return false;
        ui.text(ui.body, "Результат не подтверждён. Проверьте список собак перед новой отправкой. Автоматического повтора нет.", 18, true);
        ui.button(ui.body, "Проверить мои объявления", () -> ui.navigate(target));
        CheckBox accepted = new CheckBox(ui.activity);
        accepted.setText("Я проверил результат и хочу перечитать данные");
        ui.body.addView(accepted);
        ui.button(ui.body, "Отбросить черновик и перечитать", () -> {
            if (!accepted.isChecked()) { accepted.setError("Сначала проверьте результат"); return; }
            ui.clearDraft(); ui.render();
        });
        return true;
    }

    /**
     * When seller is true, the ternary sends only "section=seller", with no kennel or dog.
     * Otherwise it sends the editor section with both ids.
     */
    private void form(Uri uri, boolean seller) {
        String kennelId = queryParam(uri, "kennelId");
        String dogId = queryParam(uri, "dogId");
        String returnTo = list(kennelId);
        ui.button(ui.body, "К списку собак", () -> ui.navigate(returnTo));
        // Stops before fetching, so a pending save is never shown over a freshly loaded form.
        if (pending(returnTo)) return;
        get(seller ? "section=seller" : "section=editor&kennelId=" + ui.enc(kennelId) + "&dogId=" + ui.enc(dogId), data -> {
            // The remembered revision and status take priority over the server's values, so a
            // draft keeps the revision it started from. The check further down compares that value
            // with the fresh server revision.
            String revision = ui.remembered("revision", jsonString(data, "revision"));
            final String originalStatus = ui.remembered("expectedStatus", jsonString(data, "expectedStatus"));
            if (!seller) {
                // If the server answers for a different kennel or dog than the one requested, the
                // response is rejected by throwing JSONException instead of building a form for
                // the wrong dog.
                if (!kennelId.equals(jsonString(data.getJSONObject("kennel"), "id")) || !dogId.equals(jsonString(data, "dogId"))) throw new JSONException("Dog scope changed");
                ui.text(ui.body, jsonString(data.getJSONObject("kennel"), "name"), 22, true);
                // Only the dog editor stores revision and status. The seller form keeps neither.
                ui.remember("revision", () -> revision);
                ui.remember("expectedStatus", () -> originalStatus);
                if (!revision.equals(jsonString(data, "revision"))) ui.text(ui.body, "Карточка изменилась. Сверьте черновик и перечитайте форму перед записью.", 18, true).setTextColor(0xFF9C3528);
            }
            ui.text(ui.body, seller ? "Данные частного продавца" : dogId.isEmpty() ? "Новая собака" : "Карточка собаки", 23, true);
            NativeFormFields fields = new NativeFormFields(ui);
            fields.render(data.getJSONArray("fields"));
            // A one-element array lets the click lambda reach the button that the same call
            // creates.
            final Button[] saveButton = new Button[1];
            saveButton[0] = ui.button(ui.body, seller ? "Сохранить данные продавца" : "Сохранить собаку", () -> {
                JSONObject payload = seller ? ui.formPayload("action", "seller") :
                        ui.formPayload("action", "save", "kennelId", kennelId, "dogId", dogId);
                // The flag is stored before the button is disabled and the request is sent. If
                // storing fails, nothing is posted. If the response never arrives, the flag stays
                // set and pending takes over on the next render.
                if (!ui.rememberNow("savePending", "yes")) return;
                saveButton[0].setEnabled(false);
                ui.request("/api/mobile/dogs", payload, response -> {
                    boolean saved = response.optBoolean("ok");
                    // On a refusal the flag is cleared and the button enabled again, so the user
                    // can fix the field errors and retry.
                    if (!saved) {
                        ui.rememberNow("savePending", "");
                        saveButton[0].setEnabled(true);
                        ui.text(ui.body, jsonString(response, "error"), 17, true);
                        ui.fieldErrors(response.optJSONObject("fields"));
                        return;
                    }
                    ui.clearDraft();
                    Toast.makeText(ui.activity, jsonString(response, "message"), Toast.LENGTH_LONG).show();
                    // A seller save goes on to the editor for the returned kennelId to add a dog.
                    // A dog save returns to the list.
                    ui.navigate(seller ? editor(jsonString(response, "kennelId"), "") : list(kennelId));
                }, this.ui::render);
            });
            // Deletion is offered only for an existing dog in the editor, not for new dogs or the
            // seller form.
            if (!seller && !dogId.isEmpty()) {
                ui.text(ui.body, "Удаление: при наличии истории карточка будет убрана из каталога с сохранением обращений. Забронированных и проданных собак удалить нельзя.", 16, false);
                ui.text(ui.body, "Для удаления введите УДАЛИТЬ", 16, true);
                EditText confirm = new EditText(ui.activity); confirm.setContentDescription("Для удаления введите УДАЛИТЬ"); ui.body.addView(confirm);
                ui.button(ui.body, "Удалить или убрать из каталога", () -> {
                    // The typed text is trimmed and then must equal "УДАЛИТЬ" exactly, with
                    // matching case.
                    if (!confirm.getText().toString().trim().equals("УДАЛИТЬ")) { confirm.setError("Введите УДАЛИТЬ"); return; }
                    if (!ui.rememberNow("savePending", "yes")) return;
                    // Sends the revision the draft started from, not necessarily the one just
                    // fetched.
                    ui.request("/api/mobile/dogs", ui.json("action", "delete", "kennelId", kennelId, "dogId", dogId, "revision", revision, "confirm", "УДАЛИТЬ"), response -> {
                        boolean deleted = response.optBoolean("ok");
                        if(!deleted){ui.rememberNow("savePending", "");ui.text(ui.body, jsonString(response, "error"), 17, true);return;}
                        ui.clearDraft();
                        Toast.makeText(ui.activity, jsonString(response, "message"), Toast.LENGTH_LONG).show();
                        ui.navigate(returnTo);
                    }, this.ui::render);
                });
            }
            // Lets the user throw away the local draft and reload the form from the server.
            ui.button(ui.body, "Отбросить черновик и перечитать форму", () -> { ui.clearDraft(); ui.render(); });
        });
    }

    /**
     * The dogId comes from the query or from the path. For "/account/dogs/abc/kennel" the segments
     * are account, dogs, abc, kennel, so there are 4 of them and segment 2 gives "abc".
     */
    private void transfer(Uri uri) {
        String requestedDogId=queryParam(uri,"dogId");
        if(requestedDogId.isEmpty() && uri.getPathSegments().size()==4)requestedDogId=uri.getPathSegments().get(2);
        final String dogId=requestedDogId;
        get("section=transfer&dogId="+ui.enc(dogId)+"&page="+ui.enc(queryParam(uri,"page").isEmpty()?"1":queryParam(uri,"page")),data->{
            ui.text(ui.body,"Перенести: "+jsonString(data.getJSONObject("dog"),"name"),22,true);
            ui.text(ui.body,"История остаётся доступной. Перенос запрещён при активных заявках, бронировании, связи с помётом или превышении лимита питомника.",17,false);
            JSONArray kennels=data.getJSONArray("items");
            if(kennels.length()==0)ui.text(ui.body,"Подходящих питомников на этой странице нет",17,false);
            for(int i=0;i<kennels.length();i++){
                // Each kennel gets its own card with its own checkbox, so confirming one kennel
                // does not enable a transfer to another.
                JSONObject kennel=kennels.getJSONObject(i); LinearLayout row=ui.card();
                ui.text(row,jsonString(kennel,"name"),21,true);
                CheckBox accepted=new CheckBox(ui.activity); accepted.setText("Подтверждаю перенос в этот питомник"); row.addView(accepted);
                final Button[] transferButton=new Button[1];
                transferButton[0]=ui.button(row,"Прикрепить к этому питомнику",()->{
                    if(!accepted.isChecked()){ accepted.setError("Подтвердите выбранный питомник"); return; }
                    // Transfers do not use savePending. Disabling the button only blocks repeat
                    // taps until a refusal enables it again.
                    transferButton[0].setEnabled(false);
                    ui.request("/api/mobile/dogs", ui.json("action","transfer","dogId",dogId,"kennelId",jsonString(kennel,"id")),response->{
                        if(!response.optBoolean("ok")){ui.text(ui.body,jsonString(response,"error"),17,true);transferButton[0].setEnabled(true);return;}
                        ui.clearDraft();
                        Toast.makeText(ui.activity,jsonString(response,"message"),Toast.LENGTH_LONG).show();
                        // After a transfer the list opens filtered to the target kennel.
                        ui.navigate(list(jsonString(kennel,"id")));
                    },this.ui::render);
                });
            }
            ui.pages(data,uri); ui.button(ui.body,"Все мои объявления",()->ui.navigate("/account/dogs"));
        });
    }

}
