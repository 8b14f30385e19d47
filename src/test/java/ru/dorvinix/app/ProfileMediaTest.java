/*
 * Drives profile file handling with Robolectric after signing in. ProfileUploadClient sends
 * generated PNG and PDF bytes to the server, and UploadMediaActivity shows the returned paths as a
 * photo gallery or a paged document. AvatarActivity, opened from the profile link, replaces the
 * account photo. Results are confirmed by captions on screen and by reading the avatar path back
 * from the server's settings.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.all;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.until;
import static ru.dorvinix.app.CareTesting.waitFor;
import static ru.dorvinix.app.ShopTesting.choose;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Profile files: the editor's uploads, the viewer of uploaded files, and the account photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMediaTest {

    private ActivityController<MainActivity> app;

    @Before public void signIn() throws Exception {
        app = AppTesting.signedIn("anna@mail.example", "pesik-2024");
    }

    private static String avatar() throws Exception {
        // optString yields an empty string when no avatar is set, so the before-and-after
        // comparison still works.
        return ShopTesting.request("/api/mobile/xtlab-settings", null).getJSONObject("profile").optString("avatarUrl");
    }

    @Test public void opensUploadedPhotosAndAPedigreeInTheViewer() throws Exception {
        ProfileUploadClient client = new ProfileUploadClient();
        ArrayList<String> gallery = new ArrayList<>();
        // Two differently coloured 640x480 PNGs give two distinct uploads; each upload takes its
        // own begin() token and the session cookie, and the answer's "url" is the stored path.
        for (Color color : new Color[] {Color.RED, Color.GREEN}) gallery.add(client.upload(new ByteArrayInputStream(
                ShopTesting.png(640, 480, color)), "photo", MarketplaceClient.cookie(), client.begin()).getString("url"));
        // As the editor's «Открыть фото 2» starts it: the field's gallery and this photo's place.
        UploadMediaActivity photos = Robolectric.buildActivity(UploadMediaActivity.class, new Intent(RuntimeEnvironment.getApplication(), UploadMediaActivity.class)
                .putStringArrayListExtra("paths", gallery).putExtra("index", 1)).setup().get();
        // The first ImageView in the tree gets a drawable only after the photo loads.
        ImageView shown = (ImageView) all(photos.getWindow().getDecorView(), ImageView.class).get(0);
        until(() -> shown.getDrawable() != null);
        // The index is zero-based, so index 1 is shown as the second of two.
        waitFor(photos, "Вложение 2 из 2");
        // As the dog page's «Открыть родословную» starts it: one path, no index.
        String pedigree = client.upload(new ByteArrayInputStream(ShopTesting.pdf(3000)), "pdf", MarketplaceClient.cookie(), client.begin()).getString("url");
        UploadMediaActivity document = Robolectric.buildActivity(UploadMediaActivity.class, new Intent(RuntimeEnvironment.getApplication(), UploadMediaActivity.class)
                .putStringArrayListExtra("paths", new ArrayList<>(Collections.singletonList(pedigree)))).setup().get();
        // A PDF is shown page by page, with the page count in the caption.
        waitFor(document, "Страница 1 из 1");
    }

    @Test public void replacesTheAccountPhoto() throws Exception {
        String before = avatar();
        // newIntent delivers the view link to the running MainActivity, which opens its profile
        // screen.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/profile")));
        waitFor(app.get(), "Изменить фотографию аккаунта");
        AppTesting.press(app.get(), "Изменить фотографию аккаунта");
        // AvatarActivity is built from the intent MainActivity actually started, so it receives
        // whatever extras were passed.
        ActivityController<AvatarActivity> controller = Robolectric.buildActivity(AvatarActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
        waitFor(controller.get(), "Выберите новую фотографию.");
        click(controller.get(), "Выбрать фотографию");
        // Answers the picker with a 400x400 PNG named me.png.
        choose(controller, "me.png", ShopTesting.png(400, 400, Color.PINK));
        waitFor(controller.get(), "Фотография выбрана. Нажмите «Сохранить фотографию».");
        click(controller.get(), "Сохранить фотографию");
        // Saving uploads the photo and finishes the activity; the toast is read only after that.
        until(() -> controller.get().isFinishing());
        assertEquals("Фотография обновлена", ShadowToast.getTextOfLatestToast());
        assertNotEquals(before, avatar());
        // The new avatar is a fresh upload path with a 36-character name and a .webp extension,
        // although a PNG was chosen.
        assertTrue(avatar().matches("/api/uploads/[0-9a-f-]{36}\\.webp"));
    }
}
