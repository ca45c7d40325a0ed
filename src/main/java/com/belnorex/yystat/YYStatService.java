/*
 * Background IntentService that owns the on-disk statistics log. Static start methods pack an
 * action and its values into an intent. `onStartCommand` batches flush requests, and
 * `onHandleIntent` applies each intent, one at a time, to the shared LogStore singleton's
 * in-memory LogData. "init" reopens or creates the newest log file and immediately rotates it.
 * "event" and "history" append records. "check" moves finished files into a .tmp folder and
 * uploads them as multipart form data. "userChange" starts a new file when identity fields change.
 * Until the store holds data, every action except init is ignored.
 */
package com.belnorex.yystat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.belnorex.yystat.model.BaseData;
import com.belnorex.yystat.model.EventRecord;
import com.belnorex.yystat.model.LogData;
import com.belnorex.yystat.model.PageRecord;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class YYStatService extends IntentService {
    /**
     * Shared, process-wide batching state. `onStartCommand` uses its `pendingCount` and `handler`
     * to group non-check intents before calling its flush.
     */
    private static FlushScheduler scheduler = new FlushScheduler();
    /**
     * Identity data from the most recent init. Because it is static it outlives a single service
     * instance. It seeds each rotated file, and when it is null the store's copy is used instead.
     */
    private static BaseData baseData;

    public YYStatService() {
        super("YYStatService");
        // With redelivery on, if the process dies while an intent is being handled, the system
        // restarts the service and delivers that intent again.
        setIntentRedelivery(true);
    }

    /**
     * Returns the private .YYStat folder, creating it if needed. It returns null when less than
     * 1024*1024 = 1048576 bytes are usable, and callers treat null as "do not log". A
     * SecurityException from the space query is ignored, and the folder is returned.
     */
    private File getStorageDir() {
        File logFileDir = new File(getFilesDir(), ".YYStat");
        if (!logFileDir.exists() || !logFileDir.isDirectory()) {
            logFileDir.mkdirs();
        }
        try {
            if (logFileDir.getUsableSpace() < 1024 * 1024) {
                Log.e("YYStat", "存储空间不足，无法记录日志！");
                logFileDir = null;
            }
        } catch (SecurityException e) {
            //security limit
        }
        return logFileDir;
    }

    static void startInit(Context context, BaseData initData) {
        Intent intent = new Intent(context, YYStatService.class);
        intent.setAction("init");
        intent.putExtra("baseData", initData);
        context.startService(intent);
    }

    static void startEvent(Context context, String id, String extra) {
        Intent intent = new Intent(context, YYStatService.class);
        intent.setAction("event");
        intent.putExtra("eId", id);
        intent.putExtra("extra", extra);
        // The timestamp is taken here, at call time, so the record shows when the event happened
        // rather than when the queued intent is handled.
        intent.putExtra("eTime", System.currentTimeMillis());
        context.startService(intent);
    }

    static void startHistory(Context context, String page, boolean isEnter) {
        Intent intent = new Intent(context, YYStatService.class);
        intent.setAction("history");
        intent.putExtra("pageName", page);
        intent.putExtra("pIsEnter", isEnter);
        // As with events, the page time is fixed by the caller's thread before the intent is
        // queued.
        intent.putExtra("pTime", System.currentTimeMillis());
        context.startService(intent);
    }

    static void startCheck(Context context, boolean forceSend) {
        Intent intent = new Intent(context, YYStatService.class);
        intent.setAction("check");
        intent.putExtra("forceSend", forceSend);
        context.startService(intent);
    }

    /**
     * 轮换当前日志文件，将待上传的日志文件移入.tmp目录后上传
     */
    private void saveDataToFile(boolean forceSend) {
        // Nothing has been opened yet, for example when init found no storage space, so there is
        // nothing to rotate.
        final LogStore logStore = LogStore.LogStoreHolder.instance;
        if (logStore.file == null) {
            return;
        }
        // Flushing first makes the current file on disk hold every in-memory record before it may
        // be renamed.
        logStore.flush();
        File logFile = logStore.file;
        File dir = logFile.getParentFile();
        File transDir = new File(dir, ".tmp");
        if (!transDir.exists()) {
            transDir.mkdir();
        }
        // Any .bin that is not the current file is a finished log and is moved to .tmp without
        // conditions.
        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".bin")) {
                if (f.getName().equalsIgnoreCase(logStore.file.getName())) {
                    LogData logData = logStore.data;
                    boolean hasLogs = false;
                    if ((logData.events != null && logData.events.size() > 0) ||
                            (logData.pages != null && logData.pages.size() > 0)) {
                        hasLogs = true;
                    }
                    // The current file rotates only if it holds at least one event or page, and
                    // either the send is forced or the file has reached 209715 bytes. For example,
                    // a 100000-byte file with records moves only when forced. A fresh LogData
                    // carrying only identity data is handed to the store under a new timestamp
                    // name before the old file is renamed.
                    if (hasLogs && (forceSend || f.length() >= 209715L)) {
                        LogData newLog = new LogData();
                        newLog.baseData = baseData == null ? logStore.data.baseData : baseData;
                        File dest = new File(dir, System.currentTimeMillis() + ".bin");
                        logStore.write(newLog, dest);
                        f.renameTo(new File(transDir, f.getName()));
                    }
                } else {
                    f.renameTo(new File(transDir, f.getName()));
                }
            }
        }
        // The upload runs only when .tmp has entries. If the upload fails, the error is logged and
        // the files stay in .tmp for the next check.
        if (transDir.list().length > 0) {
            try {
                uploadLogFiles();
            } catch (Exception e) {
                Log.e("YYStat", "upload log msg failed!", e);
            }
        }
    }

    /**
     * Returns false only when no storage directory is available; otherwise it returns true.
     */
    private boolean forceUploadInit(BaseData baseData) {
        final LogStore logStore = LogStore.LogStoreHolder.instance;
        File storageDir;
        File latestFile;
        LogData logData;

        // 读取最新的日志文件，无法解析的文件删除后重新查找
        while (true) {
            storageDir = getStorageDir();
            if (storageDir == null) {
                return false;
            }
            File[] files = storageDir.listFiles();
            latestFile = null;
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".bin") && f.length() <= 209715L) {
                    if (latestFile == null || f.lastModified() > latestFile.lastModified()) {
                        latestFile = f;
                    }
                }
            }
            if (latestFile == null) {
                logData = null;
                break;
            }
            logData = LogStore.read(latestFile);
            if (logData != null) {
                break;
            }
            latestFile.delete();
        }

        // A new file is started when nothing readable was found, or when the cached IMEI, Android
        // ID or user id differs from the new init data.
        boolean needCreateNewFile = logData == null || isBaseDataChanged(logData.baseData, baseData);
        if (needCreateNewFile) {
            logData = new LogData();
            logData.baseData = baseData;
            latestFile = new File(storageDir, System.currentTimeMillis() + ".bin");
        }
        logStore.write(logData, latestFile);
        logStore.flush();

        Log.e("YYStat", "initData forceUpload!!!!!");
        try {
            // Waiting a millisecond lets the clock move on, so the timestamp file name below
            // differs from one that may have been created just above.
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
        // A fresh log with the same identity then becomes current, and a forced check is queued
        // behind this intent, so records collected before init get uploaded.
        LogData newLog = new LogData();
        newLog.baseData = logData.baseData;
        File dest = new File(getStorageDir(), System.currentTimeMillis() + ".bin");
        logStore.write(newLog, dest);
        logStore.flush();
        startCheck(this, true);

        return true;
    }

    /**
     * A missing cached value counts as changed. Otherwise only IMEI, Android ID and user id are
     * compared, each null-aware. `lastBd` must be non-null.
     */
    private static boolean isBaseDataChanged(BaseData cacheBd, BaseData lastBd) {
        return cacheBd == null
                || !isEqualOrBothNull(cacheBd.imei, lastBd.imei)
                || !isEqualOrBothNull(cacheBd.androidId, lastBd.androidId)
                || !isEqualOrBothNull(cacheBd.userId, lastBd.userId);
    }

    /**
     * Null-safe string equality: two nulls are equal, and one null is unequal to anything.
     */
    private static boolean isEqualOrBothNull(String lhs, String rhs) {
        if (lhs == null && rhs == null) {
            return true;
        } else if (lhs == null || rhs == null) {
            return false;
        } else {
            return lhs.equals(rhs);
        }
    }


    /**
     * 将日志文件通过multipart/form-data格式上传至服务器
     */
    private void uploadLogFiles() throws IOException {
        File file = new File(getFilesDir(), ".YYStat");
        File transDir = new File(file, ".tmp");
        if (!(transDir.exists() && transDir.isDirectory())) {
            return;
        }
        boolean hasFile = false;
        for (File f : transDir.listFiles()) {
            if (f.isFile() && f.getName().endsWith(".bin")) {
                hasFile = true;
            }
        }
        if (!hasFile) {
            return;
        }

        // Before API 8, connection reuse is turned off for HttpURLConnection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        MultipartUploader mu=new MultipartUploader("https://stat.example/upload/uploadFile.go","UTF-8");
        HttpURLConnection c = mu.connection;
        // Five-second connect and read timeouts limit how long the service's single worker thread
        // stays blocked.
        c.setConnectTimeout(5 * 1000);
        c.setReadTimeout(5 * 1000);

        mu.begin();
        // Writes one text part by hand: a boundary line, headers, a blank line, the value, and
        // CRLF line endings as multipart/form-data requires.
        mu.writer.append("--" + mu.boundary).append("\r\n");
        mu.writer.append("Content-Disposition: form-data; name=\"" + "hello" + "\"").append("\r\n");
        mu.writer.append("Content-Type: text/plain; charset=" + mu.charset).append("\r\n");
        mu.writer.append("\r\n");
        mu.writer.append("...");
        mu.writer.append("\r\n");
        mu.writer.flush();
        File[] files = transDir.listFiles();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".bin")) {
                mu.addFile(f.getName(),f);
            }
        }
        Log.e("YYStat", "upload log files success->" + mu.getResponse());
        // This removes every entry in .tmp, not just .bin files. Any entry that cannot be deleted
        // now is marked for deletion when the VM exits.
        for (File f : transDir.listFiles()) {
            if (!f.delete()) {
                f.deleteOnExit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handles the case where the intent passed in is null.
        if (intent == null) return;
        try {
            LogStore logStore = LogStore.LogStoreHolder.instance;
            String action = intent.getAction();
            // Until an init has loaded data into the store, event, history, check and userChange
            // intents are discarded.
            if (logStore.data == null && !"init".equals(action)) {
                return;
            }
            if ("event".equals(action)) {
//              event
                String id = intent.getStringExtra("eId");
                String extra = intent.getStringExtra("extra");
                long time = intent.getLongExtra("eTime", System.currentTimeMillis());
                // The list is created on first use because data read from an old file may have no
                // event list.
                if (logStore.data.events == null) {
                    logStore.data.events = new ArrayList<EventRecord>();
                }
                logStore.data.events.add(new EventRecord(id, time, extra));
            } else if ("history".equals(action)) {
//              history
                String pageName = intent.getStringExtra("pageName");
                boolean isEnter = intent.getBooleanExtra("pIsEnter", true);
                long time = intent.getLongExtra("pTime", System.currentTimeMillis());
                List<PageRecord> pages = logStore.data.pages;
                if (pages == null) {
                    logStore.data.pages = pages = new ArrayList<PageRecord>();
                }
                PageRecord lastPage = null;
                if (pages.size() > 0) {
                    lastPage = pages.get(pages.size() - 1);
                }
                // For the same page, an enter less than 30 s after the last enterTime is merged
                // and dropped. An enter 30 s or more later adds a new record, and an exit sets
                // `exitTime`. Example: enter at 0, exit at 10000 sets `exitTime` 10000. Enter at
                // 20000 is dropped, since 20000 − 0 is under 30000. Exit at 40000 overwrites
                // `exitTime` with 40000.
                if (lastPage != null) {
                    if (lastPage.pageName.equals(pageName)) {
                        if (time - lastPage.enterTime >= 30 * 1000 || !isEnter) {
                            //页面相同，如果时间段距离小于30s则合并记录
                            if (isEnter) {
                                pages.add(new PageRecord(pageName, time));
                            } else {
                                lastPage.exitTime = time;
                            }
                        }
                    } else if (isEnter) {
                        pages.add(new PageRecord(pageName, time));
                    } else {
                        //没有进入页面记录却有退出事件，可能是从其他app切换过来的
                        pages.add(new PageRecord(pageName, time, (byte) 0));
                    }
                } else if (isEnter) {
                    pages.add(new PageRecord(pageName, time));
                } else {
                    //没有进入页面记录却有退出事件，可能是从其他app切换过来的
                    pages.add(new PageRecord(pageName, time, (byte) 0));
                    Log.e("YYStat", "添加页面退出时间而没有记录页面进入时间->page=" + pageName);
                }
            } else if ("check".equals(action)) {
//              将日志保存到外部文件
                boolean forceSend = intent.getBooleanExtra("forceSend", false);
                // Runs on this worker thread, so any upload inside it delays every queued intent.
                saveDataToFile(forceSend);
            } else if ("init".equals(action)) {
//              初始化设备数据
                baseData = (BaseData) intent.getSerializableExtra("baseData");
                forceUploadInit(baseData);
                new StringBuilder("onInitData->baseData=").append(logStore.data.baseData);
            } else if ("userChange".equals(action)) {
//              修改用户信息时，同步更新到日志
                String userId = intent.getStringExtra("userId");
                String userName = intent.getStringExtra("userName");
                BaseData cacheBd = logStore.data.baseData;

                // Copies the cached identity with the new user id and name. Only a user id change
                // starts a new file, because the comparison ignores the name.
                BaseData lastBd = new BaseData.BaseDataBuilder(cacheBd, null).userId(userId).userName(userName).build(this);
                if (isBaseDataChanged(cacheBd, lastBd)) {
                    // 保存原来收集到的日志
                    logStore.flush();

                    LogData logData = new LogData();
                    logData.baseData = lastBd;
                    logStore.write(logData, new File(getStorageDir(), System.currentTimeMillis() + ".bin"));
                    logStore.flush();
//                    强制检查并发送日志
                    startCheck(this, true);
                }
            }
        } catch (Throwable e) {
            // Catches everything so one failing intent only logs an error and does not end the
            // worker thread.
            Log.e("YYStat", "", e);
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A "check" calls the scheduler's
     * no-argument flush. Any other intent raises `pendingCount`. Above 30 it flushes at once;
     * otherwise it cancels the pending callback and reposts the flush 3 s later. So 5 events 1 s
     * apart give one flush 3 s after the last.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("check".equals(intent.getAction())) {
                scheduler.flush();
            } else {
                final FlushScheduler flusher = scheduler;
                flusher.pendingCount++;
                if (flusher.pendingCount > 30) {
                    flusher.flush(this);
                } else {
                    flusher.handler.removeCallbacksAndMessages(null);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            flusher.flush(YYStatService.this);
                        }
                    };
                    flusher.handler.postDelayed(r, 3000L);
                }
            }
        }
        // The superclass queues the intent for `onHandleIntent` and returns its usual redelivery
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
