/*
 * Sends one multipart POST: the setters fill in the part, and ʾ runs post on a new thread. That
 * thread streams the head, the file in 8192-byte reads and the tail at a fixed length, then posts
 * progress and the answer to the main looper. Cancelling the returned task stops the read loop and
 * drops every pending delivery, so no answer arrives; a non-2xx status becomes an IOException.
 */
package x2;

import android.os.Handler;
import android.os.Looper;

import j2.f_2;
import j2.g_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import u2.y_2;

/**
 * Stand-in for the host's HTTP library: a multipart/form-data POST of one file, sent with
 * HttpURLConnection on its own thread; progress and the answer come on the main looper.
 */
public class c_2 {
    private static final String BOUNDARY = "AudioRecorderBoundary";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private y_2 progress;
    private String partName;
    private String contentType;
    private File file;
    private f_2 task;

    public c_2(String url) {
        this.url = url;
    }

    public c_2 ᐧ(y_2 progress) {
        this.progress = progress;
        return this;
    }

    /** Adds the file as the multipart part named name. */
    public c_2 ˊ(String name, String contentType, File file) {
        this.partName = name;
        this.contentType = contentType;
        this.file = file;
        return this;
    }

    /** Asks for the body as a String. */
    public c_2 ˏ() {
        return this;
    }

    /** Starts the request. */
    public f_2 ʾ(final g_2<String> callback) {
        task = new f_2(new Runnable() {
            @Override
            public void run() {
                post(callback);
            }
        });
        new Thread(task).start();
        return task;
    }

    private void post(final g_2<String> callback) {
        HttpURLConnection connection = null;
        Exception error = null;
        String body = null;
        try {
            byte[] head = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + partName
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + contentType
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
            final long total = file.length();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setFixedLengthStreamingMode(head.length + total + tail.length);
            OutputStream out = connection.getOutputStream();
            out.write(head);
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                long sent = 0;
                for (int n; (n = in.read(buffer)) > 0 && !task.isCancelled(); ) {
                    out.write(buffer, 0, n);
                    final long uploaded = sent += n;
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) progress.ʻ(uploaded, total);
                        }
                    });
                }
            }
            if (task.isCancelled()) return;
            out.write(tail);
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                body = bytes.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (connection != null) connection.disconnect();
        }
        final Exception exception = error;
        final String result = body;
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.ʻ(exception, result);
            }
        });
    }

    /** Runs on the main looper unless the request was cancelled by then. */
    private void deliver(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!task.isCancelled()) runnable.run();
            }
        });
    }
}
