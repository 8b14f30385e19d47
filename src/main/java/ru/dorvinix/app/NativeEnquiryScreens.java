/*
 * Renders three service-enquiry screens inside the shared NativeMarketplace ui: a paged list, one
 * enquiry's detail with a close action, and a form for a new enquiry. render picks the screen from
 * the URI path. Each screen fetches JSON from /api/mobile/enquiries through ui.request and builds
 * cards and buttons in the callback. The form keeps a remembered "savePending" flag that is set
 * before sending and cleared on refusal, so a submission with an unknown outcome blocks the next
 * one.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEnquiryScreens {
    private final NativeMarketplace ui;
    NativeEnquiryScreens(NativeMarketplace ui) { this.ui = ui; }
    /**
     * Accepts the two fixed paths plus a detail path with exactly one id segment of letters,
     * digits, "_" or "-": "/service-requests/ab_1" matches, but "/service-requests/a/b" does not;
     * the literal-first equals calls make a null path return false.
     */
    static boolean supports(String path) { return "/account/enquiry".equals(path) || "/service-requests".equals(path) || (path != null && path.matches("/service-requests/[a-zA-Z0-9_-]+")); }
    void render(Uri uri) {
        ui.text(ui.toolbar, "Запросы на услуги", 25, true);
        if (uri.getPath().equals("/account/enquiry")) { form(uri); return; }
        // "/service-requests/42" has the segments ["service-requests","42"], so two segments means
        // detail, while the list path has only one.
        if (uri.getPathSegments().size()==2) { detail(uri.getLastPathSegment()); return; }
        // A missing or empty page parameter falls back to page "1".
        String page=ui.query(uri,"page").isEmpty()?"1":ui.query(uri,"page");
        ui.request("/api/mobile/enquiries?page="+ui.enc(page), null, p-> {
            // An empty list shows a placeholder but still reaches the pagination call below.
            JSONArray items=p.getJSONArray("items"); if(items.length()==0) ui.text(ui.body,"Запросов пока нет",18,false);
            // Any status other than exactly "CLOSED" is shown as open.
            for(int i=0;i<items.length();i++){ JSONObject item=items.getJSONObject(i); LinearLayout c=ui.card(); ui.text(c,s(item,"subject"),22,true); ui.text(c,s(item,"providerName")+" · "+s(item,"customerName"),17,false); ui.text(c,s(item,"status").equals("CLOSED")?"Закрыт":"Открыт",17,true); ui.button(c,"Открыть запрос",()->ui.navigate("/service-requests/"+ui.enc(s(item,"id")))); }
            ui.pages(p,uri);
        }, ui::render);
    }
    private void detail(String id){
        ui.button(ui.body,"Все запросы на услуги",()->ui.navigate("/service-requests"));
        ui.request("/api/mobile/enquiries?id="+ui.enc(id), null, p-> {
            JSONObject e=p.getJSONObject("item"); LinearLayout c=ui.card(); ui.text(c,s(e,"subject"),23,true); ui.text(c,s(e,"providerName")+" · "+s(e,"customerName"),18,false); ui.text(c,s(e,"body"),18,false); ui.text(c,s(e,"status").equals("CLOSED")?"Запрос закрыт":"Запрос открыт",18,true);
            // The chat link reuses the enquiry id under the SERVICE conversation type.
            ui.button(c,"Обсудить в чате",()->ui.navigate("/messages/SERVICE/"+ui.enc(id))); ui.button(c,"Профиль поставщика",()->ui.navigate("/services/"+ui.enc(s(e,"providerSlug"))));
            // After a successful close the current screen is rendered again, so the close button
            // disappears; a refused close shows the server's error in the card.
            if(!s(e,"status").equals("CLOSED")) ui.button(c,"Закрыть запрос",()->ui.confirm("Закрыть этот запрос на услугу?",()->ui.request("/api/mobile/enquiries", ui.json("action","close","id",id), x->{ if(!x.optBoolean("ok")){ui.text(c,s(x,"error"),18,true);return;} ui.render(); }, ui::render)));
        }, ui::render);
    }
    private void form(Uri uri) {
        String providerId=ui.query(uri,"providerId");
        String offerId=ui.query(uri,"offerId");
        ui.button(ui.body,"Проверить мои запросы",()->ui.navigate("/service-requests"));
        // providerId and offerId are sent even when empty, because ui.query returns "" for absent
        // parameters.
        ui.request("/api/mobile/enquiries?section=new&providerId="+ui.enc(providerId)+"&offerId="+ui.enc(offerId), null, p -> {
            JSONObject provider=p.getJSONObject("profile");
            ui.text(ui.body,s(provider,"name"),23,true);
            // Your own profile stops here, before the pending check and the form are built.
            if(provider.optBoolean("own")) { ui.text(ui.body,"Нельзя отправить запрос своему профилю",18,true); return; }
            // A previous submission whose outcome is unknown blocks the form until the user confirms and resets it.
            if ("yes".equals(ui.remembered("savePending", ""))) {
                ui.text(ui.body, "Результат не подтверждён. Проверьте мои запросы и чат перед новой отправкой.", 18, true);
                // The reset below runs only when this box is ticked; otherwise the box shows an
                // error and nothing changes.
                CheckBox checked=new CheckBox(ui.activity); checked.setText("Я проверил запросы и хочу заполнить форму заново"); ui.body.addView(checked);
                ui.button(ui.body, "Перечитать форму", () -> {
                    if(!checked.isChecked()){checked.setError("Проверьте результат");return;}
                    ui.clearDraft(); ui.render();
                });
                return;
            }
            JSONObject offer=p.optJSONObject("offer");
            if(offer!=null) ui.text(ui.body,s(offer,"name"),20,true);
            // When an offer exists, its name is the subject's initial text.
            EditText subject=ui.field(ui.body,"Тема запроса","subject",120,offer!=null?s(offer,"name"):"",false); EditText body=ui.field(ui.body,"Ваше сообщение","body",3000,"",false);
            // A one-element array lets the lambdas change the flag, so a second tap is ignored
            // while a request is in flight.
            boolean[] busy={false};
            ui.button(ui.body,"Отправить запрос на услугу",()->{
                // Subject is checked before body, so only the first empty field is flagged on each
                // tap.
                if(busy[0])return; if(subject.getText().toString().trim().isEmpty()){subject.setError("Укажите тему");subject.requestFocus();return;} if(body.getText().toString().trim().isEmpty()){body.setError("Напишите сообщение");body.requestFocus();return;}
                JSONObject req=ui.formPayload("action","create","providerId",providerId,"offerId",offerId);
                // The flag is persisted before sending; if that fails, nothing is sent. If the app
                // dies mid-request, "yes" stays and the next render shows the blocking notice.
                if(!ui.rememberNow("savePending", "yes")) return;
                busy[0]=true; ui.request("/api/mobile/enquiries", req, r -> {
                    // A refusal clears the pending flag and re-enables the button so the user can
                    // correct and resend.
                    if(!r.optBoolean("ok")) {
                        ui.rememberNow("savePending", "");
                        ui.text(ui.body,s(r,"error"),18,true);
                        busy[0]=false;
                        return;
                    }
                    ui.clearDraft();
                    String target=s(r,"redirectTo");
                    // redirectTo is followed only when it points to a service chat; any other
                    // value goes to the list.
                    ui.navigate(target.startsWith("/messages/SERVICE/")?target:"/service-requests");
                }, ui::render);
            });
        }, ui::render);
    }
    private String s(JSONObject o,String k){return ui.s(o,k);}
}
