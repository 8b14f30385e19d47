/*
 * Shows one stored pet attachment full-screen, either as a decoded image or as a PDF paged one
 * page at a time. onCreate first requires the app lock to be open for the account read from the
 * PIN store, and the requested file name to be referenced by a pet's photo or documents; it then
 * builds the layout in code. For PDFs, the renderer, its descriptor and the current bitmap live in
 * fields shared by renderPage, the page buttons and the lifecycle methods. releaseDocument frees
 * them on failure and on destroy, and any error while opening shows a dialog that finishes the
 * activity.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CareDocumentActivity extends Activity {
    private PdfRenderer pdf;
    private ParcelFileDescriptor descriptor;
    private File temporary;
    private ImageView image;
    private TextView counter;
    /**
     * Zero-based index of the PDF page shown. It is saved in onSaveInstanceState and clamped back
     * into range on recreation.
     */
    private int page;
    /**
     * Bitmap currently on screen, either the decoded image or the latest PDF page. It is recycled
     * when a new page replaces it and in onDestroy.
     */
    private Bitmap rendered;
    private String account;
    private AlertDialog errorDialog;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            JSONObject pin = new PinStore(this).read();
            account = pin == null ? null : pin.getString("account");
            // When the lock is closed, nothing is shown; the user is sent back to MainActivity on
            // its pets section and the viewer finishes itself.
            if (!AppLock.isUnlocked(account)) {
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra("careSection", "pets")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return;
            }
            CareStore careStore = new CareStore(this, CareStore.scope(account));
            String filename = getIntent().getStringExtra("file");
            JSONArray pets = careStore.load().getJSONArray("pets");
            // The intent's file name is opened only if some pet's photo or a document's "file"
            // entry equals it. A missing name matches nothing and ends in the error dialog.
            boolean attached = false;
            for (int index = 0; index < pets.length(); index++) {
                JSONObject pet = pets.getJSONObject(index);
                if (filename != null && filename.equals(pet.optString("photo"))) attached = true;
                JSONArray documents = pet.optJSONArray("documents");
                if (documents == null) continue;
                for (int document = 0; document < documents.length(); document++) {
                    // getString throws if a document entry lacks "file", which also lands in the
                    // catch below.
                    if (documents.getJSONObject(document).getString("file").equals(filename)) attached = true;
                }
            }
            if (!attached) throw new IOException("Not found");
            byte[] data = careStore.read(filename);
            if (data == null) throw new IOException("Not found");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(16, 16, 16, 16);
            layout.setBackgroundColor(0xff000000);
            setContentView(layout);
            // Pads the content by the system bar insets so the buttons are not drawn under them.
            // Before API 30, only the top and bottom insets are applied.
            layout.setOnApplyWindowInsetsListener((view, insets) -> {
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                    layout.setPadding(16 + bars.left, 16 + bars.top, 16 + bars.right, 16 + bars.bottom);
                } else {
                    layout.setPadding(16, 16 + insets.getSystemWindowInsetTop(), 16, 16 + insets.getSystemWindowInsetBottom());
                }
                return insets;
            });
            Button close = new Button(this);
            close.setText("‹ Закрыть документ");
            layout.addView(close);
            close.setOnClickListener(view -> finish());
            TextView title = new TextView(this);
            title.setText(getIntent().getStringExtra("title"));
            title.setTextColor(0xffffffff);
            title.setTextSize(18);
            layout.addView(title);
            image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("Документ питомца");
            // Zero height with weight 1 lets the image take whatever vertical space the buttons,
            // title and page controls leave.
            layout.addView(image, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // The MIME type comes from the intent, and anything other than "application/pdf" is
            // decoded as a bitmap.
            if ("application/pdf".equals(getIntent().getStringExtra("mime"))) {
                temporary = File.createTempFile("care-view-", ".pdf", getCacheDir());
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
                    // The file is unlinked right after opening; the open descriptors keep
                    // its contents available to the renderer only.
                    if (!temporary.delete()) throw new IOException("Cannot remove temporary file");
                    temporary = null;
                    output.write(data);
                }
                // The try-with-resources has already closed the output stream, so all bytes are in
                // the file before the renderer reads it.
                pdf = new PdfRenderer(descriptor);
                // Example: a saved page 5 in a three-page document gives min(5, 2) = 2, the last
                // page. Without saved state, page stays 0.
                if (state != null) page = Math.max(0, Math.min(state.getInt("page"), pdf.getPageCount() - 1));
                LinearLayout controls = new LinearLayout(this);
                layout.addView(controls);
                Button previous = new Button(this);
                previous.setText("‹ Назад");
                controls.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                counter = new TextView(this);
                counter.setTextColor(0xffffffff);
                controls.addView(counter);
                Button next = new Button(this);
                next.setText("Далее ›");
                controls.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                previous.setOnClickListener(view -> { if (page > 0) { page--; renderPage(); } });
                // Both buttons move only within 0 to pageCount - 1 and redraw through renderPage.
                next.setOnClickListener(view -> { if (page + 1 < pdf.getPageCount()) { page++; renderPage(); } });
                renderPage();
            } else {
                rendered = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (rendered == null) throw new IOException("Invalid image");
                image.setImageBitmap(rendered);
            }
            // On API 33 and later, a back callback is registered so back simply finishes the
            // viewer.
            if (Build.VERSION.SDK_INT >= 33) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> finish());
            }
        } catch (Exception error) {
            // Frees whatever PDF resources were opened before the failure. The dialog then
            // finishes the activity whether it is confirmed or cancelled.
            releaseDocument();
            errorDialog = new AlertDialog.Builder(this)
                    .setTitle("Не удалось открыть документ")
                    .setMessage("Файл может быть повреждён или защищён паролем. " +
                            "Исходная запись не изменена.")
                    .setPositiveButton("Закрыть", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }
    }

    private void renderPage() {
        try (PdfRenderer.Page source = pdf.openPage(page)) {
            // The target width is the screen width held between 600 and 1600 pixels, and the scale
            // also keeps the height at or below 2200. Example: a 612 x 792 page on a 1080-pixel
            // screen gives scale min(1080/612, 2200/792) ≈ 1.765, so a 1080 x 1398 bitmap.
            int maximumWidth = Math.min(1600, Math.max(600, getResources().getDisplayMetrics().widthPixels));
            float scale = Math.min(maximumWidth / (float) source.getWidth(), 2200 / (float) source.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)),
                    Bitmap.Config.ARGB_8888);
            // Filled white first so parts the page does not paint show as paper instead of the
            // black layout behind a transparent bitmap.
            bitmap.eraseColor(0xffffffff);
            source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            image.setImageBitmap(bitmap);
            // The old bitmap is recycled only after the view has switched to the new one.
            if (rendered != null) rendered.recycle();
            rendered = bitmap;
            counter.setText(String.format(Locale.ROOT, "%d / %d", page + 1, pdf.getPageCount()));
        } catch (Exception error) {
            Toast.makeText(this, "Не удалось открыть страницу PDF", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Closes the viewer if the app lock was re-engaged while it was away; the check is skipped
        // when no account was read.
        if (account != null && !AppLock.isUnlocked(account)) finish();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putInt("page", page);
        super.onSaveInstanceState(state);
    }

    private void releaseDocument() {
        // Closes the renderer before the descriptor it reads from. temporary is still set only if
        // opening failed before the unlink.
        if (pdf != null) { pdf.close(); pdf = null; }
        if (descriptor != null) {
            try { descriptor.close(); } catch (IOException ignored) {}
            descriptor = null;
        }
        if (temporary != null) { temporary.delete(); temporary = null; }
    }

    @Override protected void onDestroy() {
        // Dismissing the dialog here keeps it from outliving the activity window.
        if (errorDialog != null) errorDialog.dismiss();
        releaseDocument();
        if (rendered != null) rendered.recycle();
        super.onDestroy();
    }
}
