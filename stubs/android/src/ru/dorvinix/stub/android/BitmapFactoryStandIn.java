// Stand-in for the part of Android's image decoder that Robolectric's legacy graphics lacks (not
// the real decoder; the native one is not built for every host). Legacy decodeByteArray reads
// through ImageIO without reporting outMimeType, and ImageIO has no WebP. Here byte arrays go
// through the legacy stream decoder, which does report the type; a WebP's type and size are read
// from its header and its bitmap is left blank. Under native graphics the native decoder does all
// this itself, so the picker below gives Robolectric's native shadow there.
package ru.dorvinix.stub.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

@Implements(value = BitmapFactory.class, shadowPicker = BitmapFactoryStandIn.Picker.class)
public class BitmapFactoryStandIn extends ShadowBitmapFactory {
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(BitmapFactoryStandIn.class, ShadowNativeBitmapFactory.class);
        }
    }

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
        String head = new String(data, offset, Math.min(length, 16), StandardCharsets.ISO_8859_1);
        if (!head.startsWith("RIFF") || !head.startsWith("WEBPVP8L", 8)) {
            return decodeStream(new ByteArrayInputStream(data, offset, length), null, options);
        }
        // VP8L: a signature byte, then width - 1 and height - 1 in 14 bits each.
        int bits = ByteBuffer.wrap(data, offset + 21, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int width = (bits & 0x3fff) + 1, height = (bits >>> 14 & 0x3fff) + 1, sample = 1;
        if (options != null) {
            options.outWidth = width;
            options.outHeight = height;
            options.outMimeType = "image/webp";
            if (options.inJustDecodeBounds) return null;
            sample = Math.max(1, options.inSampleSize);
        }
        return Bitmap.createBitmap(Math.max(1, width / sample), Math.max(1, height / sample), Bitmap.Config.ARGB_8888);
    }
}
