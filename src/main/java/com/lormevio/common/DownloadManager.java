/*
 * Downloads one file at a time on OkHttp's async queue into the request's directory. Data is
 * written to a .part file first and then renamed to the final name. A successful rename sets the
 * APK_DOWNLOAD_SUCCESS preference and posts onSuccess to the main thread. The volatile downloading
 * flag is set on enqueue and cleared on failure or when onResponse ends, and the notification is
 * cancelled at the same points.
 */
package com.lormevio.common;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.util.PrefUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 后台下载升级包，完成后标记 APK_DOWNLOAD_SUCCESS
 */
public class DownloadManager {
    private static final int NOTIFY_ID = 1001;
    /**
     * The single instance keeps the application context rather than the context passed in by the
     * caller.
     */
    private static DownloadManager instance;
    private final Context context;
    private volatile boolean downloading;

    private DownloadManager(Context context) {
        this.context = context;
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void enqueue(final DownloadRequest request) {
        // A request made while another download is running is ignored, not queued.
        if (downloading) {
            return;
        }
        downloading = true;
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (request.showNotification) {
            // The notification is ongoing, so it stays until it is cancelled by its id when the
            // download ends, whatever the outcome.
            nm.notify(NOTIFY_ID, new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.gjj_upgrade_downloading))
                    .setOngoing(true)
                    .build());
        }
        Request req = new Request.Builder().url(request.url).build();
        OkHttpUtils.getClient().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Request r, IOException e) {
                nm.cancel(NOTIFY_ID);
                downloading = false;
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A response outside 2xx writes nothing but still reaches the finally block,
                    // which clears the flag and the notification.
                    if (response.isSuccessful()) {
                        File dir = new File(request.dir);
                        // If the directory cannot be created, opening the file below throws an
                        // IOException, and the finally block still clears the flag and the
                        // notification.
                        dir.mkdirs();
                        // The body is written under fileName plus .part, e.g. update.apk is
                        // downloaded as update.apk.part, so the final name appears only once the
                        // whole body is written.
                        File tmp = new File(dir, request.fileName + ".part");
                        InputStream in = response.body().byteStream();
                        FileOutputStream out = new FileOutputStream(tmp);
                        try {
                            // The chunk size is the request's bufferSize, which is 8192 bytes
                            // unless changed.
                            byte[] buf = new byte[request.bufferSize];
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                        } finally {
                            out.close();
                            in.close();
                        }
                        // If renameTo returns false, the preference is not set and onSuccess is
                        // not posted.
                        if (tmp.renameTo(new File(dir, request.fileName))) {
                            PrefUtils.putBoolean("APK_DOWNLOAD_SUCCESS", true);
                            if (request.onSuccess != null) {
                                // onResponse runs on an OkHttp worker thread, so the callback is
                                // posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(request.onSuccess);
                            }
                        }
                    }
                } finally {
                    nm.cancel(NOTIFY_ID);
                    downloading = false;
                }
            }
        });
    }

    /**
     * Parameters for one download: url, dir and fileName are fixed at construction, and the other
     * options are set through chained setters.
     */
    public static class DownloadRequest {
        final String url;
        final String dir;
        final String fileName;
        boolean showNotification = true;
        int bufferSize = 8192;
        Runnable onSuccess;

        public DownloadRequest(String url, String dir, String fileName) {
            this.url = url;
            this.dir = dir;
            this.fileName = fileName;
        }

        public DownloadRequest setShowNotification(boolean show) {
            this.showNotification = show;
            return this;
        }

        public DownloadRequest setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public DownloadRequest setOnSuccess(Runnable onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }
    }
}
