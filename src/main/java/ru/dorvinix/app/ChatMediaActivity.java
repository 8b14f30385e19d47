/*
 * Shows one private attachment at a time for the account and cookie captured in onCreate. Each
 * show() first drops the previous item, then takes a ticket from the client and fetches on the
 * single worker thread, where prepare turns the bytes into an Item. Back on the UI thread the Item
 * is discarded if the ticket is stale, the screen is paused or valid() fails; otherwise display
 * hands its resources to the activity's fields. Those fields are freed only by release(), which
 * onPause and onDestroy call. While the screen is in front, a check repeated every second closes
 * it once the session changes.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shows private media one item at a time: chat photos and PDFs, voice messages, and through the
 * subclasses uploaded files and the bank's payment QR. Each item is fetched by the client's
 * bounded, redirect-free download only while the screen is visible and the session is the one
 * captured in onCreate. Nothing is kept on storage but the unlinked file PdfRenderer reads.
 */
public class ChatMediaActivity extends Activity {
    /** Decoded images are sampled down to this longest side; the screen shows no more. */
    private static final int MAX_SIDE = 2048;
    /**
     * One thread, so fetches and their preparation run one after another; onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Runs the once-a-second session check posted in onResume; onPause and onDestroy clear it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ChatMediaClient client;
    private ArrayList<String> paths;
    /**
     * Position in paths, always kept between 0 and paths.size() - 1.
     */
    private int index;
    /**
     * Zero-based PDF page, restored from saved state and clamped to the document in display.
     */
    private int page;
    /**
     * Captured once in onCreate; valid() compares the live PIN store and cookie against these two.
     */
    private String account;
    private String cookie;
    private LinearLayout root;
    private LinearLayout pages;
    private LinearLayout navigation;
    private TextView position;
    private TextView status;
    private TextView pageCounter;
    private ImageView image;
    private Button play;
    private Button previous;
    private Button next;
    /**
     * The bitmap the image view currently shows, a photo or a rendered PDF page; it is recycled
     * only through render or release.
     */
    private Bitmap shown;
    /**
     * Set together with descriptor, because the renderer reads the unlinked file through that
     * descriptor.
     */
    private PdfRenderer pdf;
    private ParcelFileDescriptor descriptor;
    private byte[] audio;
    /**
     * Non-null from the moment a clip is created until it stops, completes, fails or is released;
     * listeners compare against it by identity.
     */
    private MediaPlayer player;
    /**
     * True from show() until its result lands; it disables the item buttons and blocks move.
     */
    private boolean loading;
    /**
     * Set in onResume and cleared in onPause; late results and clicks are ignored while it is
     * false.
     */
    private boolean foreground;

    /** The fetched item, prepared off the UI thread: exactly one of the fields is set. */
    private static final class Item {
        Bitmap bitmap;
        PdfRenderer pdf;
        ParcelFileDescriptor descriptor;
        byte[] audio;

        /**
         * Frees whichever resource the item holds and zeroes an audio clip; used when a prepared
         * item is never displayed.
         */
        void discard() {
            if (bitmap != null) bitmap.recycle();
            if (pdf != null) pdf.close();
            if (descriptor != null) {
                try { descriptor.close(); } catch (IOException ignored) {}
            }
            if (audio != null) Arrays.fill(audio, (byte) 0);
        }
    }

    /**
     * Overridable hook, so a subclass can fetch through another client.
     */
    ChatMediaClient createClient() {
        return new ChatMediaClient();
    }

    /**
     * Shown in the status line whenever a fetch or its preparation fails.
     */
    String unavailableMessage() {
        return "Вложение недоступно. Проверьте соединение и доступ к переписке.";
    }

    /**
     * The same guard as the other private screens: the PIN store still names the account captured
     * in onCreate, that account is unlocked, and the cookie has not changed. Any exception counts
     * as invalid.
     */
    private boolean valid() {
        // The PIN store is read again on every call, so a change made elsewhere is seen on the
        // next check.
        try {
            JSONObject state = new PinStore(this).read();
            return state != null && Objects.equals(account, state.getString("account"))
                    && AppLock.isUnlocked(account) && Objects.equals(cookie, MarketplaceClient.cookie());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Converts dp to pixels; at density 2.75, dp(16) rounds 44.0 to 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFF29251F);
        view.setPadding(0, dp(8), 0, dp(8));
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Button button(LinearLayout parent, String value, LinearLayout.LayoutParams layout, Runnable action) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextColor(0xFF9C6122);
        view.setMinHeight(dp(48));
        parent.addView(view, layout);
        // A paused screen or a changed session closes instead of acting.
        view.setOnClickListener(ignored -> {
            if (!foreground || !valid()) finish();
            else action.run();
        });
        return view;
    }

