// Stand-in for the device's microphone and AAC encoder (not the real ones): Robolectric's
// MediaRecorder records nothing, so when recording stops this writes a short real MPEG-4 audio file
// (AAC-LC, 44.1 kHz mono, one second of silence) into the file the app handed the recorder, as the
// encoder would have.
package ru.dorvinix.app;

import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MediaRecorderStandIn extends ShadowMediaRecorder {
    private static final int FRAMES = 43, RATE = 44100;
    /** One silent AAC-LC frame of a mono stream: a single channel element with no spectral data. */
    private static final byte[] SILENCE = {0x01, 0x40, 0x20, 0x07};
    static final byte[] CLIP = clip();

    @Implementation
    @Override
    protected void stop() {
        try {
            // Not closed: the descriptor is the app's.
            new FileOutputStream(getOutputFileDescriptor()).write(CLIP);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        super.stop();
    }

    private static byte[] clip() {
        byte[] ftyp = box("ftyp", text("M4A "), ints(0), text("M4A mp42isom"));
        byte[] moov = moov(0);
        byte[] data = new byte[FRAMES * SILENCE.length];
        for (int i = 0; i < FRAMES; i++) System.arraycopy(SILENCE, 0, data, i * SILENCE.length, SILENCE.length);
        // The chunk offset points at the first frame, just past mdat's header.
        return concat(ftyp, moov(ftyp.length + moov.length + 8), box("mdat", data));
    }

    private static byte[] moov(int offset) {
        int duration = FRAMES * 1024;
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] esds = box("esds", ints(0), bytes(0x03, 25, 0, 1, 0,
                0x04, 17, 0x40, 0x15, 0, 0, 0, 0, 1, 0xf4, 0, 0, 1, 0xf4, 0,
                0x05, 2, 0x12, 0x08, // AudioSpecificConfig: AAC-LC, 44.1 kHz, one channel
                0x06, 1, 2));
        byte[] mp4a = box("mp4a", bytes(0, 0, 0, 0, 0, 0), shorts(1), ints(0, 0), shorts(1, 16, 0, 0), ints(RATE << 16), esds);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 1, FRAMES, 1024)),
                box("stsc", ints(0, 1, 1, FRAMES, 1)), box("stsz", ints(0, SILENCE.length, FRAMES)), box("stco", ints(0, 1, offset)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, RATE, duration), shorts(0x55c4, 0)),
                box("hdlr", ints(0, 0), text("soun"), ints(0, 0, 0), text("SoundHandler\0")), minf);
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, duration, 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0));
        byte[] mvhd = box("mvhd", ints(0, 0, 0, RATE, duration, 0x10000), shorts(0x100, 0), ints(0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(8 + body.length), text(type), body);
    }

    private static byte[] ints(int... values) {
        ByteBuffer out = ByteBuffer.allocate(4 * values.length);
        for (int value : values) out.putInt(value);
        return out.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer out = ByteBuffer.allocate(2 * values.length);
        for (int value : values) out.putShort((short) value);
        return out.array();
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
