package com.lormevio.common;

import android.content.Context;
import android.os.Process;

import com.lormevio.funds.LormevioFund;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

/**
 * 文件缓存工具
 *
 */
public class FileCache {
    private static Map<String, FileCache> instances = new HashMap<String, FileCache>();

    public static FileCache getDefaultInstance(){
        return getInstance(LormevioFund.getAppContext());
    }

    public static FileCache getInstance(Context ctx) {
        return getInstanceNamed(ctx,"ACache");
    }

    public static FileCache getInstanceNamed(Context ctx,String name){
        return getInstanceForDir(new File(ctx.getCacheDir(),name),50*1000*1000,Integer.MAX_VALUE);
    }

    public static FileCache getInstanceForDir(File cacheDir, long size, int maxFileCount) {
        FileCache manager = instances.get(cacheDir.getAbsoluteFile() + getProcessSuffix());
        if (manager == null) {
            manager = new FileCache(cacheDir, size, maxFileCount);
            instances.put(cacheDir.getAbsolutePath() + getProcessSuffix(), manager);
        }
        return manager;
    }

    private static String getProcessSuffix(){
        return"_"+ Process.myPid();
    }



    private SizeLimitedDiskStore store;

    private FileCache(File cacheDir, long size, int maxFileCount) {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + cacheDir.getAbsolutePath());
        }
        store = new SizeLimitedDiskStore(cacheDir, size, maxFileCount);
    }

    /**
     * 保存 String数据 到 缓存中
     *
     * @param key 保存的key
     * @param value 保存的String数据
     */
    public void putString(String key, String value) {
        // 先移除旧文件，旧文件的大小不再计入缓存
        remove(key);
        File file = store.fileForKey(key);
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file), 1024);
            out.write(value);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            store.recordFile(file);
        }
    }

    /**
     * 保存 String数据 到 缓存中
     *
     * @param key 保存的key
     * @param value 保存的String数据
     */
    public void putStringWithExpiry(String key, String value,int seconds) {
        putString(key,CacheFormat.withTimestamp(seconds,value));
    }

    /**
     * 读取 String数据
     *
     * @param key 读取的key
     * @return String 数据
     */
    public String getString(String key) {
        String s = null;
        File file = store.touchFile(key);
        if (file.exists()) {
            BufferedReader in = null;
            boolean expired = false;
            try {
                in = new BufferedReader(new FileReader(file));
                StringBuilder readBuilder = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    readBuilder.append(buffer, 0, count);
                }
                String readString = readBuilder.toString();
                if (CacheFormat.isExpired(readString)) {
                    expired = true;
                } else {
                    s = CacheFormat.stripTimestamp(readString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (expired) {
                remove(key);
            }
        }
        return s;
    }

    /**
     * 保存 JSONArray数据 到 缓存中
     *
     * @param key 保存的key
     * @param value 保存的JSONArray数据
     */
    public void putJsonArray(String key, JSONArray value,int expire) {
        if(CacheFormat.isValidArray(value))
            putStringWithExpiry(key, value.toString(),expire);
    }

    /**
     * 读取 JSONArray数据
     *
     * @param key 读取的key
     * @return JSONArray 数据
     */
    public JSONArray getJsonArray(String key) {
        String JSONArrayString = getString(key);
        JSONArray obj = null;
        try {
            obj = new JSONArray(JSONArrayString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public boolean remove(String key){
        return store.deleteKey(key);
    }

    private static class CacheFormat{
        private static boolean isValidArray(JSONArray array){
            return null != array && array.length() != 0;
        }

        private static boolean hasTimestampHeader(byte[] data) {
            return data != null && data.length > 14 + 1 && data[13] == '-'
                    && indexOfChar(data, ' ') > 14;
        }

        /**
         * Split cache file header by space delimiter.
         */
        private static String[] splitHeader(byte[] data) {
            if (hasTimestampHeader(data)) {
                String header = new String(copyRange(data, 0, 13));
                int idx = indexOfChar(data, ' ');
                String expireLeaseStr = new String(copyRange(data, 14, idx));
                return new String[] {header, expireLeaseStr};
            }
            return null;
        }

        /**
         * @return The index of the specified char in data, or -1 if not found
         */
        private static int indexOfChar(byte[] data, char c) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] == c) return i;
            }
            return -1;
        }

        private static byte[] copyRange(byte[] from, int start, int to) {
            if (to < start) throw new IllegalArgumentException(start + " > " + to);
            byte[] result = new byte[to - start];
            System.arraycopy(from, start, result, 0, Math.min(from.length - start, to - start));
            return result;
        }

        /**
         * Returns the current time in milliseconds, zero-padded to 13 digits,
         * followed by "-" + seconds + " ".
         */
        private static String timestampPrefix(int seconds) {
            String timestamp = "" + System.currentTimeMillis();
            while (timestamp.length() < 13) {
                timestamp = "0" + timestamp;
            }
            return timestamp + "-" + seconds + " ";
        }

        private static boolean isExpired(String str){
            return isExpiredBytes(str.getBytes());
        }

        /**
         * 判断缓存数据是否过期
         *
         * @return true 缓存数据过期，否则返回false
         */
        private static boolean isExpiredBytes(byte[] data) {
            boolean deleted = false;
            String[] strs = splitHeader(data);
            if (strs != null && strs.length == 2) {
                String saveTimeStr = strs[0];
                while (saveTimeStr.startsWith("0")) {
                    saveTimeStr = saveTimeStr
                            .substring(1, saveTimeStr.length());
                }
                long saveTime = Long.valueOf(saveTimeStr);
                long deleteAfter = Long.valueOf(strs[1]);
                if (System.currentTimeMillis() > saveTime + deleteAfter * 1000) {
                    deleted = true;
                }

            }

            return deleted;
        }

        private static String withTimestamp(int seconds,String data){
            return timestampPrefix(seconds)+data;
        }

        private static String stripTimestamp(String data){
            return null!= data && hasTimestampHeader(data.getBytes()) ?
                    data.substring(data.indexOf(' ')+1,data.length()) : data;
        }
    }


    public class SizeLimitedDiskStore {

        protected File cacheDir;

        private final Map<File, Long> fileTimestamps;
        private final long maxSize;
        private final int maxCount;
        private final AtomicLong totalSize;
        private final AtomicInteger fileCount;

        private SizeLimitedDiskStore( File cacheDir,long maxSize,int maxCount) {
            this.fileTimestamps = Collections.synchronizedMap(new HashMap<File, Long>());
            this.cacheDir = cacheDir;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            this.totalSize = new AtomicLong();
            this.fileCount = new AtomicInteger();
            scanExistingFiles();
        }

        private void scanExistingFiles() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] files = cacheDir.listFiles();
                    int size = 0;
                    int count = 0;
                    if (files != null) {
                        for (File file : files) {
                            size += fileSize(file);
                            count += 1;
                            fileTimestamps.put(file, file.lastModified());
                        }
                        totalSize.set(size);
                        fileCount.set(count);
                    }
                }
            }).start();
        }

        private void recordFile(File file) {
            int count = this.fileCount.get();
            while (count + 1 > this.maxCount) {
                long freedSize =  this.evictOldest();
                this.totalSize.addAndGet(-freedSize);
                count = this.fileCount.addAndGet(-1);
            }
            this.fileCount.addAndGet(1);

            long fileSize = this.fileSize(file);
            long totalSize = this.totalSize.get();
            while (totalSize + fileSize > this.maxSize) {
                long freedSize = this.evictOldest();
                totalSize = this.totalSize.addAndGet(-freedSize);
            }
            this.totalSize.addAndGet(fileSize);

            Long now = System.currentTimeMillis();
            file.setLastModified(now);
            fileTimestamps.put(file, now);
        }

        private File touchFile(String key) {
            File file = this.fileForKey(key);
            if (file.exists()) {
                Long now = System.currentTimeMillis();
                file.setLastModified(now);
                fileTimestamps.put(file, now);
            }
            return file;
        }

        private File fileForKey(String key) {
            return new File(this.cacheDir,""+key.hashCode());
        }

        /**
         * Delete the cached data associated with
         * @param key
         */
        private boolean deleteKey(String key) {
            File file = fileForKey(key);
            long size = fileSize(file);
            boolean deleted = file.delete();
            if (deleted) {
                totalSize.addAndGet(-size);
                fileCount.addAndGet(-1);
                fileTimestamps.remove(file);
            }
            return deleted;
        }

        private long evictOldest() {
            long freedSize = 0;
            if (fileTimestamps.isEmpty()) {
                return freedSize;
            }

            File oldestCacheFile = null;
            Long oldestFileAge = null;

            Set<Map.Entry<File, Long>> entries = fileTimestamps.entrySet();
            synchronized (fileTimestamps) {
                for (Map.Entry<File, Long> entry : entries) {
                    if (oldestCacheFile == null) {
                        oldestCacheFile = entry.getKey();
                        oldestFileAge = entry.getValue();
                    } else {
                        Long fileAge = entry.getValue();
                        if (fileAge < oldestFileAge) {
                            oldestFileAge = fileAge;
                            oldestCacheFile = entry.getKey();
                        }
                    }
                }
            }

            freedSize = fileSize(oldestCacheFile);
            if (oldestCacheFile.delete()) {
                fileTimestamps.remove(oldestCacheFile);
            }
            return freedSize;
        }

        private long fileSize(File file) {
            return file.length();
        }
    }
}
