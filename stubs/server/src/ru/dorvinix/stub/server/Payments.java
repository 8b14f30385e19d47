// Part of the stand-in server: the bank's payment QR (GET /api/payments/vtb/<id>/qr). Payments are
// the "payments" list of the state: {id (uuid), accountId, status PENDING|PAID|CANCELLED,
// amountKopecks}; billing creates them. Only the payer sees the QR, and only while the payment is
// pending. The real QR comes from the bank and encodes its payment link; this stand-in draws a
// plain PNG in a QR's shape (three finder squares, modules from a digest of the payment) that
// encodes nothing.
package ru.dorvinix.stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

import org.json.JSONObject;

final class Payments {
    private static final int MODULES = 29, SCALE = 8, QUIET = 4;

    private Payments() {}

    static void register(Server server) {
        server.route("/api/payments/vtb/", call -> qr(server.state, call));
    }

    private static Server.Reply qr(State state, Call call) throws Exception {
        JSONObject account = call.account();
        String[] parts = call.path.substring("/api/payments/vtb/".length()).split("/");
        if (parts.length != 2 || !parts[1].equals("qr")) throw new Call.Fail(404, "Не найдено");
        JSONObject payment = state.find("payments", "id", parts[0]);
        if (payment == null || !account.getString("id").equals(payment.optString("accountId"))) throw new Call.Fail(404, "Платёж не найден");
        if (!"PENDING".equals(payment.optString("status"))) throw new Call.Fail(409, "Платёж уже не ожидает оплаты.");
        return new Server.Reply(200, "image/png", picture(payment.getString("id") + ":" + payment.optLong("amountKopecks")));
    }

    private static byte[] picture(String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        int side = (MODULES + 2 * QUIET) * SCALE;
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) image.setRGB(x, y, 0xFFFFFFFF);
        for (int row = 0; row < MODULES; row++) for (int column = 0; column < MODULES; column++) {
            boolean dark;
            if (finder(row, column) >= 0) dark = finder(row, column) == 1;
            else {
                int bit = (row * MODULES + column) * 7 % (digest.length * 8);
                dark = (digest[bit / 8] >> (bit % 8) & 1) == 1;
            }
            if (!dark) continue;
            for (int y = 0; y < SCALE; y++) for (int x = 0; x < SCALE; x++)
                image.setRGB((QUIET + column) * SCALE + x, (QUIET + row) * SCALE + y, 0xFF000000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Inside one of the three corner squares: 1 dark, 0 light; -1 elsewhere. */
    private static int finder(int row, int column) {
        boolean top = row < 8, left = column < 8, bottom = row >= MODULES - 8, right = column >= MODULES - 8;
        if (!(top && left || top && right || bottom && left)) return -1;
        // Counted from the square's outer corner: 0-6 form the pattern, 7 is its light border.
        int dr = top ? row : MODULES - 1 - row, dc = left ? column : MODULES - 1 - column;
        if (dr == 7 || dc == 7) return 0;
        int ring = Math.min(Math.min(dr, 6 - dr), Math.min(dc, 6 - dc));
        return ring == 1 ? 0 : 1;
    }
}
