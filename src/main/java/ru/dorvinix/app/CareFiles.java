/*
 * Supplies the Android side of attachment handling. It reads a content URI into memory under a
 * size limit, turns image bytes into an upright, downscaled WebP, and wires those together with
 * the store's write and remove into CareAttachmentImport.save. clearViewerCache deletes
 * care-view-*.pdf files from the cache directory, the names the document viewer gives its
 * temporary copies.
 */
package ru.dorvinix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

final class CareFiles {
    static CareAttachmentImport.Attachment importAttachment(
            Context context,
            CareStore store,
            Uri source,
            boolean pdfAllowed
    ) throws Exception {
        // The source lambda passes the importer's limit through to read, so oversized input fails
        // while streaming instead of after loading.
        return CareAttachmentImport.save(
                pdfAllowed,
                limit -> CareFiles.read(context, source, limit),
                CareFiles::image,
                store::write,
                store::removeFile);
    }

    static void clearViewerCache(Context context) {
        File[] files = context.getCacheDir().listFiles((directory, name) ->
                name.startsWith("care-view-") && name.endsWith(".pdf"));
        if (files == null) return;
        for (File file : files) {
            // Only regular files are deleted, and failed deletions are ignored.
            if (file.isFile()) file.delete();
        }
    }

    static byte[] read(Context context, Uri source, int limit) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(source);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // openInputStream can return null, which is reported as a missing file.
            if (input == null) throw new IOException("No file");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing so the buffer never exceeds the limit; a stream of
                // exactly limit bytes is accepted.
                if (output.size() + read > limit) throw new IOException("File too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    static byte[] image(Context context, Uri source) throws Exception {
        return image(read(context, source, CareAttachmentImport.SOURCE_LIMIT));
    }

    static byte[] image(byte[] source) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass decodes only the dimensions. Non-positive sizes mean the bytes are not a
        // decodable image.
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Invalid image");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        int dimension = Math.max(bounds.outWidth, bounds.outHeight);
        while (dimension / options.inSampleSize > 1600) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (bitmap == null) throw new IOException("Invalid image");
        try {
            // Orientation is read from the original bytes because BitmapFactory does not apply
            // EXIF rotation. An IOException here keeps the image as decoded.
            int orientation = new ExifInterface(new ByteArrayInputStream(source)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix transform = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    transform.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    transform.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    transform.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    transform.setRotate(90);
                    transform.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    transform.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    transform.setRotate(270);
                    transform.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    transform.setRotate(270);
                    break;
                default:
                    break;
            }
            if (!transform.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
                // createBitmap may return the same bitmap, which must not be recycled in that
                // case.
                if (oriented != bitmap) {
                    bitmap.recycle();
                    bitmap = oriented;
                }
            }
        } catch (IOException ignored) {}
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // WEBP_LOSSY exists from API 30, and older releases use the plain WEBP format; quality
            // is 86 either way.
            Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                    Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
            if (!bitmap.compress(format, 86, output)) throw new IOException("Cannot convert image");
            return output.toByteArray();
        } finally {
            // The bitmap is recycled whether compression succeeds or throws, so only the
            // compressed bytes outlive this call.
            bitmap.recycle();
        }
    }
}
