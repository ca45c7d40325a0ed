/*
 * Small static helpers: a null-or-empty collection check, and a lookup of a resource id's full
 * name through the application context. Hiding the soft keyboard is delegated to AppUtils, and two
 * setups prepare ID card and phone EditTexts.
 */
package com.lormevio.util;

import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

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
        // Throws Resources.NotFoundException for an id that does not exist.
        return LormevioFund.getAppContext().getResources().getResourceName(resId);
    }

    public static boolean hideSoftInput(View view) {
        return AppUtils.hideSoftInput(view.getContext(), view);
    }

    /**
     * 身份证号输入：数字和 X，最长 18 位
     */
    public static void setupIdCardInput(EditText input) {
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789Xx"));
        // setFilters replaces any filters already on the field, so an earlier length limit is
        // lost.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
    }

    /**
     * 手机号输入：数字，最长 11 位
     */
    public static void setupPhoneInput(EditText input) {
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
    }
}
