package com.fq.orgenpesona;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on a worker thread. Any
 * action but CANCEL is a download. CANCEL is acted on at once: a waiting download for FROM_URI is
 * dropped, a running one has its connection closed. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with the
 * request's extras. An HTTP error, a Content-Type listed in UNACCEPTABLE_MIME_TYPES and an
 * existing TO_PATH without OVERWRITE end in ERROR; a failed or cancelled download leaves no file.
 */
public class FileDownloader extends Service {
    public static final String ACTION_CANCEL = "com.fq.orgenpesona.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.fq.orgenpesona.FileDownloader.broadcast.";

    /**
     * PROGRESS is broadcast at most this often while bytes arrive, and once at the end.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private static final class Job {
        final Intent request;
        boolean started;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Job(Intent request) {
            this.request = request;
        }
    }

    private final List<Job> jobs = new ArrayList<>();
    private ExecutorService worker;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (jobs) {
            lastStartId = startId;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            stopIfIdle();
        } else {
            final Job job = new Job(intent);
            synchronized (jobs) {
                jobs.add(job);
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(job);
                    synchronized (jobs) {
                        jobs.remove(job);
                    }
                    stopIfIdle();
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void cancel(String fromUri) {
        List<Job> dropped = new ArrayList<>();
        synchronized (jobs) {
            for (Job job : jobs) {
                if (fromUri != null && fromUri.equals(job.request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    job.cancelled = true;
                    if (!job.started) {
                        dropped.add(job);
                    } else {
                        // Closing the connection ends a read that is waiting for the server.
                        HttpURLConnection connection = job.connection;
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
            jobs.removeAll(dropped);
        }
        for (Job job : dropped) {
            broadcast("CANCELLED", job.request);
        }
    }

    private void stopIfIdle() {
        synchronized (jobs) {
            if (jobs.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private void download(Job job) {
        synchronized (jobs) {
            if (job.cancelled) {
                return;
            }
            job.started = true;
        }
        Intent request = job.request;
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast("DOWNLOADING", request);

        String error = null;
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                error = getString(R.string.download_error_file_exists, file.getPath());
            } else {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                job.connection = connection;
                String accept = request.getStringExtra("com.fq.orgenpesona.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (!job.cancelled) {
                    int code = connection.getResponseCode();
                    String type = connection.getContentType();
                    if (type != null) {
                        type = type.split(";")[0].trim().toLowerCase(Locale.US);
                    }
                    ArrayList<String> unacceptable =
                            request.getStringArrayListExtra("com.fq.orgenpesona.extra.UNACCEPTABLE_MIME_TYPES");
                    if (code / 100 != 2) {
                        error = getString(R.string.download_error_http, code, fromUri);
                    } else if (type != null && unacceptable != null && unacceptable.contains(type)) {
                        error = getString(R.string.download_error_content_type, type, fromUri);
                    } else {
                        file.getParentFile().mkdirs();
                        writing = true;
                        copy(connection, file, request, job);
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (job.cancelled) {
            if (writing) {
                file.delete();
            }
            broadcast("CANCELLED", request);
        } else if (error != null) {
            if (writing) {
                file.delete();
            }
            Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
            send(intent, request);
        } else {
            broadcast("DOWNLOADED", request);
        }
    }

    private void copy(HttpURLConnection connection, File file, Intent request, Job job) throws IOException {
        long total = connection.getContentLength();
        long bytes = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!job.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(request, bytes, total);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!job.cancelled) {
            broadcastProgress(request, bytes, total);
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = new Intent(BROADCAST_PREFIX + "PROGRESS");
        intent.putExtra("com.fq.orgenpesona.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.fq.orgenpesona.extra.TOTAL_BYTES", total);
        send(intent, request);
    }

    private void broadcast(String name, Intent request) {
        send(new Intent(BROADCAST_PREFIX + name), request);
    }

    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
