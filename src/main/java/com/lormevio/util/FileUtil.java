/*
 * File helpers: an existence check that requires a regular file, a plain File wrapper, and
 * writeFile, which either appends to a file or replaces it through a temporary sibling ending in
 * .tmp.
 */
package com.lormevio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtil {
    private FileUtil() {
    }

    public static boolean isFileExists(String path) {
        return !StringUtils.isEmpty(path) && new File(path).isFile();
    }

    public static File getFile(String path) {
        return new File(path);
    }

    /**
     * 写入文件，replace 为 true 时先写入临时文件再替换原文件，读者不会看到写了一半的文件
     */
    public static boolean writeFile(File file, byte[] data, boolean replace) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File target = replace ? new File(file.getPath() + ".tmp") : file;
        FileOutputStream out = null;
        try {
            // Without replace, the data is appended to the existing file; with replace, the temp
            // file is truncated first.
            out = new FileOutputStream(target, !replace);
            out.write(data);
            out.close();
            out = null;
            // With replace, success depends on the rename; a failed rename returns false and
            // leaves the temp file behind.
            return !replace || target.renameTo(file);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
