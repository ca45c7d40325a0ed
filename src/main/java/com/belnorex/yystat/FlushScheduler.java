/*
 * Counts records waiting to be written and holds a main-looper Handler for any delayed write;
 * flush clears both, and flush(Context) then asks YYStatService for a check.
 */
package com.belnorex.yystat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 合并写盘：累计的记录在空闲 3 秒或超过 30 条后由一次 check 写入文件
 */
final class FlushScheduler {
    int pendingCount;
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 一次 check 已在路上，清掉计数和等待中的写盘
     */
    void flush() {
        pendingCount = 0;
        handler.removeCallbacksAndMessages(null);
    }

    void flush(Context context) {
        flush();
        YYStatService.startCheck(context, false);
    }
}
