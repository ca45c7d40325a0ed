/*
 * Central list of server endpoints: most getters append a relative path to SERVER_URL through api,
 * so changing SERVER_URL moves all of them together. Instance getters are reached through the
 * single shared INSTANCE, while appStart is static and wraps its URL in an Api object. getYzmUrl
 * is a fixed literal, not derived from SERVER_URL, so it does not follow changes to it.
 */
package com.lormevio.util;

/**
 * 接口地址配置
 */
public final class ApiConfig {
    public static final String SERVER_URL = "http://api.housingfund.example/";
    public static final String IMAGE_URL = "http://static.fundapp.example/";

    /**
     * Created eagerly; the class has no instance fields, so every caller shares this one object.
     */
    private static final ApiConfig INSTANCE = new ApiConfig();

    public static ApiConfig getInstance() {
        return INSTANCE;
    }

    /**
     * 启动配置接口
     */
    public static ApiConfig.Api appStart() {
        // Built by direct concatenation, giving the same SERVER_URL-plus-path result that api
        // would produce.
        return new Api(SERVER_URL + "app/appstart.go");
    }

    public static final class Api {
        private final String url;

        /**
         * Package-private, so only code in this package can create an Api.
         */
        Api(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private static String api(String path) {
        // Paths carry no leading slash because SERVER_URL ends with one; a path that starts with a
        // slash would produce a double slash.
        return SERVER_URL + path;
    }

    /**
     * Each getter builds a new string on every call; none of them cache.
     */
    public String getAppConfigUrl() { return api("app/config.go"); }
    public String getUpgradeUrl() { return api("app/upgrade.go"); }
    public String getUnreadCountUrl() { return api("msg/unreadcount.go"); }
    public String getMessageListUrl() { return api("msg/list.go"); }
    public String getSupportCityUrl() { return api("gjj/supportcity.go"); }
    public String getDefaultUserDataUrl() { return api("gjj/defaultuserdata.go"); }
    public String getNewsListUrl() { return api("news/list.go"); }
    public String getLoginCheckUrl() { return api("user/logincheck.go"); }
    public String getImageCodeUrl() { return api("user/imagecode.go"); }
    public String getSendCodeUrl() { return api("user/sendcode.go"); }
    public String getLoginUrl() { return api("user/login.go"); }
    public String getSendPinUrl() { return api("gjj/sendpin.go"); }
    public String getRetrievePwdUrl() { return api("gjj/retrievepwd.go"); }
    public String getUserInfoUrl() { return api("user/info.go"); }
    public String getModifyNicknameUrl() { return api("user/modifynickname.go"); }
    public String getUploadAvatarUrl() { return api("user/uploadavatar.go"); }
    public String getLoginConfigUrl() { return api("gjj/loginconfig.go"); }
    /**
     * 公积金网站登录的图片验证码，后接城市区号
     */
    public String getYzmUrl() { return "https://api.housingfund.example/gjj/yzm.go?city="; }
    public String getInputUrl() { return api("gjj/input.go"); }
    public String getQueryUrl() { return api("gjj/query.go"); }
    public String getNotifyServiceUrl() { return api("gjj/notifyservice.go"); }
    public String getAccountDetailUrl() { return api("gjj/accountdetail.go"); }
    public String getDefaultAccountDetailUrl() { return api("gjj/defaultaccountdetail.go"); }
    public String getRateDataUrl() { return api("calc/ratedata.go"); }
    public String getGuideItemsUrl() { return api("calc/guideitems.go"); }
    public String getLoanSubmitUrl() { return api("loan/submit.go"); }
    public String getLoanConfirmUrl() { return api("loan/confirm.go"); }
    public String getPaymentRecordsUrl() { return api("payment/records.go"); }
    public String getServiceCenterUrl() { return api("app/servicecenter.go"); }
    public String getBranchListUrl() { return api("gjj/branchlist.go"); }
}
