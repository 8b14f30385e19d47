/*
 * Lets a user pick one file through the system document picker, upload it and return the server
 * URL to the caller. The intent's type chooses the accepted MIME types and is passed to the upload
 * as its mode; target and field are echoed back in the result. Uploads run on a single worker
 * thread. Each upload carries an id from the upload client, and its result is applied only if no
 * later begin or cancel has happened. Button clicks, onResume and a once-per-second poll recheck
 * the stored account, app lock and cookie, and close the screen on a mismatch. Pausing cancels any
 * upload and hides the content.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ProfileUploadActivity extends Activity {
    /**
     * The single-thread executor keeps network work off the main thread and runs uploads one at a
     * time.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor(); private final ProfileUploadClient upload=new ProfileUploadClient(); private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * previous holds the upload type, reset from type on every resume; both buttons stay disabled
     * while it is null.
     */
    private String account,cookie,target,field,type,previous=""; private Uri uri; private boolean busy, foreground; private LinearLayout root; private TextView status; private Button choose,send;
    private boolean valid(){try{JSONObject state=new PinStore(this).read();return state!=null&&Objects.equals(account,state.getString("account"))&&AppLock.isUnlocked(account)&&Objects.equals(cookie,MarketplaceClient.cookie());}catch(Exception ignored){return false;}}
    /**
     * dp(16) at density 2.0 gives 32 px. text() appends to root, so call order sets the on-screen
     * order.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);} private TextView text(String value,int size){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(0xFF29251F);view.setPadding(0,dp(8),0,dp(8));root.addView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));return view;}
    /**
     * Every click first rechecks foreground and the session; if either fails, the screen closes
     * instead of running the action.
     */
    private Button button(String value,Runnable action){Button view=new Button(this);view.setText(value);view.setAllCaps(false);view.setMinHeight(dp(48));root.addView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));view.setOnClickListener(ignored->{if(!foreground||!valid())finish();else action.run();});return view;}
    /**
     * A null stored state leaves account null, so valid() fails. An empty or absent cookie also
     * closes the screen.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);try{JSONObject state=new PinStore(this).read();account=state==null?null:state.getString("account");cookie=MarketplaceClient.cookie();if(!valid()){finish();return;}if(cookie==null||cookie.isEmpty()){finish();return;}}catch(Exception ignored){finish();return;}
        // Insets pad the scroll view, while root keeps its own 16/24 dp padding inside it. On API
        // 30 and above display cutouts are included.
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xFFFAF8F5);root.setPadding(dp(16),dp(16),dp(16),dp(24));scroll.addView(root);setContentView(scroll);scroll.setOnApplyWindowInsetsListener((view,insets)->{if(Build.VERSION.SDK_INT>=30){Insets required=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());view.setPadding(required.left,required.top,required.right,required.bottom);}else view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets;});
        target=getIntent().getStringExtra("target");field=getIntent().getStringExtra("field");type=getIntent().getStringExtra("type");if(target==null||field==null||type==null){finish();return;}previous=type;button("‹ К редактору",this::finish);text("Загрузка файла",25);text(type.equals("pdf")?"Выберите PDF до 1 МБ.":"Выберите JPEG, PNG или WebP до 40 МБ. На сервере сохранится только WebP.",17);status=text("Выберите файл. Загрузка начнётся только после подтверждения.",16);choose=button("Выбрать файл",()->{try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type.equals("pdf")?"application/pdf":type.equals("document")?"*/*":"image/*").putExtra(Intent.EXTRA_MIME_TYPES,type.equals("pdf")?new String[]{"application/pdf"}:type.equals("document")?new String[]{"application/pdf","image/jpeg","image/png","image/webp"}:new String[]{"image/jpeg","image/png","image/webp"}).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),710);}catch(Exception ignored){status.setText("Системный выбор фотографий недоступен.");}});send=button("Загрузить файл",this::send);controls();
        // On API 33 and above, back goes through this callback and simply finishes.
        if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::finish);
    }
    /**
     * Skips when the buttons were never built; sending also needs a picked file.
     */
    private void controls(){if(choose!=null){choose.setEnabled(!busy&&previous!=null);send.setEnabled(!busy&&previous!=null&&uri!=null);}}
    // The result is applied only if this upload is still the current request and the session is unchanged.
    private void send(){if(busy||uri==null||previous==null)return;busy=true;controls();status.setText("Загрузка файла…");Uri selected=uri;String expected=previous;long id=upload.begin();worker.execute(()->{String url=null;Exception failure=null;try{url=upload.upload(getContentResolver(),selected,expected,cookie,id).getString("url");}catch(Exception error){failure=error;}Exception completedFailure=failure;String completedUrl=url;runOnUiThread(()->{if(!foreground||!upload.current(id)||!valid())return;busy=false;uri=null;if(completedFailure==null)setResult(RESULT_OK,new Intent().putExtra("target",target).putExtra("field",field).putExtra("url",completedUrl).putExtra("account",account).putExtra("cookieScope",MarketplaceClient.cookieScope(cookie)));else{status.setText((completedFailure instanceof MarketplaceClient.Failure?completedFailure.getMessage():"Загрузка не подтверждена.")+" Выберите файл заново. Автоматического повтора нет.");if(completedFailure instanceof MarketplaceClient.Failure&&((MarketplaceClient.Failure)completedFailure).status==401)finish();controls();return;}finish();});});}
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==710&&result==RESULT_OK&&data!=null){Uri selected=data.getData();uri=selected!=null&&"content".equals(selected.getScheme())?selected:null;}}
    /**
     * The poll reposts itself every 1000 ms until onPause removes all callbacks.
     */
    @Override protected void onResume(){super.onResume();foreground=true;if(root==null||!valid()){finish();return;}root.setVisibility(View.VISIBLE);previous=type;status.setText(uri==null?"Выберите файл.":"Файл выбран. Нажмите «Загрузить файл».");controls();handler.post(new Runnable(){@Override public void run(){if(!foreground)return;if(!valid()){finish();return;}handler.postDelayed(this,1000);}});}
    /**
     * cancel() makes the in-flight id stale, so its result is dropped. A file picked for that
     * interrupted upload is discarded and must be chosen again.
     */
    @Override protected void onPause(){foreground=false;upload.cancel();handler.removeCallbacksAndMessages(null);if(busy)uri=null;busy=false;if(root!=null)root.setVisibility(View.INVISIBLE);super.onPause();}
    /**
     * shutdownNow interrupts a worker that is still uploading.
     */
    @Override protected void onDestroy(){upload.cancel();handler.removeCallbacksAndMessages(null);uri=null;worker.shutdownNow();super.onDestroy();}
}
