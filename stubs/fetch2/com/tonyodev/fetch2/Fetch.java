// Stand-in for the Fetch download library, which no registry here serves. enqueue gets the request's
// url with an HTTP GET on a background thread and writes it to the request's file; the listeners hear
// of it on the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class Fetch {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private final List<Download> downloads = new CopyOnWriteArrayList<>();

    public static class Impl {

        /**
         * This stub ignores the configuration, so a limit set with setDownloadConcurrentLimit has
         * no effect and each enqueue starts its own thread at once, unlike Fetch, which applies
         * the configuration it is given.
         */
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch();
        }
    }

    private interface Event {
        void send(FetchListener listener);
    }

    /** A listener added twice still hears each event once. */
    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    /** Stops every running download and drops the listeners. */
    public void close() {
        listeners.clear();
        cancelAll();
    }

    public void enqueue(final Request request, final Func<Request> func, final Func<Error> func2) {
        try {
            new URL(request.getUrl());
        } catch (final MalformedURLException e) {
            mainHandler.post(() -> func2.call(new Error(e.getMessage())));
            return;
        }
        final Download download = new Download(request);
        downloads.add(download);
        mainHandler.post(() -> func.call(request));
        post(listener -> listener.onAdded(download));
        post(listener -> listener.onQueued(download, false));
        new Thread(() -> run(download), "fetch-download").start();
    }

    /** Stops every running download; what was written stays until deleteAll. */
    public void cancelAll() {
        for (Download download : downloads) {
            download.cancelled = true;
        }
    }

    /** Stops every download and removes its file. */
    public void deleteAll() {
        for (Download download : downloads) {
            download.cancelled = true;
            download.request.getFile().delete();
            post(listener -> listener.onDeleted(download));
        }
        downloads.clear();
    }

    private void run(final Download download) {
        File file = download.request.getFile();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.request.getUrl()).openConnection();
            int status = connection.getResponseCode();
            if (status / 100 != 2)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            download.total = connection.getContentLengthLong();
            post(listener -> listener.onStarted(download, Collections.emptyList(), 1));

            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int lastProgress = download.getProgress();
                int read;
                while (!download.cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    download.downloaded += read;
                    if (download.getProgress() != lastProgress) {
                        lastProgress = download.getProgress();
                        // This stub always passes -1 for the time left and for the speed, where
                        // Fetch reports its own estimates.
                        post(listener -> listener.onProgress(download, -1, -1));
                    }
                }
            }
            if (download.cancelled) {
                // deleteAll may have run while the file was still open.
                if (!downloads.contains(download))
                    file.delete();
                post(listener -> listener.onCancelled(download));
            } else {
                post(listener -> listener.onCompleted(download));
            }
        } catch (final IOException e) {
            post(listener -> listener.onError(download, new Error(e.getMessage()), e));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void post(final Event event) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) {
                event.send(listener);
            }
        });
    }
}
