package com.lormevio.util;

import android.view.View;

import com.lormevio.funds.LormevioFund;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * 资源的完整名称（包名:类型/名称），可用 Resources.getIdentifier 找回
     */
    public static String getResourceUri(int resId) {
        return LormevioFund.getAppContext().getResources().getResourceName(resId);
    }

    public static boolean hideSoftInput(View view) {
        return AppUtils.hideSoftInput(view.getContext(), view);
    }
}
