/*
 * Builds the catalog filter form for one of three modes: dogs, kennels, or services when the mode
 * is neither. It turns the user's choices into a catalog URL and hands it to the marketplace for
 * navigation. The constructor reads starting values from the current URI and passes each widget's
 * key to the marketplace's remember and remembered calls. The breed, region and category pickers
 * stay disabled until options() supplies their lists. choose and chooseCategory open dialogs that
 * edit the breeds, regions and category fields, and apply validates prices, rebuilds the query
 * from those fields and the widgets, then navigates.
 */
package ru.dorvinix.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCatalogFilters {
    /**
     * Query values in the same order as the spinner labels built in the constructor; apply reads
     * them by selected position, so labels and values must keep the same length and order.
     */
    private static final String[] PURPOSE = {"FOR_SALE", "FOR_BREEDING", "BOTH", "ALL"};
    /**
     * The empty first entries mean any: add skips empty values, so choosing them leaves gender or
     * age out of the URL.
     */
    private static final String[] GENDER = {"", "MALE", "FEMALE"}, AGE = {"", "0-3", "3-6", "6-12", "12-24", "24-"};
    private static final String[] SORT = {"new", "price-asc", "price-desc"};
    private final NativeMarketplace m;
    private final Uri uri;
    private final boolean dogs;
    private final boolean kennels;
    private final EditText search, city, minPrice, maxPrice;
    private final Spinner purpose, gender, age, sort;
    private final CheckBox verified, sale, reviews, breeders;
    /**
     * Breed slugs and region names in insertion order without duplicates; apply joins each set
     * into one comma-separated parameter.
     */
    private final LinkedHashSet<String> breeds, regions;
    private final Button breedButton, regionButton, categoryButton;
    private final String[] sortValues;
    private final NativeCatalogLocation nearby;
    /**
     * Selected service category value; the empty value is the all-services entry in
     * chooseCategory.
     */
    private String category;
    /**
     * These lists are replaced only by options(), which is also the only place that enables their
     * pickers.
     */
    private JSONArray breedOptions = new JSONArray();
    private JSONArray regionOptions = new JSONArray();
    private JSONArray categoryOptions = new JSONArray();
    /**
     * The one open picker dialog; each picker calls dismiss first, so a new dialog replaces any
     * old one.
     */
    private AlertDialog editor;

    NativeCatalogFilters(NativeMarketplace marketplace, LinearLayout parent,
                         Uri currentUri, String mode) {
        m=marketplace;
        uri=currentUri;
        // Any mode other than dogs or kennels is treated as the services catalog.
        dogs=mode.equals("dogs");
        kennels=mode.equals("kennels");
        search=m.field(parent,"Поиск по каталогу","filter-q",100,m.query(uri,"q"),false);
        search.setSingleLine(true);
        city=m.field(parent,"Город","filter-city",100,m.query(uri,"city"),false);
        city.setSingleLine(true);
        LinearLayout panel=new LinearLayout(m.activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        String label=dogs?"Фильтры собак":kennels?"Фильтры питомников":"Фильтры услуг";
        Button toggle=m.button(parent,label,() -> panel.setVisibility(
            panel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));
        // The panel starts collapsed unless the remembered value is yes; the lambda registered
        // below reports the current visibility as yes or no.
        panel.setVisibility("yes".equals(m.remembered("filter-expanded","no"))?View.VISIBLE:View.GONE);
        m.remember("filter-expanded",() -> panel.getVisibility()==View.VISIBLE?"yes":"no");
        toggle.setContentDescription("Показать или скрыть "+label.toLowerCase(new Locale("ru","RU")));
        parent.addView(panel);
        purpose=dogs?m.choice(panel,"Назначение","filter-purpose",new String[]{
            "Для продажи","Для вязки","Продажа и вязка","Любое назначение"},PURPOSE,m.query(uri,"purpose")):null;
        // Both sets are filled before the buttons are built, so labels() can show their counts.
        breeds=selected("breed");
        regions=selected("region");
        breedButton=(dogs||kennels)?m.button(panel,"Породы",() -> choose(true)):null;
        regionButton=m.button(panel,"Регионы",() -> choose(false));
        if(breedButton!=null){
            breedButton.setEnabled(false);
            m.remember("filter-breed",() -> String.join(",",breeds));
        }
        regionButton.setEnabled(false);
        labels();
        m.remember("filter-region",() -> String.join(",",regions));
        // Read in every mode, but only the services form has a category button and sends this
        // value.
        category=m.remembered("filter-category",m.query(uri,"category"));
        categoryButton=(dogs||kennels)?null:m.button(panel,"Категория: все услуги",
            this::chooseCategory);
        if(categoryButton!=null){
            categoryButton.setEnabled(false);
            // Runs before any options arrive, so it shows all services for an empty category or
            // выбрана for any other; options() calls it again to show the real name.
            categoryLabel();
            m.remember("filter-category",() -> category);
        }
        gender=dogs?m.choice(panel,"Пол","filter-gender",new String[]{"Любой","Кобель","Сука"},
            GENDER,m.query(uri,"gender")):null;
        age=dogs?m.choice(panel,"Возраст","filter-age",new String[]{
            "Любой","До 3 месяцев","3–6 месяцев","6–12 месяцев","1–2 года","Старше 2 лет"},AGE,
            m.query(uri,"age")):null;
        minPrice=dogs?m.field(panel,"Цена от, ₽","filter-min",10,m.query(uri,"priceFrom"),true):null;
        maxPrice=dogs?m.field(panel,"Цена до, ₽","filter-max",10,m.query(uri,"priceTo"),true):null;
        // Dogs sort by date or price; kennels and services sort by date, rating or a count,
        // matching the labels passed to choice below.
        sortValues=dogs?SORT:kennels?new String[]{"new","rating","dogs"}:new String[]{"new","rating","services"};
        sort=m.choice(panel,"Сортировка","filter-sort",dogs?new String[]{
            "Сначала новые","Сначала дешевле","Сначала дороже"}:new String[]{
            "Сначала новые","По рейтингу",kennels?"По числу собак":"По числу услуг"},sortValues,
            m.query(uri,"sort"));
        verified=flag(panel,dogs||kennels?"Только проверенные питомники":"Только проверенные поставщики",
            "verified");
        sale=kennels?flag(panel,"Есть щенки на продажу","sale"):null;
        reviews=(dogs||kennels)?null:flag(panel,"Только с отзывами","reviews");
        breeders=(dogs||kennels)?null:flag(panel,"Услуги для заводчиков","breeders");
        nearby=new NativeCatalogLocation(m,this,panel,uri);
        m.button(parent,"Найти",this::apply);
        m.button(parent,"Сбросить фильтры",() -> m.resetCatalogFilters(uri.getPath()));
    }

    private CheckBox flag(LinearLayout panel, String text, String key){
        CheckBox box=new CheckBox(m.activity);
        box.setText(text);
        box.setTextSize(16);
        box.setTextColor(0xFF29251F);
        // Restores the remembered yes or no, passing yes as the fallback only when the URL carries
        // key=1; any other URL value falls back to unchecked.
        box.setChecked("yes".equals(m.remembered("filter-"+key,"1".equals(m.query(uri,key))?"yes":"no")));
        panel.addView(box);
        m.remember("filter-"+key,() -> box.isChecked()?"yes":"no");
        return box;
    }

    private LinkedHashSet<String> selected(String key){
        // Repeated parameters are joined first, so ?breed=a&breed=b,c becomes a,b,c and then the
        // set {a, b, c}; empty pieces from stray commas are dropped and repeats collapse.
        String base=String.join(",",uri.getQueryParameters(key));
        LinkedHashSet<String> values=new LinkedHashSet<>();
        for(String value:m.remembered("filter-"+key,base).split(",")) if(!value.isEmpty()) values.add(value);
        return values;
    }

    /**
     * A null object changes nothing; each list is taken only if present and within its cap (1000
     * breeds, 100 regions, 100 categories), otherwise the previous list and button state stay.
     */
    void options(JSONObject object){
        if(object==null) return;
        JSONArray breedArray=object.optJSONArray("breeds");
        JSONArray regionArray=object.optJSONArray("regions");
        if(breedButton!=null&&breedArray!=null&&breedArray.length()<=1000){
            breedOptions=breedArray;
            breedButton.setEnabled(true);
        }
        if(regionArray!=null&&regionArray.length()<=100){
            regionOptions=regionArray;
            regionButton.setEnabled(true);
        }
        JSONArray categories=object.optJSONArray("categories");
        if(categoryButton!=null&&categories!=null&&categories.length()<=100){
            categoryOptions=categories;
            categoryButton.setEnabled(true);
            categoryLabel();
        }
    }
    private void labels(){
        if(breedButton!=null) breedButton.setText("Породы: "+breeds.size());
        regionButton.setText("Регионы: "+regions.size());
    }
    private void categoryLabel(){
        // A category with no matching option row still shows as выбрана, so a value missing from
        // the list is kept rather than reset.
        String name=category.isEmpty()?"все услуги":"выбрана";
        for(int i=0;i<categoryOptions.length();i++){
            JSONObject row=categoryOptions.optJSONObject(i);
            if(row!=null&&category.equals(row.optString("value"))) name=row.optString("name");
        }
        categoryButton.setText("Категория: "+name);
    }
    private void chooseCategory(){
        // Slot 0 is the all-services entry with an empty value, so options shift by one; a null
        // row yields an empty name and value.
        String[] names=new String[categoryOptions.length()+1],values=new String[names.length];
        names[0]="Все услуги";
        values[0]="";
        int selected=0;
        for(int i=0;i<categoryOptions.length();i++){
            JSONObject row=categoryOptions.optJSONObject(i);
            names[i+1]=row==null?"":row.optString("name");
            values[i+1]=row==null?"":row.optString("value");
            // The last matching row wins, and no match leaves the all-services slot preselected.
            if(category.equals(values[i+1])) selected=i+1;
        }
        dismiss();
        editor=new AlertDialog.Builder(m.activity).setTitle("Категория услуг")
                .setSingleChoiceItems(names,selected,(dialog,which) -> {
                    // A tap applies the category and closes at once; Cancel leaves it unchanged.
                    category=values[which];
                    categoryLabel();
                    dialog.dismiss();
                })
                .setNegativeButton("Отмена",null).create();
        editor.show();
    }
    private void choose(boolean breed){
        JSONArray source=breed?breedOptions:regionOptions;
        // Edits a copy so Cancel discards changes; only Готово writes the copy back.
        LinkedHashSet<String> selectedCopy=new LinkedHashSet<>(breed?breeds:regions);
        LinearLayout panel=new LinearLayout(m.activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        EditText filter=new EditText(m.activity);
        filter.setSingleLine(true);
        filter.setHint(breed?"Поиск породы":"Поиск региона");
        panel.addView(filter);
        ListView list=new ListView(m.activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        DisplayMetrics screen=m.activity.getResources().getDisplayMetrics();
        // List height is a third of the screen height in dp, kept between 96 and 260; for example
        // 2400 px at density 3 is 800 dp, a third is 266, capped to 260 dp, which is 780 px.
        int dp=Math.min(260,Math.max(96,(int)(screen.heightPixels/screen.density/3)));
        panel.addView(list,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Math.round(dp*screen.density)));
        ArrayList<String> codes=new ArrayList<>();
        // One-element holder so the text watcher can call the same refresh runnable.
        Runnable[] refresh=new Runnable[1];
        refresh[0]=() -> {
            codes.clear();
            ArrayList<String> labels=new ArrayList<>();
            String text=filter.getText().toString().trim().toLowerCase(new Locale("ru","RU"));
            for(int i=0;i<source.length();i++){
                JSONObject row=source.optJSONObject(i);
                // Breed rows are objects with a name and a slug; region rows are plain strings
                // whose text is also the code.
                String name=breed?(row==null?"":row.optString("name")):source.optString(i);
                String code=breed?(row==null?"":row.optString("slug")):name;
                // Rows without a code are hidden; empty filter text matches every name, since any
                // string contains the empty string, and both sides are lowercased with the Russian
                // locale.
                if(code.isEmpty()||!name.toLowerCase(new Locale("ru","RU")).contains(text)) continue;
                labels.add(name);
                codes.add(code);
            }
            list.setAdapter(new ArrayAdapter<>(m.activity,
                    android.R.layout.simple_list_item_multiple_choice,labels));
            list.clearChoices();
            // List positions index the rebuilt codes list, and check marks come back from the
            // copy, so choices hidden by a filter are kept.
            for(int i=0;i<codes.size();i++) list.setItemChecked(i,selectedCopy.contains(codes.get(i)));
        };
        list.setOnItemClickListener((parent,view,position,id) -> {
            String code=codes.get(position);
            if(list.isItemChecked(position)){
                // Caps the selection at 450 breeds or 100 regions: a new code beyond the cap is
                // unchecked again with a toast, while re-checking an already selected code passes.
                if(selectedCopy.size()>=(breed?450:100)&&!selectedCopy.contains(code)){
                    list.setItemChecked(position,false);
                    Toast.makeText(m.activity,"Достигнут предел выбранных значений",
                        Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedCopy.add(code);
            }else selectedCopy.remove(code);
        });
        filter.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){refresh[0].run();}
            public void afterTextChanged(Editable s){}});
        refresh[0].run();
        dismiss();
        editor=new AlertDialog.Builder(m.activity).setTitle(breed?"Выберите породы":"Выберите регионы")
                .setView(panel).setNegativeButton("Отмена",null)
                .setNeutralButton("Очистить",(dialog,which) -> {
                    (breed?breeds:regions).clear();
                    // Очистить empties the live set rather than the copy, so the clearing stands
                    // without pressing Готово.
                    labels();
                })
                .setPositiveButton("Готово",(dialog,which) -> {
                    LinkedHashSet<String> target=breed?breeds:regions;
                    target.clear();
                    // Replaces the live set with the copy, keeping the copy's order.
                    target.addAll(selectedCopy);
                    labels();
                }).create();
        editor.show();
        // Resize mode lets the dialog shrink when the keyboard opens, keeping the search field and
        // list reachable.
        editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    void dismiss(){
        // Stops the location helper on every call, including each time a picker opens.
        nearby.stop();
        if(editor!=null){
            editor.dismiss();
            editor=null;
        }
    }

    private boolean price(EditText field){
        String value=field.getText().toString();
        field.setError(null);
        if(value.isEmpty()) return true;
        try{
            // Accepts an empty field or 1 to 10 digits not above 2147483647; for example
            // 2147483648 passes the pattern but fails the bound, while -5 or 1.5 fail the pattern.
            if(value.matches("[0-9]{1,10}")&&Long.parseLong(value)<=2147483647L) return true;
        }catch(NumberFormatException ignored){}
        field.setError("Введите цену от 0 до 2 147 483 647 ₽");
        field.requestFocus();
        return false;
    }
    private void apply(){
        // Only the dogs form has price fields; in other modes they are null and from and to stay
        // empty.
        if(dogs&&(!price(minPrice)||!price(maxPrice))) return;
        String from=dogs?minPrice.getText().toString():"",to=dogs?maxPrice.getText().toString():"";
        // Both prices already passed validation, so parsing cannot fail; for example from 5000 and
        // to 3000 is rejected here.
        if(!from.isEmpty()&&!to.isEmpty()&&Long.parseLong(from)>Long.parseLong(to)){
            minPrice.setError("Цена от должна быть не больше цены до");
            minPrice.requestFocus();
            return;
        }
        Uri.Builder b=uri.buildUpon().clearQuery();
        // Parameters this form does not manage are carried over unchanged.
        Set<String> managed=new HashSet<>(Arrays.asList("q","city","purpose","breed","region",
            "gender","age","priceFrom","priceTo","sort","verified","page","sale","reviews","breeders",
            "category","lat","lon","radius"));
        // Every value of repeated unmanaged keys is copied; page is managed but never appended
        // below, so applying filters drops it.
        for(String key:uri.getQueryParameterNames()) if(!managed.contains(key))
            for(String value:uri.getQueryParameters(key)) b.appendQueryParameter(key,value);
        add(b,"q",search.getText().toString().trim());
        add(b,"city",city.getText().toString().trim());
        if(dogs){
            add(b,"purpose",PURPOSE[purpose.getSelectedItemPosition()]);
            add(b,"gender",GENDER[gender.getSelectedItemPosition()]);
            add(b,"age",AGE[age.getSelectedItemPosition()]);
        }
        // Sort values are never empty, so sort is always written.
        add(b,"sort",sortValues[sort.getSelectedItemPosition()]);
        if(breedButton!=null) add(b,"breed",String.join(",",breeds));
        add(b,"region",String.join(",",regions));
        add(b,"priceFrom",from);
        add(b,"priceTo",to);
        // Flags are written as 1 only when checked, matching how flag reads them back from the
        // URL.
        if(verified.isChecked()) add(b,"verified","1");
        if(sale!=null&&sale.isChecked()) add(b,"sale","1");
        if(reviews!=null&&reviews.isChecked()) add(b,"reviews","1");
        if(breeders!=null&&breeders.isChecked()) add(b,"breeders","1");
        if(categoryButton!=null) add(b,"category",category);
        // The location helper gets the builder last; lat, lon and radius are managed keys, so
        // their old URI values are not carried over.
        nearby.append(b);
        m.navigate(b.build().toString());
    }
    /**
     * Skips empty values so unset fields leave no key in the URL.
     */
    private static void add(Uri.Builder b,String key,String value){if(!value.isEmpty())b.appendQueryParameter(key,value);}
}
