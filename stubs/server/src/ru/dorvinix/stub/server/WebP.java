// Part of the stand-in server: turns an uploaded photo into the WebP file the real server keeps.
// The JDK reads JPEG and PNG but has no WebP encoder, so this writes lossless WebP (VP8L) itself in
// its plainest form: no transforms, no colour cache, and every channel coded with fixed 8-bit
// prefix codes (alpha as a single symbol when the picture is opaque). The files are as large as raw
// pixels, so photos are first scaled to at most 1280 px on the longer side, which keeps them under
// the viewer's 8 MiB cap. An upload that already is WebP is kept as sent.
package ru.dorvinix.stub.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class WebP {
    static final int MAX_SOURCE = 40 * 1024 * 1024;
    private static final int MAX_SIDE = 1280;

    private WebP() {}

    /** The sniffed type of an image: image/jpeg, image/png, image/webp or null. */
    static String type(byte[] data) {
        if (data.length >= 3 && (data[0] & 255) == 0xff && (data[1] & 255) == 0xd8 && (data[2] & 255) == 0xff) return "image/jpeg";
        if (data.length >= 8 && (data[0] & 255) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
        if (data.length >= 12 && new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(data, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP")) return "image/webp";
        return null;
    }

    /** The photo as WebP; the declared Content-Type must match the bytes. */
    static byte[] fromUpload(byte[] data, String declared) throws Exception {
        if (data.length > MAX_SOURCE) throw new Call.Fail(413, "Исходное фото должно быть не больше 40 МБ.");
        String type = type(data);
        if (type == null || !type.equals(declared)) throw new Call.Fail(415, "Выберите фотографию JPEG, PNG или WebP.");
        if (type.equals("image/webp")) return data;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) throw new Call.Fail(415, "Не удалось прочитать фотографию.");
        return encode(scaled(image));
    }

    private static BufferedImage scaled(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight(), longer = Math.max(width, height);
        if (longer <= MAX_SIDE && image.getType() == BufferedImage.TYPE_INT_ARGB) return image;
        double scale = Math.min(1, MAX_SIDE / (double) longer);
        int w = Math.max(1, (int) Math.round(width * scale)), h = Math.max(1, (int) Math.round(height * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = out.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, w, h, null);
        graphics.dispose();
        return out;
    }

    /** Lossless WebP of the picture: a RIFF container around one VP8L bitstream. */
    static byte[] encode(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        boolean alpha = false;
        for (int pixel : pixels) if (pixel >>> 24 != 255) { alpha = true; break; }
        Bits bits = new Bits();
        bits.put(0x2f, 8);                              // VP8L signature
        bits.put(width - 1, 14);
        bits.put(height - 1, 14);
        bits.put(alpha ? 1 : 0, 1);
        bits.put(0, 3);                                 // version
        bits.put(0, 1);                                 // no transforms
        bits.put(0, 1);                                 // no colour cache
        bits.put(0, 1);                                 // one set of prefix codes for the whole image
        literals(bits, 280);                            // green, plus the unused length prefixes
        literals(bits, 256);                            // red
        literals(bits, 256);                            // blue
        if (alpha) literals(bits, 256); else single(bits, 255);
        single(bits, 0);                                // distance: no back-references are written
        for (int pixel : pixels) {
            bits.put(reversed(pixel >>> 8 & 255), 8);
            bits.put(reversed(pixel >>> 16 & 255), 8);
            bits.put(reversed(pixel & 255), 8);
            if (alpha) bits.put(reversed(pixel >>> 24), 8);
        }
        byte[] stream = bits.bytes();
        int padded = stream.length + (stream.length & 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream(padded + 20);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        little(out, 12 + padded);
        out.writeBytes("WEBPVP8L".getBytes(StandardCharsets.US_ASCII));
        little(out, stream.length);
        out.writeBytes(stream);
        if ((stream.length & 1) == 1) out.write(0);
        return out.toByteArray();
    }

    /**
     * A prefix code giving the symbols 0-255 eight bits each (and the rest of the alphabet none),
     * so symbol v is written as v. The code lengths are themselves coded with a two-symbol code:
     * length 0 is the bit 0, length 8 the bit 1.
     */
    private static void literals(Bits bits, int alphabet) {
        bits.put(0, 1);                                 // a normal, not a simple, code
        bits.put(12 - 4, 4);                            // 12 code-length code lengths follow
        // The order of code-length symbols is 17, 18, 0, 1, 2, 3, 4, 5, 16, 6, 7, 8: only 0 and 8 are used.
        int[] lengths = {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        for (int length : lengths) bits.put(length, 3);
        bits.put(0, 1);                                 // a length for every symbol of the alphabet
        for (int symbol = 0; symbol < alphabet; symbol++) bits.put(symbol < 256 ? 1 : 0, 1);
    }

    /** A code of one symbol, which takes no bits at all where it is used. */
    private static void single(Bits bits, int symbol) {
        bits.put(1, 1);                                 // simple code
        bits.put(0, 1);                                 // one symbol
        bits.put(1, 1);                                 // written in 8 bits
        bits.put(symbol, 8);
    }

    /** Prefix codes are read from their first bit on, and the stream is filled from the low bit up. */
    private static int reversed(int value) {
        return Integer.reverse(value) >>> 24;
    }

    private static void little(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write(value >>> (8 * i) & 255);
    }

    /** Writes values least significant bit first, as VP8L reads them. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private long buffer;
        private int used;

        void put(int value, int count) {
            buffer |= (long) (value & ((1 << count) - 1)) << used;
            used += count;
            while (used >= 8) {
                out.write((int) (buffer & 255));
                buffer >>>= 8;
                used -= 8;
            }
        }

        byte[] bytes() {
            if (used > 0) out.write((int) (buffer & 255));
            buffer = 0;
            used = 0;
            return out.toByteArray();
        }
    }
}
