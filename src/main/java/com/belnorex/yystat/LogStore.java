/*
 * Keeps the current log in memory with its target file and saves it as UTF-8 JSON passed through
 * YYUtil.encodeBytes, while read reverses this with decodeBytes. write switches the target and
 * saves at once, and flush rewrites the whole file from the current data. Both are synchronized on
 * the store, so two saves never interleave their bytes; read is static and takes no lock.
 */
package com.belnorex.yystat;

import android.util.Log;

import com.belnorex.yystat.model.LogData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 当前日志：内存中的 LogData 与它所在的 .bin 文件，文件内容经 YYUtil 编码
 */
final class LogStore {
    File file;
    LogData data;

    /**
     * The holder class is initialised, and the single store created, only on the first access to
     * instance.
     */
    static final class LogStoreHolder {
        static final LogStore instance = new LogStore();
    }

    /**
     * 切换到新的日志文件并立即写入
     */
    synchronized void write(LogData logData, File dest) {
        this.data = logData;
        this.file = dest;
        flush();
    }

    synchronized void flush() {
        // Nothing is written until write has supplied both a target file and data.
        if (file == null || data == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            byte[] encoded = YYUtil.encodeBytes(data.toJsonString().getBytes("UTF-8"));
            // Opening without append replaces the file's previous contents entirely.
            out = new FileOutputStream(file);
            out.write(encoded);
        } catch (Exception e) {
            Log.e("YYStat", "write log file failed!", e);
        } finally {
            YYUtil.closeQuietly(out);
        }
    }

    /**
     * 读取日志文件，无法解析时返回 null
     */
    static LogData read(File f) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            byte[] decoded = YYUtil.decodeBytes(bytes.toByteArray());
            return decoded == null ? null : LogData.fromJsonString(new String(decoded, "UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            YYUtil.closeQuietly(in);
        }
    }
}
