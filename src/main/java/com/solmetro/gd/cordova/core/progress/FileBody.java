/*
 * Wraps the stream the file body writes to, so that each block written adds to the bytes sent, and
 * reports progress to the listener after every block.
 */
package com.solmetro.gd.cordova.core.progress;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;

/**
 * A multipart file body that reports its progress while it is written.
 */
public class FileBody extends org.apache.http.entity.mime.content.FileBody {

    public interface OnProgressEvent {
        /** progress in percent of total; loaded and total in bytes. */
        void publishProgress(int progress, long loaded, long total);
    }

    private final OnProgressEvent onProgressEvent;

    public FileBody(File file, ContentType contentType, String filename, OnProgressEvent onProgressEvent) {
        super(file, contentType, filename);
        this.onProgressEvent = onProgressEvent;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        final long total = getContentLength();
        super.writeTo(new FilterOutputStream(out) {
            private long loaded;

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                // Writes the block whole to the wrapped stream; only this array write is counted.
                out.write(buffer, offset, length);
                loaded += length;
                // Percent is loaded*100/total, so 50 of 200 bytes gives 25; with a total of zero
                // or less it reports 100.
                onProgressEvent.publishProgress((int) (total > 0 ? loaded * 100 / total : 100), loaded, total);
            }
        });
    }
}
