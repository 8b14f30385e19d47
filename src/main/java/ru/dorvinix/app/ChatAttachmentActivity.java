/*
 * Lets the user attach a JPEG, PNG or PDF file, or record a voice message, and send it with an
 * optional caption to the chat named by the intent's kind and requestId. onCreate checks the
 * unlock record, session cookie and chat scope, then builds the layout in code. Each onResume
 * calls load, which sets canReply from the server and then prepares any file picked meanwhile.
 * Network and file work runs on one worker thread, and results come back through runOnUiThread.
 * They are applied only while the screen is in the foreground, the client token is current and
 * valid() holds. The flags busy, loading, recording and previewing gate every button through
 * controls(), and onPause discards any recording, selection and in-flight request.
 */
package ru.dorvinix.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChatAttachmentActivity extends Activity {
    /**
     * One thread runs load, prepare and send one at a time, in the order they are submitted;
     * shutdownNow in onDestroy interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Runs the recording clock and the once-a-second lock check; removeCallbacksAndMessages(null)
     * in onPause cancels both at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private TextView recipient, status;
    private EditText caption;
    private Button choose, send, listen, discard;
    /**
     * account and cookie are captured once in onCreate; valid() compares the live values against
     * them, so a changed account or session makes every check fail.
     */
    private String account, cookie, kind, id;
    /**
     * Content URI returned by the picker and held until load confirms canReply; it is then handed
     * to prepare.
     */
    private Uri pending;
    private ChatVoiceDraft voice;
    private ChatAttachmentData selected;
    /**
     * foreground is true only between onResume and onPause, and every UI callback checks it before
     * touching state.
     */
    private boolean canReply, loading, busy, recording, previewing, foreground, receiverRegistered, voiceMode;
    private long started;
    private String microphoneNotice;
    private MarketplaceClient chat;
    private ChatAttachmentClient sender;
    /**
     * Kept as a field so removeCallbacks(clock) can cancel the exact instance that tick reposts.
     */
    private final Runnable clock = this::tick;
    // Drops the recording or playback when audio output becomes noisy (e.g. headphones unplugged).
    private final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { if (recording || previewing) interrupted(); } };

    /**
     * These factories are package-private and non-final, so a subclass in the same package can
     * supply other instances.
     */
    ChatVoiceDraft createVoiceDraft() { return new ChatVoiceDraft(this); }
    MarketplaceClient createChatClient() { return new MarketplaceClient(); }
    ChatAttachmentClient createSendClient() { return new ChatAttachmentClient(); }

    /**
     * True only when a PIN record exists, its account equals the captured one, AppLock reports
     * that account unlocked, and the current cookie equals the captured one. Any exception, such
     * as getString on a missing "account" key, yields false.
     */
    private boolean valid() {
        try {
            JSONObject unlock = new PinStore(this).read();
            return unlock != null && Objects.equals(account, unlock.getString("account"))
                    && AppLock.isUnlocked(account) && Objects.equals(cookie, MarketplaceClient.cookie());
        } catch (Exception error) { return false; }
    }
    /**
     * Converts dp to pixels with the screen density, for example dp(16) at density 2.5 gives 40.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Appends the view to root, so the order of calls in onCreate is the on-screen order; root
     * must already exist.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(0xFF29251F); view.setTextSize(size);
        view.setPadding(0, dp(8), 0, dp(8)); root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); return view;
    }
    private Button button(String value, Runnable action) {
        Button view = new Button(this); view.setText(value); view.setAllCaps(false); view.setTextColor(0xFF9C6122);
        view.setMinHeight(dp(48)); root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each click re-checks foreground and valid(); if either fails the activity finishes
        // instead of running the action.
        view.setOnClickListener(event -> { if (foreground && valid()) action.run(); else finish(); });
        return view;
    }

    @Override public void onCreate(Bundle state) {
        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays.
        super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            JSONObject unlock = new PinStore(this).read(); account = unlock == null ? null : unlock.getString("account");
            cookie = MarketplaceClient.cookie(); kind = getIntent().getStringExtra("kind"); id = getIntent().getStringExtra("requestId");
            // Returning before the layout is built leaves root null, and onResume finishes when it
            // sees that.
            if (!valid()) { finish(); return; }
            // Also finishes on a missing or empty cookie, or when ChatAttachmentClient.scope
            // rejects kind and id.
            if (cookie == null || cookie.isEmpty() || !ChatAttachmentClient.scope(kind, id)) { finish(); return; }
        } catch (Exception error) { finish(); return; }
        // The clients exist only once the checks pass, which is why onPause and onDestroy
        // null-check them.
        chat = createChatClient(); sender = createSendClient();
        voiceMode = getIntent().getBooleanExtra("voice", false); voice = createVoiceDraft();
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFFAF8F5);
        root.setPadding(dp(16),dp(16),dp(16),dp(24)); scroll.addView(root); setContentView(scroll);
        // On API 30 and later the padding includes the IME inset, so the caption field stays above
        // the keyboard; older versions use the system window insets.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> { if (Build.VERSION.SDK_INT >= 30) { Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout()); view.setPadding(value.left,value.top,value.right,value.bottom);} else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        button("‹ К переписке", this::finish); text(voiceMode ? "Голосовое сообщение" : "Вложение в чат", 25);
        recipient = text("Проверка диалога…", 18);
        text(voiceMode ? "Запись до 1 минуты. Микрофон включается только по кнопке. Прослушайте запись и нажмите «Отправить голосовое». При уходе с экрана запись удаляется. Текст основного чата остаётся отдельным черновиком." : "Фото JPEG/PNG до 40 МБ будет сжато. PDF — до 1 МБ. Файл отправится только после нажатия кнопки. Текст в основном чате остаётся отдельным черновиком.", 16);
        caption = new EditText(this); caption.setHint("Подпись к вложению (необязательно)");
        caption.setContentDescription("Подпись к вложению");
        caption.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The caption is limited to 2000 characters, is not saved into instance state, and is
        // excluded from autofill.
        caption.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); caption.setSaveEnabled(false); caption.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); root.addView(caption,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        status = text(voiceMode ? "Нажмите «Начать запись»." : "Выберите фотографию или документ.", 16);
        choose = button(voiceMode ? "Начать запись" : "Выбрать фото или PDF", voiceMode ? this::record : this::pick);
        // listen and discard exist only in voice mode, so controls() checks listen for null before
        // updating them.
        if (voiceMode) { listen = button("Прослушать запись", this::preview); discard = button("Удалить запись", () -> { clearFile(); status.setText("Запись удалена. Можно записать новую."); controls(); }); }
        // Re-checking is ignored while a file is busy or a recording runs, so the selection is not
        // cleared under them.
        send = button(voiceMode ? "Отправить голосовое" : "Отправить вложение", this::send); button("Проверить диалог", () -> { if (!busy && !recording) load(); });
        controls(); if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
    }
    /**
     * Returns early when onCreate finished before building the buttons. send needs everything idle
     * plus a selection. While recording, discard stays enabled even with no selection.
     */
    private void controls() { if (choose == null) return; choose.setEnabled(!busy && !loading && canReply); if (voiceMode) choose.setText(recording ? "Остановить запись" : "Начать запись");
        send.setEnabled(!busy && !loading && !recording && !previewing && canReply && selected != null); caption.setEnabled(!busy); if (listen != null) { listen.setEnabled(!busy && !loading && !recording && canReply && selected != null); listen.setText(previewing ? "Остановить прослушивание" : "Прослушать запись"); discard.setEnabled(!busy && !loading && (recording || selected != null)); } }
    /**
     * Stops the clock, releases the recorder or player, drops keep-screen-on, and wipes and
     * forgets the selected bytes.
     */
    private void clearFile() { handler.removeCallbacks(clock); if (voice != null) voice.close(); recording = previewing = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if (selected != null) { selected.clear(); selected = null; } }
    /**
     * Status is updated only in the foreground, because onPause hides and resets the screen.
     */
    private void interrupted() { clearFile(); if (foreground) { status.setText("Запись или прослушивание прерваны. Запишите сообщение заново."); controls(); } }
    private void record() {
        // Pressing the same button during a recording stops it.
        if (recording) { stopRecording(); return; } if (!canReply || busy || loading) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            microphoneNotice = "Для записи разрешите микрофон. Если запрос не появляется, проверьте разрешения в настройках приложения.";
            status.setText(microphoneNotice);
            // Request code 712 is matched in onRequestPermissionsResult; granting does not start
            // recording, so the user presses again.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 712); return;
        }
        microphoneNotice = null;
        // Discards any earlier recording before starting a new one.
        clearFile();
        // elapsedRealtime keeps the timer independent of wall-clock changes, and the first tick()
        // shows 0 seconds immediately.
        try { voice.start(this::stopRecording, this::interrupted); recording = true; started = SystemClock.elapsedRealtime(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); tick(); }
        catch (Exception error) { interrupted(); status.setText("Микрофон недоступен или занят. Проверьте разрешение и повторите запись."); } controls();
    }
    // Updates the recording timer and stops at the one-minute limit.
    private void tick() { if (!recording || !foreground) return; if (!valid() || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { interrupted(); return; }
        // Integer division floors the time, so 60400 ms shows 60 and stops. With 500 ms reposts
        // the stop comes at most about half a second after the limit.
        long seconds = (SystemClock.elapsedRealtime() - started) / 1000L; status.setText("Идёт запись · " + seconds + " / 60 сек.");
        if (seconds >= 60) stopRecording(); else handler.postDelayed(clock, 500); }
    /**
     * Both the user and voice's completion callback can call this, and the recording guard makes
     * the second call do nothing.
     */
    private void stopRecording() {
        if (!recording) return; handler.removeCallbacks(clock); recording = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stopping while backgrounded or invalid throws on purpose, so the catch block discards
        // the recording.
        try { if (!foreground || !valid()) throw new IllegalStateException(); selected = voice.stop(); status.setText("Запись готова. Прослушайте её или отправьте."); }
        catch (Exception error) { clearFile(); status.setText("Запись не сохранена. Попробуйте записать сообщение длиннее одной секунды."); }
        controls();
    }
    private void preview() {
        // A second press stops playback without touching the recording.
        if (previewing) { voice.close(); previewing = false; controls(); return; }
        if (selected == null || recording || busy) return;
        // previewing is set before playback starts so controls() disables send, and the completion
        // callback clears it again.
        try { previewing = true; voice.preview(selected.bytes, () -> { previewing = false; controls(); }, this::interrupted); controls(); }
        catch (Exception error) { voice.close(); previewing = false; status.setText("Не удалось прослушать запись. Можно удалить её и записать заново."); controls(); }
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only stores and shows the notice; status is null-checked because onCreate may have
        // finished before creating it.
        if (code == 712 && valid()) { microphoneNotice = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED ? "Микрофон разрешён. Нажмите «Начать запись»." : "Микрофон не разрешён. Разрешите его в настройках приложения и повторите."; if (foreground && status != null) status.setText(microphoneNotice); }
    }
    private void pick() {
        // The picker offers only JPEG, PNG and PDF; its result arrives in onActivityResult under
        // code 711.
        try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg","image/png","application/pdf"})
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 711); }
        catch (Exception error) { status.setText("Системный выбор файлов недоступен."); }
    }
    private void load() {
        // canReply is cleared first, so reply actions stay disabled until the response arrives;
        // the token marks this request as the current one.
        if (!foreground || !valid()) { finish(); return; } loading = true; canReply = false; controls(); long token = chat.begin();
        // kind and id are URL-encoded into the query string.
        worker.execute(() -> { JSONObject body = null; Exception err = null; try { body = chat.request("/api/chats?kind=" + Uri.encode(kind) + "&id=" + Uri.encode(id), null, cookie, token); } catch (Exception e) { err = e; } final JSONObject data = body; final Exception error = err;
            // Results from a stale token, a background screen or a failed lock check are dropped.
            // An error discards the pending file and selection, and a 401 status finishes the
            // screen.
            runOnUiThread(() -> { if (foreground && chat.current(token) && valid()) { loading = false; if (error != null) { pending = null; clearFile(); recipient.setText("Диалог недоступен"); status.setText("Не удалось проверить доступ. Нажмите «Проверить диалог»."); if (error instanceof MarketplaceClient.Failure && ((MarketplaceClient.Failure)error).status == 401) finish(); } else { canReply = data.optBoolean("canReply"); recipient.setText(data.optString("title") + " · " + data.optString("partner"));
                // A file picked before this load is prepared only now, after the server allows
                // replies.
                if (!canReply) { pending = null; clearFile(); status.setText("Переписка закрыта. История сохранена."); } else if (pending != null) { Uri ready = pending; pending = null; prepare(ready); } else status.setText(selected != null ? "Вложение готово к отправке." : voiceMode ? microphoneNotice != null ? microphoneNotice : "Нажмите «Начать запись»." : "Выберите фотографию или документ."); } controls(); } }); });
    }
    private void prepare(Uri source) {
        // Any previous selection is wiped before the new file is read.
        clearFile(); busy = true; controls(); status.setText("Подготовка вложения…"); long token = sender.begin();
        // The lambda lets read poll whether this preparation is still the current one and stop
        // early.
        worker.execute(() -> { ChatAttachmentData ready = null; Exception err = null; try { ready = ChatAttachmentData.read(getContentResolver(), source, () -> sender.current(token)); } catch (Exception e) { err = e; }
            final ChatAttachmentData prepared = ready; final Exception error = err;
            // Size is rounded up to whole kilobytes, so 1025 bytes shows as 2 KB. A result that
            // arrives too late is cleared rather than kept.
            runOnUiThread(() -> { if (foreground && sender.current(token) && valid()) { busy = false; if (error != null) status.setText("Не удалось подготовить файл. Выберите JPEG/PNG до 40 МБ и 40 мегапикселей или PDF до 1 МБ. Подпись сохранена."); else { selected = prepared; status.setText((selected.mime.equals("application/pdf") ? "PDF" : "Фото") + " · " + ((selected.bytes.length + 1023) / 1024) + " КБ. Нажмите «Отправить вложение»."); } controls(); } else if (prepared != null) prepared.clear(); }); });
    }
    private void send() {
        if (busy || loading || recording || previewing || !canReply || selected == null) return; busy = true; controls(); status.setText("Отправка вложения…");
        // The bytes are cloned because the worker clears pack, which would otherwise wipe selected
        // as well.
        ChatAttachmentData pack = new ChatAttachmentData(selected.bytes.clone(), selected.mime); String text = caption.getText().toString().trim(); long token = sender.begin();
        // pack is cleared in finally, after both success and failure.
        worker.execute(() -> { Exception error = null; try { sender.send(kind, id, text, pack, cookie, token); } catch (Exception e) { error = e; } finally { pack.clear(); } final Exception failure = error;
            // Success empties the caption and closes the screen. Failure sets canReply to false,
            // so only a new dialog check re-enables sending, and nothing is resent automatically.
            runOnUiThread(() -> { if (foreground && sender.current(token) && valid()) { busy = false; clearFile(); if (failure == null) { caption.setText(""); finish(); return; } else { canReply = false; status.setText((failure instanceof MarketplaceClient.Failure ? failure.getMessage() : "Отправка не подтверждена.") + " Проверьте переписку перед повтором. Подпись сохранена; автоматического повтора нет."); if (failure instanceof MarketplaceClient.Failure && ((MarketplaceClient.Failure)failure).status == 401) finish(); } controls(); } }); });
    }
    /**
     * Only content-scheme URIs are kept. Preparation waits for the load in onResume, which runs
     * after this callback.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == 711 && result == RESULT_OK && data != null) { Uri value = data.getData(); pending = value != null && ContentResolver.SCHEME_CONTENT.equals(value.getScheme()) ? value : null; } }
    @Override protected void onResume() {
        // The noisy-audio receiver is registered only in voice mode, and on API 33 and later it is
        // not exported.
        super.onResume(); foreground = true; if (root != null && valid()) { if (voiceMode) { IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY); if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, filter, RECEIVER_NOT_EXPORTED); else registerReceiver(noisy, filter); receiverRegistered = true; } root.setVisibility(View.VISIBLE); load();
            // Re-checks the lock state every second while the screen is visible.
            handler.post(new Runnable() { @Override public void run() { if (!foreground) return; if (!valid()) { finish(); return; } handler.postDelayed(this, 1000); } }); }
        else finish();
    }
    /**
     * foreground is cleared first, so UI callbacks that are already queued drop their results.
     * Clients are then cancelled, the draft is discarded and the content is hidden.
     */
    @Override protected void onPause() {
        foreground = false; if (receiverRegistered) { unregisterReceiver(noisy); receiverRegistered = false; } if (chat != null) chat.cancel(); if (sender != null) sender.cancel(); handler.removeCallbacksAndMessages(null); clearFile(); busy=loading=canReply=false; if (root != null) root.setVisibility(View.INVISIBLE); super.onPause();
    }
    /**
     * Repeats the cancellation and cleanup of onPause, then empties the caption and interrupts the
     * worker thread.
     */
    @Override protected void onDestroy() { if (chat != null) chat.cancel(); if (sender != null) sender.cancel(); handler.removeCallbacksAndMessages(null); pending = null; clearFile(); if (caption != null) caption.setText(""); worker.shutdownNow(); super.onDestroy(); }
}
