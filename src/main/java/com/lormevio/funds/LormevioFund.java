package com.lormevio.funds;

import android.app.Application;
import android.content.Context;

import com.belnorex.yystat.StatFacade;
import com.belnorex.yystat.model.BaseData;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.lormevio.nets.AppStartConfig;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.util.AppUtils;
import com.squareup.okhttp.OkHttpClient;

/**
 * 应用入口：初始化图片库、网络、统计和首次运行的默认缓存
 */
public class LormevioFund extends Application {
    public static final boolean DEBUG = false;

    /**
     * 皮肤（渠道包）类型 0-3，决定首页入口、Banner 等的样式与缓存键
     */
    private static final int SKIN_TYPE = 0;
    private static final boolean LOAN_ENABLED = false;

    private static LormevioFund instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
        OkHttpUtils.init(this);
        StatFacade.init(this, new BaseData.BaseDataBuilder(null, null)
                .userId(AppUtils.getLocalValue("appId"))
                .userName(AppUtils.getLocalValue("LOCAL_USER_PHONE_KEY"))
                .build(this));
        AppStartConfig.initDefaultCache();
        UserInfoActivity.initDefaultPhoto();
    }

    public static LormevioFund getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static OkHttpClient getHttpClient() {
        return OkHttpUtils.getClient();
    }

    public static boolean isLoanEnabled() {
        return LOAN_ENABLED;
    }

    public static int getSkinType() {
        return SKIN_TYPE;
    }
}
