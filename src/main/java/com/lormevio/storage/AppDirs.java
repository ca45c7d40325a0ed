/*
 * Resolves the app's download folder and creates it if needed.
 */
package com.lormevio.storage;

import com.lormevio.funds.LormevioFund;

import java.io.File;

public final class AppDirs {
    private AppDirs() {
    }

    /**
     * 下载目录：应用外部存储下的 download，不可用时用内部缓存目录
     */
    public static String getDownloadDir() {
        // This is null when external storage is unavailable, which triggers the fallback to the
        // internal cache folder.
        File base = LormevioFund.getAppContext().getExternalFilesDir(null);
        if (base == null) {
            base = LormevioFund.getAppContext().getCacheDir();
        }
        File dir = new File(base, "download");
        // mkdirs also returns false when the folder already exists, so its result does not decide
        // whether the path is returned.
        dir.mkdirs();
        return dir.getPath();
    }
}
