package ru.dorvinix.app;

import android.app.Activity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests that use the shop's session: its requests, and files to pick. */
final class ShopTesting {
    private ShopTesting() {
    }

    /** A request with the current session, as the screens make it. */
    static JSONObject request(String path, JSONObject body) throws Exception {
        MarketplaceClient client = new MarketplaceClient();
        return client.request(path, body, MarketplaceClient.cookie(), client.begin());
    }

    /**
     * Answers the picker the activity opened as Android does: the activity is paused while the
     * picker shows, gets the result and resumes.
     */
    static void choose(ActivityController<? extends Activity> controller, String name, byte[] data) {
        controller.pause();
        CareTesting.pick(controller.get(), name, data);
        controller.resume();
    }

    static byte[] png(int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF padded with a comment to the given size at least. */
    static byte[] pdf(int size) {
        StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n");
        while (text.length() < size) text.append("% padding\n");
        return text.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII);
    }
}
