/*
 * Routes a home entry tap: openEntry first enforces login when the entry asks for it. It then
 * opens either an in-app screen from an intent URI or a web page through WebActivity. parseTarget
 * rewrites the intent's component so it always points at a same-named activity in this app, and
 * getImageUri maps image names to resource URIs or delegates to AppUtils.
 */
package com.lormevio.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.data.GjjDefaultUserData;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.funds.WebActivity;

import java.net.URISyntaxException;

/**
 * 首页入口、Banner、广告的跳转：type 1 为应用内页面（intent URI），type 0 为网页
 */
public final class EntryNavigator {
    private static final String APP_PACKAGE = "com.lormevio.funds.";

    /**
     * 最近一次加载的已绑定账户
     */
    public static GjjDefaultUserData userData;

    private EntryNavigator() {
    }

    /**
     * "res://名称" 为本应用的图片资源，其余按图片服务器地址处理
     */
    public static String getImageUri(Context context, String img) {
        if (img != null && img.startsWith("res://")) {
            int id = context.getResources().getIdentifier(img.substring(6), "drawable", context.getPackageName());
            return "res://" + context.getPackageName() + "/" + id;
        }
        return AppUtils.prependImageUrl(img);
    }

    /**
     * @param fm 需要登录时用来弹出登录框，可为 null
     */
    public static void openEntry(Context context, FragmentManager fm, GjjHomeEntryItemData entry) {
        if (context == null || entry == null) {
            return;
        }
        // An entry with logincheck 1 and no logged-in user stops here; the login dialog appears
        // only when fm is given.
        if (entry.getLogincheck() == 1 && !AppUtils.isLoggedIn(context)) {
            if (fm != null) {
                LoginDialogs.showLoginDialog(fm, LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
            }
            return;
        }
        if (entry.getType() == 1) {
            Intent intent = parseTarget(context, entry.getTarget());
            // resolveActivity catches targets with no matching activity before startActivity; the
            // catch below covers a failure at start time.
            if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
                Toast.makeText(context, "暂不支持该功能", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "暂不支持该功能", Toast.LENGTH_SHORT).show();
            }
        } else if (!TextUtils.isEmpty(entry.getTarget())) {
            WebActivity.start(context, entry.getTitle(), entry.getTarget());
        }
    }

    /**
     * "intent:#Intent;component=pkg/包名.类名;i.键=值;S.键=值;end" 指向本应用同名的页面，附带其中的参数
     */
    static Intent parseTarget(Context context, String target) {
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        try {
            Intent intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME);
            ComponentName component = intent.getComponent();
            if (component == null) {
                return null;
            }
            String cls = component.getClassName();
            // Keeps only the simple class name and prefixes APP_PACKAGE, so a component of
            // x/a.b.Foo becomes APP_PACKAGE followed by Foo, set in this app's package; extras
            // from the URI stay on the intent.
            cls = APP_PACKAGE + cls.substring(cls.lastIndexOf('.') + 1);
            intent.setClassName(context.getPackageName(), cls);
            return intent;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
