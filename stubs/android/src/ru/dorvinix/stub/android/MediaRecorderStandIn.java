// Stand-in for the device's microphone and AAC encoder (not the real ones): Robolectric's
// MediaRecorder records nothing, so when recording stops this writes into the file the app handed
// the recorder what the app and the server read of a recording: an MPEG-4 header (the ftyp box)
// and a second of silence, as zeros in an mdat box.
package ru.dorvinix.stub.android;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MediaRecorderStandIn extends ShadowMediaRecorder {
    /** One second at the 64 kbit/s that ChatVoiceDraft asks of the encoder. */
    private static final int SILENCE = 8000;
    public static final byte[] CLIP = ByteBuffer.allocate(24 + 8 + SILENCE)
            .putInt(24).put("ftypM4A ".getBytes(StandardCharsets.ISO_8859_1)).putInt(0).put("M4A isom".getBytes(StandardCharsets.ISO_8859_1))
            .putInt(8 + SILENCE).put("mdat".getBytes(StandardCharsets.ISO_8859_1)).array();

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
}