    /**
     * Horizontal row appended to root, used for the page buttons and the item buttons.
     */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps private media out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            // With no PIN state the account stays null, and valid() then fails, so the screen
            // closes below.
            JSONObject pin = new PinStore(this).read();
            account = pin == null ? null : pin.getString("account");
            cookie = MarketplaceClient.cookie();
            paths = getIntent().getStringArrayListExtra("paths");
            // Finishing here leaves root null, which onResume also treats as a reason to finish.
            if (!valid() || cookie == null || cookie.isEmpty() || paths == null || paths.isEmpty()) {
                finish();
                return;
            }
        } catch (Exception error) {
            finish();
            return;
        }
        client = createClient();
        // A caller may pass an index past its list (the chat counts every photo but lists at most
        // 51), so the index is kept inside it; "index" is absent for single files and means 0.
        int requested = state != null ? state.getInt("index") : getIntent().getIntExtra("index", 0);
        // With 51 paths and a requested index of 60, the index becomes 50; a negative request
        // becomes 0.
        index = Math.max(0, Math.min(requested, paths.size() - 1));
        page = state != null ? state.getInt("page") : 0;

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFAF8F5);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        setContentView(root);
        // Pads by 16 dp plus the system bars and cutout; API 30 and later read Insets, older
        // releases use the per-side getters.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(dp(16) + bars.left, dp(16) + bars.top, dp(16) + bars.right, dp(16) + bars.bottom);
            } else {
                view.setPadding(dp(16) + insets.getSystemWindowInsetLeft(), dp(16) + insets.getSystemWindowInsetTop(),
                        dp(16) + insets.getSystemWindowInsetRight(), dp(16) + insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        button(root, "‹ Закрыть", new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), this::finish);
        position = text(root, "", 15);
        status = text(root, "Загрузка…", 16);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Вложение");
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        pages = row();
        button(pages, "‹ Стр.", new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), () -> turn(-1));
        pageCounter = new TextView(this);
        pageCounter.setTextColor(0xFF29251F);
        pageCounter.setPadding(dp(8), 0, dp(8), 0);
        pages.addView(pageCounter);
        button(pages, "Стр. ›", new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), () -> turn(1));
        play = button(root, "Прослушать", new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), this::play);
        navigation = row();
        previous = button(navigation, "‹ Предыдущее", new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), () -> move(-1));
        next = button(navigation, "Следующее ›", new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), () -> move(1));
        // Item navigation is shown only when there is more than one path.
        navigation.setVisibility(paths.size() > 1 ? View.VISIBLE : View.GONE);
        controls();
        // From API 33 a back gesture also closes through finish.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
    }

    /**
     * Returns before the layout exists; otherwise it syncs visibility and enablement with the
     * current item and the loading flag.
     */
    private void controls() {
        if (root == null) return;
        pages.setVisibility(pdf != null ? View.VISIBLE : View.GONE);
        play.setVisibility(audio != null ? View.VISIBLE : View.GONE);
        play.setText(player != null ? "Остановить" : "Прослушать");
        previous.setEnabled(!loading && index > 0);
        // Enables "next" only when a later path exists, for example index 2 of 3 gives 3 < 3,
        // which is false.
        next.setEnabled(!loading && index + 1 < paths.size());
    }

    private void move(int step) {
        int target = index + step;
        // Ignored while a fetch is pending, so two quick taps cannot start two overlapping shows.
        if (loading || target < 0 || target >= paths.size()) return;
        index = target;
        page = 0;
        show();
    }

    /** Fetches and prepares the current item on the worker; only the latest fetch lands. */
    private void show() {
        // Drops the previous item first, so a photo, document or clip never stays on screen under
        // the new position.
        release();
        loading = true;
        String path = paths.get(index);
        String accepted = client.acceptedPath(path);
        // An empty mime means the client did not accept the path; if the fetch still returns
        // bytes, prepare rejects them as unsupported.
        String mime = accepted == null ? "" : client.acceptedMime(accepted);
        position.setText(paths.size() > 1 ? "Вложение " + (index + 1) + " из " + paths.size() : "");
        status.setVisibility(View.VISIBLE);
        status.setText("Загрузка…");
        controls();
        // The ticket marks this fetch, so a result for an older ticket is dropped on arrival.
        long ticket = client.begin();
        worker.execute(() -> {
            Item item = null;
            Exception error = null;
            try {
                item = prepare(client.fetch(path, cookie, ticket), mime);
            } catch (Exception exception) {
                error = exception;
            }
            // Final copies for the UI-thread lambda.
            Item ready = item;
            Exception failure = error;
            runOnUiThread(() -> {
                // A stale ticket, a paused screen or a changed session drops the result.
                if (!foreground || !client.current(ticket) || !valid()) {
                    if (ready != null) ready.discard();
                    return;
                }
                loading = false;
                if (failure != null) {
                    status.setText(unavailableMessage());
                    // A 401 means the session is gone, so the screen closes instead of showing
                    // only the message.
                    if (failure instanceof MarketplaceClient.Failure
                            && ((MarketplaceClient.Failure) failure).status == 401) finish();
                } else {
                    display(ready);
                }
                controls();
            });
        });
    }

    /** Runs on the worker: decodes an image, opens a PDF or keeps a voice clip. */
    private Item prepare(byte[] data, String mime) throws IOException {
        Item item = new Item();
        if (mime.equals("application/pdf")) {
            // The temporary file sits in the app's cache directory and is unlinked before the
            // bytes are written into it.
            File temporary = File.createTempFile("chat-media-", ".pdf", getCacheDir());
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                // Opened before the unlink: only the open descriptors keep the document readable.
                item.descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
                if (!temporary.delete()) throw new IOException("Cannot unlink the document");
                // The write still reaches the file through the open stream, although the file no
                // longer has a name.
                output.write(data);
            } catch (IOException error) {
                temporary.delete();
                item.discard();
                throw error;
            } finally {
                // The fetched bytes are zeroed on success and on failure alike.
                Arrays.fill(data, (byte) 0);
            }
            try {
                item.pdf = new PdfRenderer(item.descriptor);
                // A document with no pages is rejected here rather than failing later in render.
                if (item.pdf.getPageCount() == 0) throw new IOException("Empty document");
            } catch (IOException | RuntimeException error) {
                item.discard();
                throw error;
            }
        } else if (mime.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Invalid image");
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            item.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Arrays.fill(data, (byte) 0);
            if (item.bitmap == null) throw new IOException("Invalid image");
        } else if (mime.startsWith("audio/")) {
            // The fetched array itself becomes the clip; release or discard zeroes it later.
            item.audio = data;
        } else {
            throw new IOException("Unsupported media");
        }
        return item;
    }

    /**
     * Moves ownership of the item's resources into the activity's fields, so release can free them
     * later.
     */
    private void display(Item item) {
        if (item.bitmap != null) {
            shown = item.bitmap;
            image.setImageBitmap(shown);
            status.setVisibility(View.GONE);
        } else if (item.pdf != null) {
            pdf = item.pdf;
            descriptor = item.descriptor;
            status.setVisibility(View.GONE);
            // A restored page 7 in a 3-page document becomes page 2.
            page = Math.max(0, Math.min(page, pdf.getPageCount() - 1));
            render();
        } else {
            audio = item.audio;
            status.setText("Голосовое сообщение. Нажмите «Прослушать».");
        }
    }

    private void turn(int step) {
        // Out-of-range turns are ignored, and so is any turn when no PDF is open.
        if (pdf == null || page + step < 0 || page + step >= pdf.getPageCount()) return;
        page += step;
        render();
    }

    /** Draws the current page on white at the screen's width, at most 1600 × 2200 px. */
    private void render() {
        try (PdfRenderer.Page source = pdf.openPage(page)) {
            // A 1080 px wide screen and a 612 × 792 pt page give a scale of min(1.765, 2.78) =
            // 1.765, so the bitmap is 1080 × 1398.
            int width = Math.min(1600, Math.max(600, getResources().getDisplayMetrics().widthPixels));
            float scale = Math.min(width / (float) source.getWidth(), 2200 / (float) source.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // Transparent areas of the page show as white paper.
            bitmap.eraseColor(0xFFFFFFFF);
            source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            image.setImageBitmap(bitmap);
            // The old bitmap is recycled only once the view holds the new one.
            if (shown != null) shown.recycle();
            shown = bitmap;
            pageCounter.setText("Страница " + (page + 1) + " из " + pdf.getPageCount());
        } catch (Exception error) {
            status.setVisibility(View.VISIBLE);
            status.setText("Не удалось показать страницу PDF.");
        }
    }

    private void play() {
        // The same button stops playback while a clip is preparing or playing.
        if (player != null) {
            stopPlayback();
            status.setText("Прослушивание остановлено.");
            controls();
            return;
        }
        if (audio == null) return;
        // Captured locally, so the data source keeps reading this array even if the field changes.
        byte[] clip = audio;
        MediaPlayer created = new MediaPlayer();
        // Assigned before any callback can fire, so the identity checks below accept only this
        // player.
        player = created;
        try {
            created.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // Played from memory, so the clip never reaches storage.
            created.setDataSource(new MediaDataSource() {
                @Override public int readAt(long at, byte[] buffer, int offset, int size) {
                    // Reads past the end report -1; with a 1000-byte clip, at = 900 and size =
                    // 4096 copy 100 bytes.
                    if (at >= clip.length) return -1;
                    int count = (int) Math.min(size, clip.length - at);
                    System.arraycopy(clip, (int) at, buffer, offset, count);
                    return count;
                }
                @Override public long getSize() { return clip.length; }
                @Override public void close() {}
            });
            created.setOnPreparedListener(prepared -> {
                // A callback from a player that was already replaced or released is ignored.
                if (player != prepared) return;
                prepared.start();
                status.setText("Воспроизведение…");
            });
            created.setOnCompletionListener(done -> {
                if (player != done) return;
                stopPlayback();
                status.setText("Прослушано. Нажмите «Прослушать», чтобы повторить.");
                controls();
            });
            // Handled here, so completion does not fire after an error.
            created.setOnErrorListener((failed, what, extra) -> {
                if (player == failed) {
                    stopPlayback();
                    status.setText("Не удалось воспроизвести голосовое сообщение.");
                    controls();
                }
                return true;
            });
            created.prepareAsync();
            status.setText("Подготовка к воспроизведению…");
        } catch (Exception error) {
            // Releases the half-set-up player, so the button returns to "Прослушать".
            stopPlayback();
            status.setText("Не удалось воспроизвести голосовое сообщение.");
        }
        controls();
    }

    private void stopPlayback() {
        // Clears the field and the listeners before release, so no callback from this player acts
        // afterwards.
        if (player == null) return;
        MediaPlayer current = player;
        player = null;
        current.setOnPreparedListener(null);
        current.setOnCompletionListener(null);
        current.setOnErrorListener(null);
        current.release();
    }

    /** Drops whatever the current item holds. Safe to call repeatedly. */
    private void release() {
        // Playback stops first, because the clip array it reads is zeroed at the end of this
        // method; the view drops its bitmap before that bitmap is recycled.
        stopPlayback();
        if (image != null) image.setImageDrawable(null);
        if (shown != null) { shown.recycle(); shown = null; }
        if (pdf != null) { pdf.close(); pdf = null; }
        if (descriptor != null) {
            try { descriptor.close(); } catch (IOException ignored) {}
            descriptor = null;
        }
        if (audio != null) { Arrays.fill(audio, (byte) 0); audio = null; }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Index and page survive recreation; onCreate reads them back from the bundle.
        state.putInt("index", index);
        state.putInt("page", page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // A screen whose onCreate finished early, or whose session changed while it was hidden,
        // closes here.
        if (root == null || !valid()) {
            finish();
            return;
        }
        root.setVisibility(View.VISIBLE);
        // onPause dropped the item, so it is fetched again.
        show();
        // Rechecks the session every second while the screen is in front and closes it once the
        // check fails.
        handler.post(new Runnable() {
            @Override public void run() {
                if (foreground && valid()) handler.postDelayed(this, 1000);
                else if (foreground) finish();
            }
        });
    }

    @Override
    protected void onPause() {
        foreground = false;
        // Cancelling makes the pending ticket stale, so a fetch still in flight is discarded on
        // arrival.
        if (client != null) client.cancel();
        handler.removeCallbacksAndMessages(null);
        // Cleared because release drops the pending item, and onResume starts a new fetch anyway.
        loading = false;
        release();
        // Hides the content while paused.
        if (root != null) root.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Repeats onPause's cleanup in case onCreate finished before onResume ever ran;
        // shutdownNow also interrupts a fetch still on the worker.
        if (client != null) client.cancel();
        handler.removeCallbacksAndMessages(null);
        release();
        worker.shutdownNow();
        super.onDestroy();
    }
}
