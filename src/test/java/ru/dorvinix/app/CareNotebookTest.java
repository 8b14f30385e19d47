/*
 * Works the pets section of the care notebook through CareActivity as a user would, then checks
 * the results in a CareRepository and CareStore over the same storage. The tests add, edit and
 * delete pet cards with and without a photo, attach documents and open them in
 * CareDocumentActivity, and keep an unsaved editor across leaving the screen through
 * CareEditorDraft. They also check that a notebook opened in a new process with nothing unlocked
 * sends the user back to MainActivity. Files come in through pick, using bytes built here: a small
 * generated PNG and a minimal one-page PDF.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pets section of the care notebook, used as a person would through CareActivity. */
@RunWith(RobolectricTestRunner.class)
public class CareNotebookTest {
    /**
     * Encodes a blank 64 by 48 RGB image as PNG with the JVM's ImageIO, giving real image bytes
     * for photo and document picks.
     */
    static byte[] picture() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Finds an image by its content description and returns null when none matches, so callers can
     * poll until it appears.
     */
    private static ImageView preview(Activity activity, String description) {
        for (View view : all(activity.getWindow().getDecorView(), ImageView.class)) {
            if (description.equals(String.valueOf(view.getContentDescription()))) return (ImageView) view;
        }
        return null;
    }

    @Test public void addsTwoPetsOneWithPhotoEditsOneAndDeletesOne() throws Exception {
        MainActivity main = signedIn().get();
        Activity care = open(main, "pets").get();
        click(care, "Добавить питомца");
        field(care, "Кличка (необязательно)").setText("Бим");
        field(care, "Порода").setText("Бигль");
        click(care, "Сохранить");
        waitFor(care, "Порода: Бигль");

        click(care, "Добавить питомца");
        field(care, "Кличка (необязательно)").setText("Найда");
        click(care, "Выбрать фотографию");
        pick(care, "naida.png", picture());
        // Waits first for the preview view and then for its drawable.
        until(() -> preview(care, "Предпросмотр фотографии питомца") != null
                && preview(care, "Предпросмотр фотографии питомца").getDrawable() != null);
        // Picking a photo leaves the already typed name in place.
        assertEquals("Найда", field(care, "Кличка (необязательно)").getText().toString());
        click(care, "Сохранить");
        until(() -> preview(care, "Фотография: Найда") != null);
        // Index 1 is the second card, Найда; its photo names a file in the store.
        String photo = new CareRepository(store(main)).pets().get(1).photo;
        assertNotNull(store(main).read(photo));

        click(care, "Изменить карточку");
        // The notes are free text, not digits.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(care, "Заметки об уходе").getInputType() & InputType.TYPE_MASK_CLASS);
        field(care, "Заметки об уходе").setText("Любит морковь");
        click(care, "Сохранить");
        waitFor(care, "Добавить питомца");
        assertTrue(shows(care, "Любит морковь"));

        // The second delete button belongs to Найда's card; deleting asks for confirmation in a
        // dialog whose positive button is pressed.
        texts(care, "Удалить карточку").get(1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !shows(care, "Найда"));
        assertEquals(1, new CareRepository(store(main)).pets().size());
        // After deletion, reading the photo's path returns null.
        assertNull("the photo goes with the card", store(main).read(photo));
    }

    @Test public void attachesOpensAndRemovesDocuments() throws Exception {
        MainActivity main = signedIn().get();
        new CareRepository(store(main)).savePet(new CareRecords.Pet(new JSONObject().put("id", "rex").put("name", "Рекс")), false);
        Activity care = open(main, "pets").get();
        // A minimal PDF with a catalog, a page tree and one 200 by 200 page, enough for the viewer
        // to show page 1 of 1.
        byte[] pdf = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
        click(care, "Добавить документ");
        pick(care, "Прививки.pdf", pdf);
        waitFor(care, "Прививки.pdf");
        click(care, "Добавить документ");
        pick(care, "Паспорт.jpg", picture());
        waitFor(care, "Паспорт.jpg");

        click(care, "Прививки.pdf");
        // Tapping a document starts an activity whose intent carries the mime type and a "file"
        // extra.
        Intent viewer = shadowOf(care).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getStringExtra("mime"));
        Activity pdfView = Robolectric.buildActivity(CareDocumentActivity.class, viewer).setup().get();
        // No dialog showing after setup is taken to mean the viewer opened without an error.
        assertFalse("no error dialog", ShadowAlertDialog.getLatestDialog().isShowing());
        assertTrue(shows(pdfView, "Прививки.pdf") && shows(pdfView, "1 / 1"));

        click(care, "Паспорт.jpg");
        Activity imageView = Robolectric.buildActivity(CareDocumentActivity.class, shadowOf(care).getNextStartedActivity()).setup().get();
        assertFalse("no error dialog", ShadowAlertDialog.getLatestDialog().isShowing());
        assertNotNull(preview(imageView, "Документ питомца").getDrawable());

        // The PDF's stored path, read before deletion so that its removal can be checked.
        String file = viewer.getStringExtra("file");
        // The remove control is found by a content description that quotes the document name.
        for (View view : all(care.getWindow().getDecorView(), View.class)) {
            if ("Удалить документ «Прививки.pdf»".equals(String.valueOf(view.getContentDescription()))) view.performClick();
        }
        until(() -> !shows(care, "Прививки.pdf"));
        assertTrue(shows(care, "Паспорт.jpg"));
        // Removing the document also removes its stored file.
        assertNull(store(main).read(file));
    }

    /**
     * True when a saved editor draft can be read; a failing read counts as no draft.
     */
    private static boolean kept(CareStore store) {
        try {
            return CareEditorDraft.read(store::read) != null;
        } catch (Exception error) {
            return false;
        }
    }

    @Test public void anUnsavedEditorComesBackAfterLeaving() throws Exception {
        MainActivity main = signedIn().get();
        CareStore store = store(main);
        ActivityController<CareActivity> first = open(main, "pets");
        click(first.get(), "Добавить питомца");
        field(first.get(), "Кличка (необязательно)").setText("Черновик");
        field(first.get(), "Порода").setText("Такса");
        // Tearing the first activity down fully is what leaves the draft in the store, and the
        // test polls for it.
        first.pause().stop().destroy();
        until(() -> kept(store));

        Activity again = open(main, "pets").get();
        // A new CareActivity reopens the editor under its Новый питомец heading.
        until(() -> shows(again, "Новый питомец"));
        assertEquals("Черновик", field(again, "Кличка (необязательно)").getText().toString());
        assertEquals("Такса", field(again, "Порода").getText().toString());
        // Cancelling discards the draft.
        click(again, "Отменить");
        waitFor(again, "Добавить питомца");
        until(() -> !kept(store));

        Activity third = open(main, "pets").get();
        // A third opening shows the empty list and no editor.
        waitFor(third, "Пока нет ни одной карточки.");
        assertFalse(shows(third, "Новый питомец"));
    }

    @Test public void aLockedNotebookSendsTheUserBackToUnlock() throws Exception {
        // The intent is built while the app is still signed in.
        Intent started = careIntent(signedIn().get(), "calendar");
        // The process starts anew, and nothing is unlocked in it yet.
        AppLock.newLaunch();
        ActivityController<CareActivity> care = Robolectric.buildActivity(CareActivity.class, started).setup();
        // The care activity finishes itself at once.
        assertTrue(care.get().isFinishing());
        Intent bounce = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), bounce.getComponent().getClassName());
        // The restart passes the requested section on to MainActivity.
        assertEquals("calendar", bounce.getStringExtra("careSection"));
    }
}
