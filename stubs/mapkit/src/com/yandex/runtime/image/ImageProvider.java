// Stand-in for Yandex MapKit's ImageProvider: a placemark icon given as a bitmap.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public abstract class ImageProvider {
    public abstract Bitmap getImage();

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider() {
            @Override public Bitmap getImage() { return bitmap; }
        };
    }
}
