/*
 * Streams a file's bytes as an upload body in chunks of BUFFER_SIZE. After each chunk is written,
 * it posts the running percentage to the listener on the main thread, then posts onError or
 * onFinish once the stream ends.
 */
package com.fenvevia.webseries.api;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Streams a file as a request body and reports the percent sent, an error or the end on the main
 * thread.
 */
public class ProgressRequestBody extends RequestBody {
    private static final int BUFFER_SIZE = 4096;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    private final File file;
    private final UploadCallbacks listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ProgressRequestBody(File file, UploadCallbacks listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        // Every upload is labelled as an image, whatever the file holds.
        return MediaType.parse("image/*");
    }

    @Override
    public long contentLength() {
        // Lets OkHttp send a fixed Content-Length, which must match the number of bytes writeTo
        // sends.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        long uploaded = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileInputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // Integer percent of bytes written so far: 8192 of 10000 gives 81. An empty file
                // would divide by zero, so it reports 100 instead.
                final int percent = total > 0 ? (int) (100 * uploaded / total) : 100;
                handler.post(() -> listener.onProgressUpdate(percent));
            }
        } catch (IOException e) {
            handler.post(listener::onError);
            throw e;
        }
        handler.post(listener::onFinish);
    }
}
