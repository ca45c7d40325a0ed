/*
 * Static helpers for an Android app, most built on one private "UserInfo" SharedPreferences file
 * that is read and written through setLocalValue and getLocalValueOrDefault. That file holds login
 * tokens, the user's phone, nickname, photo and city, and a cached "SOURCE" value.
 * getUmengSourceMsg loads the source through SourceLoader, parses it with JsonUtils and lets a
 * stored "SOURCE" override it, and getUmengSource caches that result back into preferences.
 * buildUserParams and sendInitialMessage gather these stored values into a map or a JSON
 * broadcast. The remaining methods are self-contained helpers for the keyboard, units, URLs,
 * dates, money, notifications, dialing and number parsing.
 */
package com.lormevio.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lormevio.common.log.AppLog;
import com.lormevio.data.SourceMsg;
import com.lormevio.crypto.HashUtils;
import com.lormevio.fundnj.R;
import com.lormevio.funds.LormevioFund;
import com.lormevio.funds.WebActivity;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {
    /**
     * Hashes the string's bytes in the platform default charset through HashUtils.encode and
     * optionally upper-cases the result; a null str throws NullPointerException.
     */
    public static String hashString(String str, boolean isUpperCase) {
        String s = HashUtils.encode(str.getBytes());
        if (isUpperCase) {
            s = s.toUpperCase();
        }

        return s;
    }

    /**
     * Returns false without touching the keyboard when either argument or the InputMethodManager
     * is null, and otherwise returns what the manager reports.
     */
    public static boolean showSoftInput(Context cxt, View view) {
        boolean result = false;
        if (cxt != null && view != null) {
            InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                result = imm.showSoftInput(view, 0);
            }
        }

        return result;
    }

    /**
     * Hides the keyboard through the view's window token, with the same null rules as
     * showSoftInput.
     */
    public static boolean hideSoftInput(Context cxt, View view) {
        boolean result = false;
        if (cxt != null && view != null) {
            InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                result = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        return result;
    }

    /**
     * 获取友盟的source ID
     */
    public static String getUmengSource() {
        // An empty or "1000" stored value counts as unset, so the source is then taken from
        // getUmengSourceMsg and written back. Later calls then read it straight from preferences.
        String source = AppUtils.getLocalValue("SOURCE");
        if (TextUtils.isEmpty(source) || "1000".equals(source)) {
            source = String.valueOf(getUmengSourceMsg().source);
            AppUtils.setLocalValue("SOURCE", source);
        }
        return source;
    }

    /*
      * 获得登录参数
      */
    public static HashMap<String, String> buildUserParams(Context context) {
        String strPhotoUrl = AppUtils.getLocalValueOrDefault("LOCAL_USER_INFO_PHOTO_KEY", "");
        // An empty stored photo falls back to a fixed default avatar address.
        if(TextUtils.isEmpty(strPhotoUrl)){
            strPhotoUrl = "http://down.app.example/app/android/jz/image/ic_touxiang.png";
        }
        String StrMobile = AppUtils.getLocalValue("LOCAL_USER_PHONE_KEY");
       String strNickName = AppUtils.getLocalValueOrDefault("LOCAL_USER_NICKNAME", "");
        HashMap<String, String> umengParams = new HashMap();
        umengParams.put("name", AppUtils.getLocalValueOrDefault("LOCAL_USER_INFO_ACTNAME_KEY", ""));
        umengParams.put("source", getUmengSource());
        umengParams.put("avatar", strPhotoUrl.replace("https", "http"));
        // This may be "" because getLocalValue turns missing keys into empty strings.
        umengParams.put("tel", StrMobile);
        umengParams.put("昵称", strNickName);
        // getUmengSourceMsg reloads and reparses the source on every call, so this map building
        // reads it at least once more.
        umengParams.put("channel",AppUtils.getUmengSourceMsg().getUmengChannel());
        umengParams.put("appName", context.getString(R.string.app_name)+" 2.5.0");
        return umengParams;
    }

    /**
     * Every local value lives in this one file, obtained from the LormevioFund singleton, so
     * callers need no Context but that instance must exist.
     */
    public static SharedPreferences getUserPrefs() {
        return LormevioFund.getInstance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    public static void setLocalValue(String key, String value) {
        SharedPreferences pref = AppUtils.getUserPrefs();
        // commit() writes synchronously on the calling thread, and its success flag is ignored.
        pref.edit().putString(key, value).commit();
    }

    public static String getLocalValue(String key) {
        // Missing keys read as "", never null, so callers test the result with TextUtils.isEmpty.
        return AppUtils.getLocalValueOrDefault(key, "");
    }

    public static String getLocalValueOrDefault(String key, String value) {
        SharedPreferences pref = AppUtils.getUserPrefs();
        return pref.getString(key, value);
    }

    public static void setServerTimeDelta(long delta) {
        SharedPreferences pref = AppUtils.getUserPrefs();
        // Stored as a long, so it must be read back with getLong under the same key.
        pref.edit().putLong("SERVER_TIME_DELTA", delta).commit();
    }


    /**
     * Counts display width per UTF-16 unit: each character in U+4E00–U+9FA5 adds 2 and anything
     * else adds 1, e.g. "ab中" gives 1+1+2=4.
     */
    public static int getCharWidth(String charText) {
        int charWidth = 0;
        for (int i = 0; i < charText.length(); i++) {
            String temp = charText.substring(i, i + 1);
            if (temp.matches("[\u4e00-\u9fa5]")) {
                charWidth += 2;
            } else {
                charWidth += 1;
            }
        }
        return charWidth;
    }

    public static boolean isLoggedIn(Context context) {
        if(context == null){
            return false;
        }
        // A null context reports logged out; otherwise login means both appId and accessToken are
        // non-empty in preferences.
        String appId = getLocalValue("appId");
        String accessToken = getLocalValue("accessToken");
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(accessToken);
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 3dp at density 1.5 is
        // 4.5+0.5=5.0, giving 5.
        return (int) (dp * metrics.density + 0.5f);
    }

    /**
     * 如果url为null，则返回空字符串 ""；
     * 如果url是以"http://"或"https://" 开头，则返回url本身；
     * 如果url第非""，并且不是以"http://"或"https://" 开头，则返回拼接了ServerURL的url；
     */
    public static String prependServerUrl(String url) {
        // Unlike prependImageUrl, "" is not caught here, so it becomes SERVER_URL on its own.
        if (url == null) {
            url = "";
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = ApiConfig.SERVER_URL + url;
        }
        return url;
    }

    /**
     * 如果url为null或者""，则返回空字符串 ""；
     * 如果url是以"http://"或"https://" 开头，则返回url本身；
     * 如果url第非""，并且不是以"http://"或"https://" 开头，则返回拼接了ImageURL的url；
     */
    public static String prependImageUrl(String url) {
        // Empty input stays "", so a bare IMAGE_URL is never produced.
        if (TextUtils.isEmpty(url)) {
            url = "";
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = ApiConfig.IMAGE_URL + url;
        }
        return url;
    }

    public static void openWebPage(Context from, String title, String url) {
        Intent intent = new Intent(from, WebActivity.class);
        // The page address and title travel as intent extras under WEBPAGE_URL and WEBPAGE_TITLE.
        intent.putExtra("WEBPAGE_URL", url);
        intent.putExtra("WEBPAGE_TITLE", title);
        from.startActivity(intent);
    }

    public static void dialPhone(Context from, String phone) {
        if (from != null && !StringUtils.isEmpty(phone)) {
            String tel = phone;
            // Adds the "tel:" scheme only when it is missing, compared case-insensitively: "123"
            // becomes "tel:123" and "TEL:123" is kept as it is.
            if (!phone.toLowerCase().startsWith("tel:")) {
                tel = "tel:" + phone;
            }

            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the dialer.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking for a handler first avoids the ActivityNotFoundException that startActivity
            // throws when no app can dial; a toast is shown instead.
            if (intent.resolveActivity(from.getPackageManager()) != null) {
                from.startActivity(intent);
            } else {
                Toast.makeText(from, "抱歉，未找到打电话的应用", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Returns null when either pattern is empty or the text does not parse, e.g. "yyyy-MM-dd"
     * input reformatted with "MM/dd" output. A null strdate makes parse throw
     * NullPointerException, which this catch does not handle.
     */
    public static String formatDate(String srcFormat, String dstFormat, String strdate) {
        String newDate = null;
        if (!TextUtils.isEmpty(dstFormat) && !TextUtils.isEmpty(srcFormat)) {
            SimpleDateFormat srcDateFormat = new SimpleDateFormat(srcFormat);
            SimpleDateFormat dstSdf = new SimpleDateFormat(dstFormat);

            try {
                java.util.Date date = srcDateFormat.parse(strdate);
                newDate = dstSdf.format(date);
            } catch (ParseException e) {
            }
        }

        return newDate;
    }

    public static String getCityCode() {
        String code = getLocalValue("PARAMS_USER_CITYCODE");
        // With nothing stored, a fixed code is returned, and getCityName likewise returns a fixed
        // city name.
        return TextUtils.isEmpty(code) ? "010" : code;
    }

    public static String getCityName() {
        String code = AppUtils.getLocalValue("PARAMS_USER_CITY");
        return TextUtils.isEmpty(code) ? "北京市" : code;
    }

    //格式化金额，解析失败时原样返回
    public static String formatMoney(String money, int decimal) {
        //decimal是0，保留两位小数；不是0，去除结尾的0。
        try {
            // Commas are stripped first so already formatted input parses; "1234.5" gives
            // "1,234.50" with decimal 0 and "1,234.5" otherwise. Null or unparseable input returns
            // the argument unchanged.
            String tempMoney = money.replace(",", "");
            DecimalFormat df = null;
            if (decimal == 0) {
                df = new DecimalFormat("###,##0.00");
            } else {
                df = new DecimalFormat("###,###.##");
            }
            money = df.format(Double.parseDouble(tempMoney));
        } catch (Exception e) {
        }
        return money;
    }

    //构建通知
    public static Notification buildNotification(Context context, PendingIntent contentIntent, String title, String text) {
        // The big-text style lets long text expand past the single collapsed line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text).setBigContentTitle(title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent);
        // DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel removes
        // the notification when it is tapped.
        builder.setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                .setAutoCancel(true)
                .setStyle(bigTextStyle);
        return builder.build();
    }

    /**
     * result[0] is written only on success, so the caller's previous value survives a failure.
     * Returns false for a null or empty array, an empty string or unparseable text; "42" sets 42
     * and returns true, while "4.2" returns false.
     */
    public static boolean parseIntSafely(String s, int[] result) {
        if (result != null && result.length >= 1) {
            if (TextUtils.isEmpty(s)) {
                return false;
            } else {
                try {
                    result[0] = Integer.parseInt(s);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Same contract as parseIntSafely, but parseFloat also accepts forms such as "1e3" and
     * surrounding whitespace.
     */
    public static boolean parseFloatSafely(String s, float[] result) {
        if (result != null && result.length >= 1) {
            if (TextUtils.isEmpty(s)) {
                return false;
            } else {
                try {
                    result[0] = Float.parseFloat(s);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Same contract again, with double precision.
     */
    public static boolean parseDoubleSafely(String s, double[] result) {
        if (result != null && result.length >= 1) {
            if (TextUtils.isEmpty(s)) {
                return false;
            } else {
                try {
                    result[0] = Double.parseDouble(s);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }






    /******************************************************
     * 获取友盟信息
     ******************************************************/
    public static SourceMsg getUmengSourceMsg() {
        SourceMsg umengSource;
        try {
            // Any failure here, including a non-numeric stored value in Integer.valueOf, falls
            // through to the fixed default SourceMsg below.
            String source = SourceLoader.load(LormevioFund.getInstance());
            umengSource = JsonUtils.fromJson(source,SourceMsg.class);
            //本地保存了渠道号时，以本地的为准。
            String localSource = AppUtils.getLocalValue("SOURCE");
            // A stored value wins unless it is empty or "1000", the same test getUmengSource uses.
            if (!TextUtils.isEmpty(localSource) && !"1000".equals(localSource)) {
                umengSource.source = Integer.valueOf(localSource);
            }
        } catch (Exception e) {
            AppLog.log("getUmengSourceMsg failed!" + e.toString());
            umengSource = new SourceMsg(10001,"官网",null);
        }
        return umengSource;
    }

    public static void sendInitialMessage(Context context, String gjjPosition)  {
        try {
            // The phone is looked up under a second key when the first is empty; with neither
            // present, nothing is broadcast.
            String phone = AppUtils.getLocalValue("LOCAL_USER_PHONE_KEY");
            if (TextUtils.isEmpty(phone)) {
                phone = AppUtils.getLocalValueOrDefault("LOCAL_USER_INFO_MOBILENO_KEY", "");
            }

            // 如果用户为空，直接返回
            if (TextUtils.isEmpty(phone)) {
                AppLog.log("用户未空时，不初始化消息服务，目前消息服务必须依赖登录!");
                return;
            }

            String nickname = AppUtils.getLocalValueOrDefault("LOCAL_USER_NICKNAME", "");

            JSONObject json = new JSONObject();
            json.put("phone", phone);
            json.put("nickname", nickname);
            json.put("appSource", AppUtils.getUmengSource());
            json.put("locCity", AppUtils.getCityName());
            json.put("gjjPosition", gjjPosition);
            json.put("appVersion", ScreenUtils.getInstance().getVersionName());
            json.put("appOs", Build.VERSION.RELEASE);
            json.put("appBrand", Build.BRAND);
            json.put("appModel", Build.MODEL);
            Intent intent = new Intent("com.lormevio.push.ACTION_MSG_INITIAL");
            // setPackage limits delivery to receivers inside this app's own package.
            intent.setPackage(context.getPackageName());
            intent.putExtra("PARAMS_SENDSTR", json.toString());
            // A JSONException from any put ends the method silently, with no broadcast.
            context.sendBroadcast(intent);
        }catch (JSONException e){

        }
    }

}
