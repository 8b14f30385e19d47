/*
 * Builds the litter screens from the URI path: a public calendar of planned litters, the user's
 * followed litters, a litter detail page, a chooser for the owner's profile, the owner's litter
 * list and a plan editor. render picks the screen. Each screen requests JSON through the shared
 * NativeMarketplace and adds its views to the body inside the callback. Follow toggles post
 * straight to the litters endpoint. Editor writes go through send, which lets only one request run
 * at a time and navigates to the owner's list once one succeeds.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every litter route and keeps a single write-in-progress flag across editor
 * actions.
 */
final class NativeLitterScreens {
    /**
     * Host that supplies the views, the requests, navigation, drafts and remembered values used by
     * every screen here.
     */
    private final NativeMarketplace ui;
    /**
     * Set by send and cleared only by a response without ok; save, birth and cancel all share it.
     */
    private boolean writing;
    NativeLitterScreens(NativeMarketplace ui) { this.ui = ui; }
    /**
     * Routing check. The string literal comes first in each equals, and startsWith runs only after
     * the null check, so a null path returns false.
     */
    static boolean supports(String p){ return "/litters".equals(p) || (p != null && p.startsWith("/litters/")) || "/account/litters".equals(p) || "/account/litter-editor".equals(p); }
    private String jsonString(org.json.JSONObject o,String k){ return ui.s(o,k); }
    private String queryParam(Uri u,String n){ return ui.query(u,n); }
    /**
     * Every read goes to the litters endpoint with no body; on failure the current screen is
     * rendered again through ui::render.
     */
    private void get(String q, NativeMarketplace.Loaded done){ ui.request("/api/mobile/litters?"+q,null,done,ui::render); }
    private String owned(String kennelId){ return "/account/litters?kennelId="+ui.enc(kennelId); }
    /**
     * The create flag is encoded as "yes" or "no" because editor compares the creating parameter
     * against "yes".
     */
    private String edit(String kennelId,String id,boolean create){ return "/account/litter-editor?kennelId="+ui.enc(kennelId)+"&id="+ui.enc(id)+"&creating="+(create?"yes":"no"); }
    /**
     * Parses the first ten characters as an ISO date and prints it as day, full Russian month name
     * and year. Any exception, such as a short, null or malformed value, returns the input
     * unchanged.
     */
    private String date(String v){ try { return LocalDate.parse(v.substring(0,10)).format(DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("ru","RU"))); } catch(Exception ignored){ return v; } }
    void render(Uri uri){
        // kennelId is read here only to choose, on /account/litters, between the profile chooser
        // (when empty) and the owner list.
        ui.text(ui.toolbar,"Помёты",25,true); String p=uri.getPath(),kennelId=queryParam(uri,"kennelId");
        if("/account/litter-editor".equals(p)){ editor(uri); return; }
        if("/account/litters".equals(p)){ if(kennelId.isEmpty()) profiles(uri); else mine(uri); return; }
        // These three navigation buttons appear only on public screens, because both account paths
        // return above.
        ui.button(ui.body,"Все планы",()->ui.navigate("/litters")); ui.button(ui.body,"Мои подписки",()->ui.navigate("/litters?following=1")); ui.button(ui.body,"Мои помёты",()->ui.navigate("/account/litters"));
        // The detail id is the last path segment, and the response's signedIn decides whether
        // follow buttons may appear.
        if(p.startsWith("/litters/")){ get("section=detail&id="+ui.enc(uri.getLastPathSegment()),r->card(r.getJSONObject("item"),r.optBoolean("signedIn"))); return; }
        // page falls back to "1" when absent; following=1 switches from the calendar to the
        // subscription feed.
        String page=queryParam(uri,"page").isEmpty()?"1":queryParam(uri,"page"); boolean follow="1".equals(queryParam(uri,"following"));
        // A followed item without a "card" object is no longer published, so it gets a placeholder
        // card that only offers unfollowing (current=true).
        if(follow) get("section=following&page="+ui.enc(page),r->{ JSONArray a=r.getJSONArray("items"); if(a.length()==0) ui.text(ui.body,"Подписок пока нет",18,false); for(int i=0;i<a.length();i++){ org.json.JSONObject it=a.getJSONObject(i), c=it.optJSONObject("card"); if(c!=null) card(c,true); else { LinearLayout box=ui.card(); ui.text(box,"Помёт больше не опубликован",18,true); follow(box,jsonString(it,"id"),true); } } ui.pages(r,uri); });
        else get("section=calendar&page="+ui.enc(page)+"&breed="+ui.enc(queryParam(uri,"breed")),r->{
            // Builds parallel arrays, slugs in s and names in n, each breeds+1 long. Index 0 holds
            // an empty slug labelled as any breed.
            ui.text(ui.body,"Подпишитесь, чтобы получать уведомления об изменении даты, рождении щенков или отмене плана.",17,false); JSONArray b=r.getJSONArray("breeds"); String[] s=new String[b.length()+1],n=new String[s.length]; s[0]=""; n[0]="Любая порода"; for(int i=0;i<b.length();i++){ s[i+1]=jsonString(b.getJSONObject(i),"slug"); n[i+1]=jsonString(b.getJSONObject(i),"name"); }
            // The spinner position indexes s directly, so choosing position 0 navigates with an
            // empty breed value.
            Spinner breed=ui.choice(ui.body,"Порода в календаре","calendarBreed",n,s,queryParam(uri,"breed")); ui.button(ui.body,"Показать планы",()->ui.navigate("/litters?breed="+ui.enc(s[breed.getSelectedItemPosition()])));
            JSONArray a=r.getJSONArray("items"); if(a.length()==0) ui.text(ui.body,"Планов на этой странице нет",18,false); for(int i=0;i<a.length();i++) card(a.getJSONObject(i),r.optBoolean("signedIn")); ui.pages(r,uri); });
    }
    /**
     * A born litter shows its birthDate; any other status shows expectedDate. Owners get an edit
     * button only while the status is planned. Signed-in non-owners get a follow toggle when they
     * already follow or the litter is planned, so an unfollowed born or cancelled litter shows no
     * button.
     */
    private void card(org.json.JSONObject it,boolean signed){ LinearLayout c=ui.card(); String st=jsonString(it,"status"), id=jsonString(it,"id"); ui.text(c,jsonString(it,"breedName"),22,true); ui.text(c,jsonString(it,"kennelName")+" · "+jsonString(it,"city"),17,false); ui.text(c,st.equals("born")?"Щенки родились":st.equals("cancelled")?"План отменён":"Планируемый помёт",18,true); String d=jsonString(it,st.equals("born")?"birthDate":"expectedDate"); if(!d.isEmpty()) ui.text(c,date(d),18,false); ui.text(c,jsonString(it,"about"),17,false); ui.button(c,"Подробнее о помёте",()->ui.navigate("/litters/"+ui.enc(id))); if(!jsonString(it,"kennelSlug").isEmpty()) ui.button(c,"Питомник",()->ui.navigate("/kennels/"+ui.enc(jsonString(it,"kennelSlug")))); if(it.optBoolean("owner")){ if(st.equals("planned")) ui.button(c,"Изменить свой план",()->ui.navigate(edit(jsonString(it,"kennelId"),id,false))); } else if(signed&&(it.optBoolean("following")||st.equals("planned"))) follow(c,id,it.optBoolean("following")); }
    /**
     * The one-element array lets the click lambda reach the button it belongs to. The button is
     * disabled on tap to block repeats. Whatever ok says, the toast shows message or error and the
     * screen is rendered again.
     */
    private void follow(LinearLayout box,String id,boolean current){ Button[] b=new Button[1]; b[0]=ui.button(box,current?"Отменить подписку":"Подписаться на уведомления",()->{ b[0].setEnabled(false); ui.request("/api/mobile/litters",ui.json("action",current?"unfollow":"follow","id",id),r->{ Toast.makeText(ui.activity,jsonString(r,r.optBoolean("ok")?"message":"error"),Toast.LENGTH_LONG).show(); ui.render(); },ui::render); }); }
    /**
     * Each kennel choice and the optional personal profile leads to the owned list for that id.
     * The hint text appears only when both are absent.
     */
    private void profiles(Uri uri){ ui.request("/api/mobile/dogs?section=choices&page="+ui.enc(queryParam(uri,"page").isEmpty()?"1":queryParam(uri,"page")),null,r->{ ui.text(ui.body,"Выберите свой профиль заводчика",22,true); JSONArray a=r.getJSONArray("items"); for(int i=0;i<a.length();i++){ org.json.JSONObject k=a.getJSONObject(i); ui.button(ui.body,jsonString(k,"name"),()->ui.navigate(owned(jsonString(k,"id")))); } org.json.JSONObject p=r.optJSONObject("personal"); if(p!=null) ui.button(ui.body,"Частный владелец",()->ui.navigate(owned(jsonString(p,"id")))); if(a.length()==0&&p==null) ui.text(ui.body,"Сначала заполните профиль заводчика или частного продавца",17,false); ui.button(ui.body,"Данные частного продавца",()->ui.navigate("/account/dogs/profile")); ui.button(ui.body,"Мои питомники",()->ui.navigate("/account/profile-info?kind=kennel")); ui.pages(r,uri); },ui::render); }
    /**
     * A new plan gets a random UUID generated on the device when the button is tapped, and the
     * editor is opened with creating=yes.
     */
    private void mine(Uri uri){ String kennelId=queryParam(uri,"kennelId"); ui.button(ui.body,"Другой профиль",()->ui.navigate("/account/litters")); ui.button(ui.body,"Добавить план помёта",()->ui.navigate(edit(kennelId,UUID.randomUUID().toString(),true)));
        get("section=owned&kennelId="+ui.enc(kennelId)+"&page="+ui.enc(queryParam(uri,"page").isEmpty()?"1":queryParam(uri,"page")),r->{ ui.text(ui.body,jsonString(r.getJSONObject("kennel"),"name"),22,true); JSONArray a=r.getJSONArray("items"); if(a.length()==0) ui.text(ui.body,"Помётов пока нет",18,false); for(int i=0;i<a.length();i++){ org.json.JSONObject it=a.getJSONObject(i); LinearLayout c=ui.card(); boolean active=it.optBoolean("isPlanned")&&!it.optBoolean("cancelled"); ui.text(c,jsonString(it.optJSONObject("breed"),"name"),21,true); ui.text(c,it.optBoolean("cancelled")?"Отменённый":active?"Плановый":"Состоявшийся",18,true); ui.text(c,date(jsonString(it,active?"expectedEnd":"birthDate")),17,false); ui.text(c,jsonString(it,"about"),17,false); ui.text(c,"Кобели: "+it.optInt("puppiesM")+" · Суки: "+it.optInt("puppiesF")+" · Подписчики: "+it.optInt("subscribers"),16,false); if(it.optJSONObject("sireDog")!=null) ui.text(c,"Отец: "+jsonString(it.getJSONObject("sireDog"),"name"),16,false); if(it.optJSONObject("damDog")!=null) ui.text(c,"Мать: "+jsonString(it.getJSONObject("damDog"),"name"),16,false); if(active) ui.button(c,"Изменить план / отметить рождение",()->ui.navigate(edit(kennelId,jsonString(it,"id"),false))); if(it.optBoolean("publicProfile")) ui.button(c,"Публичный помёт",()->ui.navigate("/litters/"+ui.enc(jsonString(it,"id")))); } ui.pages(r,uri); });
    }
    private void editor(Uri uri){ String kennelId=queryParam(uri,"kennelId"),id=queryParam(uri,"id"),creating=queryParam(uri,"creating");
        // The back button returns to the owned list for the same kennelId.
        ui.button(ui.body,"Мои помёты",()->ui.navigate(owned(kennelId))); get("section=editor&kennelId="+ui.enc(kennelId)+"&id="+ui.enc(id)+"&creating="+ui.enc(creating),r->{
            // The response is rejected by throwing when its kennelId or id differs from the
            // request. revision comes from ui.remembered with the server value as fallback and is
            // registered again under the same key, so the birth and cancel payloads send that
            // value.
            if(!kennelId.equals(jsonString(r,"kennelId"))||!id.equals(jsonString(r,"id"))) throw new JSONException("Litter scope changed"); String revision=ui.remembered("revision",jsonString(r,"revision")); ui.remember("revision",()->revision);
            ui.text(ui.body,creating.equals("yes")?"Новый план помёта":"Изменить план помёта",23,true);
            ui.text(ui.body,r.optBoolean("published")?"План опубликованного профиля появится в календаре.":"План появится в календаре после публикации профиля заводчика.",17,false);
            // send calls done only for a response without ok, so the save button is enabled again
            // only after a failed save.
            NativeFormFields fields=new NativeFormFields(ui); fields.render(r.getJSONArray("fields")); Button[] save=new Button[1]; save[0]=ui.button(ui.body,"Сохранить план помёта",()->{save[0].setEnabled(false); send(ui.formPayload("action","save","kennelId",kennelId,"id",id,"creating",creating),kennelId,()->save[0].setEnabled(true)); });
            // The birth section appears only for existing plans. The date field starts with the
            // server's "today" value, and pickDate can overwrite it.
            if(!creating.equals("yes")){ LinearLayout c=ui.card(); ui.text(c,"Дата рождения щенков",20,true); EditText date=new EditText(ui.activity); date.setContentDescription("Дата для отметки рождения"); date.setText(jsonString(r,"today")); date.setInputType(android.text.InputType.TYPE_CLASS_DATETIME|android.text.InputType.TYPE_DATETIME_VARIATION_DATE); c.addView(date); ui.button(c,"Выбрать дату рождения",()->fields.pickDate(date));
                // Nothing is sent until the checkbox is ticked. The payload carries the remembered
                // revision and the raw text of the date field.
                CheckBox confirm=new CheckBox(ui.activity); confirm.setText("Подтверждаю рождение; подписчики получат уведомление"); c.addView(confirm); ui.button(c,"Подтвердить рождение",()->{ if(!confirm.isChecked()){ confirm.setError("Подтвердите рождение"); return; } send(ui.json("action","born","kennelId",kennelId,"id",id,"creating","no","revision",revision,"birthDate",date.getText().toString()),kennelId,()->{}); });
                // Unlike the birth controls, the cancel checkbox and button go into the body
                // rather than the card.
                CheckBox cancel=new CheckBox(ui.activity); cancel.setText("Подтверждаю отмену плана и уведомление подписчиков"); ui.body.addView(cancel); ui.button(ui.body,"Отменить план помёта",()->{ if(!cancel.isChecked()){ cancel.setError("Подтвердите отмену"); return; } send(ui.json("action","cancel","kennelId",kennelId,"id",id,"creating","no","revision",revision),kennelId,()->{}); }); }
            // Clears the local draft, then renders again, which fetches the editor data from the
            // server anew.
            ui.button(ui.body,"Отбросить черновик и перечитать",()->{ ui.clearDraft(); ui.render(); }); });
    }
    // Only one write request at a time; the flag is released again on a failed response.
    private void send(JSONObject payload,String kennelId,Runnable done){ if(writing)return; writing=true; ui.request("/api/mobile/litters",payload,r->{ if(!r.optBoolean("ok")){writing=false; ui.text(ui.body,jsonString(r,"error"),17,true); ui.fieldErrors(r.optJSONObject("fields")); done.run(); return;} ui.clearDraft(); Toast.makeText(ui.activity,jsonString(r,"message"),Toast.LENGTH_LONG).show(); ui.navigate(owned(kennelId)); },ui::render); }
}
