/*
 * Reads the whole asset source.json into a string, copying it in 512-byte chunks and decoding it
 * as UTF-8.
 */
package com.lormevio.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 读取打包在 assets/source.json 中的渠道信息
 */
public final class SourceLoader {
    private SourceLoader() {
    }

    public static String load(Context context) throws Exception {
        // A missing asset throws from open before the try, and a read failure is passed on to the
        // caller after the stream is closed.
        InputStream in = context.getAssets().open("source.json");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
