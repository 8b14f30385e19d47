/*
 * Loads a user-picked content URI into memory and turns it into a chat attachment. PDFs pass
 * through unchanged after header and trailer checks. JPEG or PNG images are downscaled,
 * EXIF-oriented, flattened onto white and re-encoded as JPEG of at most 900000 bytes.
 * read(ContentResolver, …) drives the flow: it calls the stream reader with a size cap that
 * tightens once a PDF header is seen, then either keeps the bytes or hands them to image. The
 * alive supplier is polled between steps, and a false result ends the work with an IOException;
 * working buffers are zeroed, and clear lets the owner wipe the final bytes.
 */
package ru.dorvinix.app;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class ChatAttachmentData {
    final byte[] bytes;
    final String mime;
    ChatAttachmentData(byte[] bytes, String mime) { this.bytes=bytes; this.mime=mime; }
    /**
     * Overwrites the payload in place, so the owner should call it only once the bytes are no
     * longer needed.
     */
    void clear() { Arrays.fill(bytes,(byte)0); }

    static ChatAttachmentData read(ContentResolver cr, Uri uri, BooleanSupplier alive) throws Exception {
        // Only content:// URIs are accepted.
        if(!alive.getAsBoolean() || !"content".equals(uri.getScheme())) throw new IOException("Выберите файл заново.");
        try(InputStream in=cr.openInputStream(uri)){
            if(in==null) throw new IOException("Не удалось прочитать файл.");
            byte[] data=read(in,alive);
            try{
                if(!alive.getAsBoolean()) throw new IOException("Cancelled");
                if(pdf(data)){
                    // PDFs are kept byte-for-byte; only the trailer is checked.
                    byte[] tail=Arrays.copyOfRange(data,Math.max(0,data.length-1024),data.length);
                    if(!new String(tail,StandardCharsets.ISO_8859_1).contains("%%EOF"))
                        throw new IOException("PDF повреждён.");
                    ChatAttachmentData document=new ChatAttachmentData(data,"application/pdf");
                    // Clearing the local reference keeps the finally block from zeroing the array
                    // that the returned object now holds.
                    data=null;
                    return document;
                }
                // On the image path the original bytes are always wiped in finally, since image
                // returns a separate JPEG array.
                return new ChatAttachmentData(image(data,alive),"image/jpeg");
            }finally{ if(data!=null) Arrays.fill(data,(byte)0); }
        }
    }

    static boolean pdf(byte[] b){ return b.length>=5&&b[0]=='%'&&b[1]=='P'&&b[2]=='D'&&b[3]=='F'&&b[4]=='-'; }

    static byte[] read(InputStream in,BooleanSupplier alive) throws IOException {
        try(ByteArrayOutputStream out=new ByteArrayOutputStream()){
            // The cap starts at 40 MiB (41943040 bytes), the image limit.
            byte[] b=new byte[8192]; int n,max=40*1024*1024; boolean checked=false;
            try{
                while((n=in.read(b))!=-1){
                    if(!alive.getAsBoolean()) throw new IOException("Cancelled");
                    if(out.size()+n>max) throw new IOException("Фото — до 40 МБ, PDF — до 1 МБ.");
                    out.write(b,0,n);
                    // The PDF limit is decided once, as soon as the header is available.
                    if(!checked&&out.size()>=5){ checked=true; if(pdf(out.toByteArray())) max=1024*1024; }
                }
                return out.toByteArray();
            }finally{ Arrays.fill(b,(byte)0); }
        }
    }

    static byte[] image(byte[] data,BooleanSupplier alive) throws Exception {
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(data,0,data.length,options);
        // This first pass decodes only size and type; for example 8000×5000 is exactly 40000000
        // pixels and passes, while 8001×5000 fails. Only JPEG and PNG, as reported by the decoder,
        // are accepted.
        if(options.outWidth<=0||options.outHeight<=0||(long)options.outWidth*options.outHeight>40000000L||(!"image/jpeg".equals(options.outMimeType)&&!"image/png".equals(options.outMimeType))) throw new IOException("Выберите JPEG или PNG до 40 мегапикселей.");
        options.inSampleSize=1;
        while(Math.max(options.outWidth,options.outHeight)/options.inSampleSize>1600) options.inSampleSize*=2;
        options.inJustDecodeBounds=false;
        Bitmap source=BitmapFactory.decodeByteArray(data,0,data.length,options);
        if(source==null) throw new IOException("Фото повреждено.");
        // Apply the EXIF orientation to the pixels before re-encoding as JPEG.
        try{
            // BitmapFactory ignores EXIF orientation, so the tag is read from the original bytes
            // and applied to the pixels here.
            ExifInterface exif=new ExifInterface(new ByteArrayInputStream(data));
            Matrix matrix=new Matrix();
            switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL)){
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1,1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1,-1); break;
                // Transpose and transverse are a rotation followed by a horizontal mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1,1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1,1); break;
            }
            if(!matrix.isIdentity()){
                Bitmap rotated=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);
                // createBitmap can return the same instance, so only a distinct result replaces
                // and recycles the source.
                if(rotated!=source){ source.recycle(); source=rotated; }
            }
            // Flatten any transparency onto a white background before JPEG encoding.
            Bitmap opaque=Bitmap.createBitmap(source.getWidth(),source.getHeight(),Bitmap.Config.ARGB_8888);
            try{
                Canvas canvas=new Canvas(opaque);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(source,0,0,null);
            }catch(RuntimeException e){ opaque.recycle(); throw e; }
            source.recycle(); source=opaque;
            // Runs up to 8 rounds, each trying quality 85, 72 and 60 before shrinking both sides
            // to 3/4 (integer division, at least 1 px); for example 1600×1200 becomes 1200×900.
            // The first encoding of at most 900000 bytes is returned.
            for(int shrink=0;shrink<8;shrink++){
                for(int q:new int[]{85,72,60}){
                    if(!alive.getAsBoolean()) throw new IOException("Cancelled");
                    try(ByteArrayOutputStream output=new ByteArrayOutputStream()){
                        if(!source.compress(Bitmap.CompressFormat.JPEG,q,output)) throw new IOException("Не удалось сжать фото.");
                        if(output.size()<=900000) return output.toByteArray();
                    }
                }
                Bitmap scaled=Bitmap.createScaledBitmap(source,Math.max(1,source.getWidth()*3/4),Math.max(1,source.getHeight()*3/4),true);
                if(scaled!=source){ source.recycle(); source=scaled; }
            }
            // After 8 shrinks the sides are about a tenth of the decoded size, and the photo is
            // rejected.
            throw new IOException("Не удалось сжать фото до 900 КБ.");
        }finally{ source.recycle(); }
    }
}
