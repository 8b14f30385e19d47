/*
 * Reads an attachment from a caller-supplied source and keeps it unchanged when PDFs are allowed
 * and its first five bytes are "%PDF-"; otherwise it re-encodes it through the encoder. The result
 * is written under a fresh random name, and that name is returned with a PDF or WebP MIME type.
 * Reading, encoding, writing and cleanup are passed in as the four small interfaces.
 */
package ru.dorvinix.app;

import java.io.IOException;
import java.util.UUID;

final class CareAttachmentImport {
    static final int PDF_LIMIT = 10 * 1024 * 1024;
    static final int SOURCE_LIMIT = 20 * 1024 * 1024;

    interface Source {
        byte[] read(int limit) throws Exception;
    }

    interface Encoder {
        byte[] image(byte[] source) throws Exception;
    }

    interface Writer {
        void write(String filename, byte[] data) throws Exception;
    }

    interface Cleanup {
        void remove(String filename);
    }

    static final class Attachment {
        final String filename;
        final String mime;

        Attachment(String filename, String mime) {
            this.filename = filename;
            this.mime = mime;
        }
    }

    static Attachment save(
            boolean pdfAllowed,
            Source source,
            Encoder encoder,
            Writer writer,
            Cleanup cleanup
    ) throws Exception {
        // The name is chosen before the try block so the catch can hand the same name to cleanup,
        // whichever step fails.
        String filename = UUID.randomUUID() + ".bin";
        try {
            byte[] original = source.read(SOURCE_LIMIT);
            // The length is checked again here because nothing forces a Source to honour the limit
            // it was given.
            if (original == null || original.length > SOURCE_LIMIT) {
                throw new IOException("Invalid source size");
            }
            boolean pdf = pdfAllowed && original.length >= 5 &&
                    original[0] == '%' && original[1] == 'P' && original[2] == 'D' && original[3] == 'F' && original[4] == '-';
            // PDFs kept as they are get the tighter 10 MiB cap, so a 15 MiB PDF passes the 20 MiB
            // source check but fails here.
            if (pdf && original.length > PDF_LIMIT) {
                throw new IOException("PDF too large");
            }
            byte[] stored = pdf ? original : encoder.image(original);
            writer.write(filename, stored);
            return new Attachment(filename, pdf ? "application/pdf" : "image/webp");
        } catch (Exception error) {
            cleanup.remove(filename);
            throw error;
        }
    }
}
