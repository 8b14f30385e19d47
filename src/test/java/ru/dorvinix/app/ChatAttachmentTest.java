/*
 * Sends chat attachments through ChatAttachmentActivity and opens them in ChatMediaActivity, with
 * Anna signed in and the seeded sale conversation opened from its link. attach presses a
 * conversation button, takes the started intent and pauses the main activity while the attachment
 * screen runs. send fills the caption, submits and waits until that screen finishes. messages and
 * message read the conversation back from the chat API, and open resumes the main activity and
 * launches the viewer from the newest message's button. The main activity is therefore paused
 * during attach and must be resumed before the next attach or open.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.all;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.texts;
import static ru.dorvinix.app.CareTesting.until;
import static ru.dorvinix.app.CareTesting.waitFor;
import static ru.dorvinix.app.ShopTesting.choose;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.dorvinix.stub.android.MediaRecorderStandIn;

/** Attachments in a conversation: sent from ChatAttachmentActivity, opened in ChatMediaActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentTest {
    /** The seeded sale conversation between Anna and Oleg. */
    private static final String KIND = "SALE", ID = "5d1c8f0e-2b7a-4c1e-9f3a-6a0b1c2d3e4f";

    private ActivityController<MainActivity> app;

    /** Anna signed in, in the conversation as its link opens it. */
    @Before public void signIn() throws Exception {
        // The VIEW intent with the conversation's link opens the chat, and its attach button
        // showing means the screen is ready.
        app = AppTesting.signedIn("anna@mail.example", "pesik-2024");
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/messages/" + KIND + "/" + ID)));
        waitFor(app.get(), "Прикрепить фото или PDF");
    }

    /** Started by the conversation's «Прикрепить фото или PDF» or «Записать голосовое». */
    private ActivityController<ChatAttachmentActivity> attach(boolean voice) throws Exception {
        String button = voice ? "Записать голосовое" : "Прикрепить фото или PDF";
        // Waits until the button is visible and enabled, since the chat may still be loading.
        until(() -> texts(app.get(), button).stream().anyMatch(view -> view.isShown() && view.isEnabled()));
        AppTesting.press(app.get(), button);
        // The started intent is launched here by hand; the main activity is paused as it would be
        // behind the new screen.
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        app.pause();
        ActivityController<ChatAttachmentActivity> controller = Robolectric.buildActivity(ChatAttachmentActivity.class, intent).setup();
        // The conversation's title shows once the attachment screen has loaded it.
        waitFor(controller.get(), "Покупка щенка самоеда · Олег Лисин");
        return controller;
    }

    /** Back in the conversation, once the newest message shows, its button starts the viewer. */
    private ChatMediaActivity open(String button, String newest) throws Exception {
        app.resume();
        // Waits for the newest message, then clicks the last button with the label, which belongs
        // to that message.
        waitFor(app.get(), newest);
        List<TextView> buttons = texts(app.get(), button);
        buttons.get(buttons.size() - 1).performClick();
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(ChatMediaActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChatMediaActivity.class, intent).setup().get();
    }

    private static void send(ActivityController<ChatAttachmentActivity> controller, String caption, String button) throws Exception {
        CareTesting.field(controller.get(), "Подпись к вложению (необязательно)").setText(caption);
        click(controller.get(), button);
        // The screen finishes itself once sending succeeds.
        until(() -> controller.get().isFinishing());
    }

    /** The conversation's messages as the chat screen reads them. */
    private static JSONArray messages() throws Exception {
        return ShopTesting.request("/api/chats?kind=" + KIND + "&id=" + ID, null).getJSONArray("messages");
    }

    private static JSONObject message(String caption) throws Exception {
        JSONArray messages = messages();
        // Returns the first message whose body equals the caption.
        for (int i = 0; i < messages.length(); i++) if (messages.getJSONObject(i).getString("body").equals(caption)) return messages.getJSONObject(i);
        throw new AssertionError("No message " + caption);
    }

    @Test public void sendsAPhotoAndAPdfAndOpensBothFromTheConversation() throws Exception {
        String caption = "Фото " + UUID.randomUUID();
        ActivityController<ChatAttachmentActivity> photo = attach(false);
        click(photo.get(), "Выбрать фото или PDF");
        // A 320×240 PNG is offered through the picker.
        choose(photo, "puppy.png", ShopTesting.png(320, 240, Color.ORANGE));
        waitFor(photo.get(), "Фото · ");
        send(photo, caption, "Отправить вложение");
        // attach paused the main activity, so it is resumed before the second attach looks for its
        // button.
        app.resume();
        ActivityController<ChatAttachmentActivity> pdf = attach(false);
        click(pdf.get(), "Выбрать фото или PDF");
        choose(pdf, "Ветпаспорт.pdf", ShopTesting.pdf(2000));
        // The 2000-byte file is summarised as 2 КБ.
        waitFor(pdf.get(), "PDF · 2 КБ");
        send(pdf, caption + " PDF", "Отправить вложение");

        String image = message(caption).getString("imageUrl"), document = message(caption + " PDF").getString("imageUrl");
        // The photo is stored under a .jpg name although a PNG was picked, and the PDF keeps .pdf;
        // both names are 36 hex-and-dash characters.
        assertTrue(image.matches("/api/chats/images/[0-9a-f-]{36}\\.jpg") && document.matches("/api/chats/images/[0-9a-f-]{36}\\.pdf"));
        // The newest photo opens in the chat's gallery; the PDF after it is its next item.
        ChatMediaActivity viewer = open("Открыть фото", caption + " PDF");
        // The first ImageView in the viewer shows the photo, loaded off the main thread.
        ImageView shown = (ImageView) all(viewer.getWindow().getDecorView(), ImageView.class).get(0);
        until(() -> shown.getDrawable() != null);
        click(viewer, "Следующее ›");
        waitFor(viewer, "Страница 1 из 1");
    }

    @Test public void recordsSendsAndPlaysAVoiceMessage() throws Exception {
        // Recording needs RECORD_AUDIO, granted to the shadowed application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String caption = "Голос " + UUID.randomUUID();
        ActivityController<ChatAttachmentActivity> recorder = attach(true);
        click(recorder.get(), "Начать запись");
        waitFor(recorder.get(), "Идёт запись · 0 / 60 сек.");
        click(recorder.get(), "Остановить запись");
        waitFor(recorder.get(), "Запись готова. Прослушайте её или отправьте.");
        send(recorder, caption, "Отправить голосовое");

        String voice = message(caption).getString("voiceUrl");
        assertTrue(voice.matches("/api/chats/voice/[0-9a-f-]{36}\\.m4a"));
        ChatMediaClient client = new ChatMediaClient();
        // The downloaded voice file must match MediaRecorderStandIn.CLIP byte for byte.
        assertArrayEquals(MediaRecorderStandIn.CLIP, client.fetch(voice, MarketplaceClient.cookie(), client.begin()));
        // Every media source reports a 1000 ms duration and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatMediaActivity player = open("Прослушать голосовое", caption);
        waitFor(player, "Голосовое сообщение. Нажмите «Прослушать».");
        click(player, "Прослушать");
        waitFor(player, "Воспроизведение…");
    }

    @Test public void refusesAPdfOverOneMegabyteBeforeSending() throws Exception {
        ActivityController<ChatAttachmentActivity> controller = attach(false);
        click(controller.get(), "Выбрать фото или PDF");
        // One byte over 1 MB, the PDF limit named in the error text.
        choose(controller, "Скан.pdf", ShopTesting.pdf(1024 * 1024 + 1));
        waitFor(controller.get(), "Не удалось подготовить файл. Выберите JPEG/PNG до 40 МБ и 40 мегапикселей или PDF до 1 МБ. Подпись сохранена.");
        // After the refusal the send button stays disabled.
        assertFalse(texts(controller.get(), "Отправить вложение").get(0).isEnabled());
    }

    @Test public void attachesOnlyToAConversationOfAKnownKindAndAPlainId() {
        // A known upper-case kind with a UUID or a number is accepted; a null kind, a lower-case
        // kind, a path segment or an empty id is refused.
        assertTrue(ChatAttachmentClient.scope("SALE", ID) && ChatAttachmentClient.scope("SERVICE", "42"));
        assertFalse(ChatAttachmentClient.scope(null, ID) || ChatAttachmentClient.scope("sale", ID)
                || ChatAttachmentClient.scope("SALE", "../42") || ChatAttachmentClient.scope("SALE", ""));
    }
}
