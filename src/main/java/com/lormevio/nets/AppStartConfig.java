/*
 * Keeps home-screen defaults and start-up settings in local preferences and passes server start-up
 * results to registered listeners. initDefaultCache writes first-run defaults for entries,
 * banners, advertising and the loan tab. It picks the entry and banner sets by skin type and
 * guards each write with a "true" flag key. loadStartupConfig posts skin, channel and the stored
 * loan-tab version to the app-start endpoint, then saves upgrade, id, contact and tab data from
 * the reply into preferences. The static listener list is shared state: listeners registered when
 * the reply arrives get onUpgradeInfo and then onTabConfig.
 */
package com.lormevio.nets;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.common.log.AppLog;
import com.lormevio.data.RequestMsg;
import com.lormevio.data.SourceMsg;
import com.lormevio.data.UpgradInfo;
import com.lormevio.funds.LormevioFund;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.PrefUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppStartConfig {

    /**
     * For each start-up reply that parses without a NullPointerException, every registered
     * listener gets onUpgradeInfo first and onTabConfig second.
     */
    public interface AppStartListener {
        /**
         * 走appstart流程时，获取到服务器端返回的版本配置信息
         */
        void onUpgradeInfo(UpgradInfo info);

        /**
         * Receives the parsed tabConfig event, or null when the reply carries no tabConfig object,
         * so implementations must handle a null argument.
         */
        void onTabConfig(HomeTabEvent tabEvent);
    }

    /**
     * Created on the first addListener call. A listener stays registered until removeListener.
     * Adding the same listener twice makes it notified twice.
     */
    private static List<AppStartListener> listeners;

    /**
     * Listeners are held strongly in a static, unsynchronized ArrayList, so an object that lives
     * shorter than the process should pair this with removeListener.
     */
    public static void addListener(AppStartListener l) {
        if (listeners == null) {
            listeners = new ArrayList<AppStartListener>();
        }

        listeners.add(l);
    }

    /**
     * ArrayList.remove drops one occurrence only, so a listener added twice needs two calls;
     * calling this before any add does nothing.
     */
    public static void removeListener(AppStartListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }


    /**
     * 首次运行时按皮肤类型缓存默认的功能入口、Banner、广告及贷款页信息，每项只写入一次。
     */
    public static void initDefaultCache() {

        // Skin type selects which entry and banner default set is written; values other than 0 to
        // 3 write no entry or banner defaults, but the advertising and loan blocks below still
        // run.
        final int skin = LormevioFund.getSkinType();

        if (skin == 0) {

            /**
             * 新增入口明细
             */
            String value = AppUtils.getLocalValue("IS_FIRST_ENTRY_CACHED_5");
            // Each block runs when its flag reads as anything but "true", a missing value
            // included. One editor batch writes the list, its version and the flag together.
            // Raising the numeric suffix of a flag key makes devices that set the old flag write
            // the defaults again.
            if (!"true".equals(value)) {
                PrefUtils.getPrefs("UserInfo").edit().putString("ENTRY_VERSION_0", "12").putString("ENTRY_LIST_0", "[{\"type\":1,\"logincheck\":1,\"title\":\"查公积金\",\"img\":\"res://gjj_inquiry\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.AddAccountActivity;i.PARAM_DEFAULT_BUSINESS_TYPE=0;end\",\"android_param\":\"actiontype=queryaccountdetail\"},{\"type\":1,\"logincheck\":1,\"title\":\"查社保\",\"img\":\"res://gjj_ss_inquiry\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.AddAccountActivity;i.PARAM_DEFAULT_BUSINESS_TYPE=1;end\",\"android_param\":\"actiontype=queryaccountdetail\"},{\"type\":1,\"logincheck\":1,\"title\":\"查征信\",\"img\":\"res://gjj_credit_inquiry\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.CreditInquiryActivity;end\",\"android_param\":\"actiontype=jumpcreditinquirylogin\"},{\"type\":1,\"logincheck\":0,\"title\":\"缴存指南\",\"img\":\"res://gjj_payment_inquiry\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.PaymentGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"贷款指南\",\"img\":\"res://gjj_loan_guide\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"提取指南\",\"img\":\"res://gjj_extract\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.ExtractGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"房贷计算器\",\"img\":\"res://gjj_calculator\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanCalculatorActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"全部服务\",\"img\":\"res://gjj_externs\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.ServiceCenterActivity;end\"}]").putString("IS_FIRST_ENTRY_CACHED_5", "true").apply();
            }

            /**
             * 新增Banner明细
             */
            value = AppUtils.getLocalValue("IS_FIRST_BANNER_CACHED_1");
            // Banner defaults use the same object format as entries; this set has two items, the
            // second with a remote image and a web target.
            if (!"true".equals(value)) {
                PrefUtils.getPrefs("UserInfo").edit().putString("BANNER_VERSION_0", "12").putString("BANNER_LIST_0", "[{\"type\":0,\"logincheck\":0,\"title\":\"公积金专享贷款\",\"img\":\"res://gjj_banner_loan\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanWebActivity;S.WEBPAGE_TITLE=;S.WEBPAGE_URL=http://www.cardloan.example/5/dk/?qd=gongjijin&xt=az&wz=&jump=h5;end\",\"android_param\":\"1\"},{\"type\":0,\"logincheck\":0,\"title\":\"交行信用卡申请\",\"img\":\"http://static.fundapp.example/image/home/gjj_banner20170210_jiaohang.png\",\"target\":\"http://www.cardloan.example/5/card/bank.html?ichannelid=101\"}]").putString("IS_FIRST_BANNER_CACHED_1", "true").apply();
            }

        } else if (skin == 1) {
            // Skin 1 uses keys ending in _1 and TYPE1 flags, so each skin keeps its own entry and
            // banner cache under separate keys.
            String value = AppUtils.getLocalValue("IS_FIRST_ENTRY_CACHED_TYPE1_4");
            if (!"true".equals(value)) {
                // Skin 1 has eight entries, with a web-target item in place of the loan calculator
                // used by skins 0 and 2.
                PrefUtils.getPrefs("UserInfo").edit().putString("ENTRY_VERSION_1", "12").putString("ENTRY_LIST_1", "[{\"type\":1,\"logincheck\":1,\"title\":\"查公积金\",\"img\":\"res://gjj_inquiry_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.AddAccountActivity;i.PARAM_DEFAULT_BUSINESS_TYPE=0;end\",\"android_param\":\"actiontype=queryaccountdetail\"},{\"type\":1,\"logincheck\":1,\"title\":\"查社保\",\"img\":\"res://gjj_ss_inquiry_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.AddAccountActivity;i.PARAM_DEFAULT_BUSINESS_TYPE=1;end\",\"android_param\":\"actiontype=queryaccountdetail\"},{\"type\":1,\"logincheck\":1,\"title\":\"查征信\",\"img\":\"res://gjj_credit_inquiry_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.CreditInquiryActivity;end\",\"android_param\":\"actiontype=jumpcreditinquirylogin\"},{\"type\":0,\"logincheck\":0,\"title\":\"找新房\",\"img\":\"res://gjj_estate_inquiry_2\",\"target\":\"http://m.newhome.example?refereeID=YOUR_REFEREE_ID\"},{\"type\":1,\"logincheck\":0,\"title\":\"缴存指南\",\"img\":\"res://gjj_payment_inquiry_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.PaymentGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"贷款指南\",\"img\":\"res://gjj_loan_guide_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"提取指南\",\"img\":\"res://gjj_extract_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.ExtractGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"全部服务\",\"img\":\"res://gjj_externs_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.ServiceCenterActivity;end\"}]").putString("IS_FIRST_ENTRY_CACHED_TYPE1_4", "true").apply();
            }

            value = AppUtils.getLocalValue("IS_FIRST_BANNER_CACHED_TYPE1_3");
            if (!"true".equals(value)) {
                // Skin 1 gets a single banner item, unlike the two-item sets written for skins 0,
                // 2 and 3.
                PrefUtils.getPrefs("UserInfo").edit().putString("BANNER_VERSION_1", "12").putString("BANNER_LIST_1", "[{\"type\":0,\"logincheck\":0,\"title\":\"公积金专享贷款\",\"img\":\"res://gjj_banner_loan_3\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanWebActivity;S.WEBPAGE_TITLE=;S.WEBPAGE_URL=http://www.cardloan.example/5/dk/?qd=gongjijin&xt=az&wz=&jump=h5;end\",\"android_param\":\"1\"}]").putString("IS_FIRST_BANNER_CACHED_TYPE1_3", "true").apply();
            }
        } else if (skin == 2) {

            String value = AppUtils.getLocalValue("IS_FIRST_ENTRY_CACHED_TYPE2_3");
            if (!"true".equals(value)) {
                // The skin 2 entry list has the same eight titles and targets as skin 0, with
                // different image names.
                PrefUtils.getPrefs("UserInfo").edit().putString("ENTRY_VERSION_2", "12").putString("ENTRY_LIST_2", "[{\"type\":1,\"logincheck\":1,\"title\":\"查公积金\",\"img\":\"res://gjj_inquiry_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.AddAccountActivity;i.PARAM_DEFAULT_BUSINESS_TYPE=0;end\",\"android_param\":\"actiontype=queryaccountdetail\"},{\"type\":1,\"logincheck\":1,\"title\":\"查社保\",\"img\":\"res://gjj_ss_inquiry_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.AddAccountActivity;i.PARAM_DEFAULT_BUSINESS_TYPE=1;end\",\"android_param\":\"actiontype=queryaccountdetail\"},{\"type\":1,\"logincheck\":1,\"title\":\"查征信\",\"img\":\"res://gjj_credit_inquriy_3\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.CreditInquiryActivity;end\",\"android_param\":\"actiontype=jumpcreditinquirylogin\"},{\"type\":1,\"logincheck\":0,\"title\":\"缴存指南\",\"img\":\"res://gjj_payment_inquiry_3\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.PaymentGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"贷款指南\",\"img\":\"res://gjj_loan_guide_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"提取指南\",\"img\":\"res://gjj_extract_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.ExtractGuideActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"房贷计算器\",\"img\":\"res://gjj_calculator_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanCalculatorActivity;end\"},{\"type\":1,\"logincheck\":0,\"title\":\"全部服务\",\"img\":\"res://gjj_externs_2\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.ServiceCenterActivity;end\"}]").putString("IS_FIRST_ENTRY_CACHED_TYPE2_3", "true").apply();
            }

            /**
             * 新增Banner明细
             */
            value = AppUtils.getLocalValue("IS_FIRST_BANNER_CACHED_TYPE2_2");
            if (!"true".equals(value)) {
                PrefUtils.getPrefs("UserInfo").edit().putString("BANNER_VERSION_2", "12").putString("BANNER_LIST_2", "[{\"type\":0,\"logincheck\":0,\"title\":\"公积金专享贷款\",\"img\":\"res://gjj_banner_loan\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanWebActivity;S.WEBPAGE_TITLE=;S.WEBPAGE_URL=http://www.cardloan.example/5/dk/?qd=gongjijin&xt=az&wz=&jump=h5;end\",\"android_param\":\"1\"},{\"type\":0,\"logincheck\":0,\"title\":\"交行信用卡申请\",\"img\":\"http://static.fundapp.example/image/home/gjj_banner20170210_jiaohang.png\",\"target\":\"http://www.cardloan.example/5/card/bank.html?ichannelid=101\"}]").putString("IS_FIRST_BANNER_CACHED_TYPE2_2", "true").apply();
            }
        } else if (skin == 3) {
            String value = AppUtils.getLocalValue("IS_FIRST_ENTRY_CACHED_TYPE3_4");
            if (!"true".equals(value)) {
                // The skin 3 list is stored with version "13" rather than "12" and has thirteen
                // entries. Most entries carry a param field, four carry minSupportVersion, and the
                // last seven have no logincheck field.
                PrefUtils.getPrefs("UserInfo").edit().putString("ENTRY_VERSION_3", "13")
                        .putString("ENTRY_LIST_3", "[{\"type\":1,\"logincheck\":1,\"title\":\"查公积金\",\"img\":\"res://gjj_inquiry_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.AddAccountActivity;i.PARAM_DEFAULT_BUSINESS_TYPE=0;end\",\"android_param\":\"actiontype=queryaccountdetail\",\"param\":\"1\"},{\"type\":1,\"logincheck\":1,\"title\":\"查社保\",\"img\":\"res://gjj_ss_inquiry_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.AddAccountActivity;i.PARAM_DEFAULT_BUSINESS_TYPE=1;end\",\"android_param\":\"actiontype=queryaccountdetail\",\"param\":\"1\"},{\"type\":1,\"logincheck\":1,\"title\":\"查征信\",\"img\":\"res://gjj_credit_inquiry_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.CreditInquiryActivity;end\",\"android_param\":\"actiontype=jumpcreditinquirylogin\",\"param\":\"\"},{\"type\":1,\"logincheck\":0,\"title\":\"缴存指南\",\"img\":\"res://gjj_payment_inquiry_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.PaymentGuideActivity;end\",\"param\":\"2\"},{\"type\":1,\"logincheck\":0,\"title\":\"贷款指南\",\"img\":\"res://gjj_loan_guide_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanGuideActivity;end\",\"param\":\"1\"},{\"type\":1,\"logincheck\":0,\"title\":\"提取指南\",\"img\":\"res://gjj_extract_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.ExtractGuideActivity;end\",\"param\":\"0\"},{\"type\":1,\"title\":\"房贷计算器\",\"img\":\"res://gjj_calculator_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanCalculatorActivity;end\",\"param\":\"\"},{\"type\":0,\"title\":\"常见问题\",\"img\":\"res://gjj_questions_4\",\"target\":\"http://static.fundapp.example/app/material/changjianwenti.html\",\"param\":\"\"},{\"type\":1,\"title\":\"二手房计算器\",\"img\":\"res://old_house_calculator_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.OldHouseCalculatorActivity;end\",\"param\":\"\",\"minSupportVersion\":\"2.2.0\"},{\"type\":1,\"title\":\"个税计算器\",\"img\":\"res://person_tax_calculator_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.PersonTaxCalculatorActivity;end\",\"param\":\"\",\"minSupportVersion\":\"2.2.0\"},{\"type\":1,\"title\":\"公积金网点\",\"img\":\"res://gjj_branch_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.GjjCityBranchActivity;end\",\"param\":\"0\"},{\"type\":1,\"title\":\"年终奖计算器\",\"img\":\"res://year_bonus_calculator_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.YearBonusCalculatorActivity;end\",\"minSupportVersion\":\"2.1.0\"},{\"type\":1,\"title\":\"新房计算器\",\"img\":\"res://new_house_calculator_4\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.NewHouseCalculatorActivity;end\",\"param\":\"\",\"minSupportVersion\":\"2.2.0\"}]")
                        .putString("IS_FIRST_ENTRY_CACHED_TYPE3_4", "true").apply();
            }

            /**
             * 新增Banner明细
             */
            value = AppUtils.getLocalValue("IS_FIRST_BANNER_CACHED_TYPE3_2");
            if (!"true".equals(value)) {
                // The skin 3 banners are the same two items written for skins 0 and 2.
                PrefUtils.getPrefs("UserInfo").edit().putString("BANNER_VERSION_3", "12").putString("BANNER_LIST_3", "[{\"type\":0,\"logincheck\":0,\"title\":\"公积金专享贷款\",\"img\":\"res://gjj_banner_loan\",\"target\":\"intent:#Intent;component=pkg/com.caiyi.funds.LoanWebActivity;S.WEBPAGE_TITLE=;S.WEBPAGE_URL=http://www.cardloan.example/5/dk/?qd=gongjijin&xt=az&wz=&jump=h5;end\",\"android_param\":\"1\"},{\"type\":0,\"logincheck\":0,\"title\":\"交行信用卡申请\",\"img\":\"http://static.fundapp.example/image/home/gjj_banner20170210_jiaohang.png\",\"target\":\"http://www.cardloan.example/5/card/bank.html?ichannelid=101\"}]").putString("IS_FIRST_BANNER_CACHED_TYPE3_2", "true").apply();
            }

        }

        // Advertising and loan-tab defaults are written for every skin value, after the
        // skin-specific blocks.
        String value = AppUtils.getLocalValue("IS_FIRST_ADVERTISING_CACHED_6");
        if (!"true".equals(value)) {
            // Seeds the advertising version 8, display flag 0 and an empty list string, so later
            // reads of these keys find values before any server data arrives.
            PrefUtils.getPrefs("UserInfo").edit()
                    .putString("ADVERTISING_VERSION", "8")
                    .putString("ADVERTISING_DISPLAY", "0")
                    .putString("ADVERTISING_LIST", "")
                    .putString("IS_FIRST_ADVERTISING_CACHED_6", "true").apply();

        }

        value = AppUtils.getLocalValue("IS_FIRST_LOAN_CACHED_5");
        if (!"true".equals(value)) {
            // The loan version goes through AppUtils.setLocalValue, while loadStartupConfig reads
            // LOAN_PAGE_INFO_VERSION from the "UserInfo" prefs with default "1". Either way, the
            // first request sends tabVersion 1 unless a tabConfig reply has already stored another
            // value.
            AppUtils.setLocalValue("LOAN_PAGE_INFO_VERSION", "1");

            // The loan-enabled switch picks the tab's initial page: a help page titled 百科 when
            // disabled, or the loan page titled 贷款 when enabled.
            if (!LormevioFund.isLoanEnabled()) {
                PrefUtils.getPrefs("UserInfo").edit().putString("LOAN_PAGE_INFO_URL", "http://app.fundwiki.example/app/material/changjianwenti.html")
                        .putString("LOAN_PAGE_INFO_TITLE", "百科").apply();
            } else {
                PrefUtils.getPrefs("UserInfo").edit()
                        .putString("LOAN_PAGE_INFO_URL", "http://www.cardloan.example/5/dk/?qd=gongjijin&xt=az&wz=")
                        .putString("LOAN_PAGE_INFO_TITLE", "贷款").apply();
            }

            // Icon fields start empty, and the done flag is set in this last batch, after the
            // version, URL and title writes above.
            PrefUtils.getPrefs("UserInfo").edit()
                    .putString("LOAN_PAGE_INFO_ICON_SEL", "")
                    .putString("LOAN_PAGE_INFO_ICON_UNSEL", "")
                    .putString("IS_FIRST_LOAN_CACHED_5", "true").apply();

        }

    }

    /**
     * 启动配置加载
     */
    public static void loadStartupConfig(final Context context) {

        // The stored tab version, default "1", goes out as tabVersion; the tabConfig branch below
        // overwrites it, so each request reports the version from the last tabConfig reply.
        String loanPageInfoVersion = PrefUtils.getPrefs("UserInfo").getString("LOAN_PAGE_INFO_VERSION", "1");

        // sourceMsg must be non-null here: a null would throw while the form is built, before the
        // request is sent and outside the callback's NullPointerException catch.
        SourceMsg sourceMsg = AppUtils.getUmengSourceMsg();

        int skin = LormevioFund.getSkinType();
        FormEncodingBuilder requestParams = new FormEncodingBuilder();
        requestParams.add("skin", String.valueOf(skin));
        requestParams.add("channel", sourceMsg.getUmengChannel());
        requestParams.add("tabVersion", loanPageInfoVersion);
        OkHttpUtils.postForm(context.getApplicationContext(), ApiConfig.appStart().getUrl(), requestParams, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg message) {
                // Any null on the parse path, such as a missing results or config object, throws
                // NullPointerException, which is caught and logged. Prefs written before that
                // point stay written, and listeners are not notified for that reply.
                try {
                    JSONObject resultJson = message.getResult();
                    resultJson = resultJson.optJSONObject("results");
                    UpgradInfo upgradeInfo = new UpgradInfo();
                    // One UpgradInfo is filled in stages from app, config and activityConfig, and
                    // that same object is handed to every listener.
                    upgradeInfo.fromJson(resultJson.optJSONObject("app"));

                    // Only the fields filled from app are saved here, before config and
                    // activityConfig are parsed into the same object.
                    PrefUtils.getPrefs("UserInfo")
                            .edit()
                            .putString("UPGRADE_CONTENT", upgradeInfo.getmContent())
                            .putString("UPGRADE_VERSION", upgradeInfo.getmAppVersion())
                            .putString("UPGREADE_TYPE", String.valueOf(upgradeInfo.getmType()))
                            .putString("UPGREADE_URL", upgradeInfo.getmUpgradeUrl()).apply();

                    JSONObject config = resultJson.optJSONObject("config");
                    upgradeInfo.fromConfigJson(config);

                    // 保存 mqgid
                    String mqgid = config.optString("mqgid");
                    AppLog.log("mqgid:" + mqgid);
                    // optString returns an empty string when mqgid is absent, so a reply without
                    // it overwrites any stored id with an empty value.
                    AppUtils.setLocalValue("mqgid", mqgid);

                    // 解析首页活动配置
                    JSONObject actConfigJson = resultJson.optJSONObject("activityConfig");
                    upgradeInfo.fromAdvertisingJson(actConfigJson);

                    //处理QQ
                    JSONArray qqlist = resultJson.optJSONArray("qqlist");
                    // Each qqlist object's cqqnum is appended with a trailing comma; entries 111
                    // and 222 give "111,222,". Empty numbers are skipped, and the stored value
                    // stays unchanged when every number is empty.
                    if (qqlist != null && qqlist.length() > 0) {
                        String qq = "";
                        for (int i = 0; i < qqlist.length(); i++) {
                            String qqObject = ((JSONObject) qqlist.opt(i)).optString("cqqnum");
                            if (!TextUtils.isEmpty(qqObject)) {
                                qq += qqObject + ",";
                            }
                        }
                        if (!TextUtils.isEmpty(qq)) {
                            AppUtils.setLocalValue("SP_CONTACT_QQ", qq);
                        }
                    }

                    // event stays null when the reply has no tabConfig, and that null is still
                    // passed to each listener's onTabConfig.
                    HomeTabEvent event = null;
                    //处理tabConfig
                    JSONObject tabConfigJson = resultJson.optJSONObject("tabConfig");
                    if (tabConfigJson != null) {
                        event = new HomeTabEvent();
                        event.setType(1);
                        event.fromJson(tabConfigJson);
                        // The version saved here is what the next loadStartupConfig sends as
                        // tabVersion; URL, title and icons replace the first-run loan-tab values.
                        PrefUtils.getPrefs("UserInfo").edit()
                                .putString("LOAN_PAGE_INFO_VERSION", String.valueOf(event.getVersion()))
                                .putString("LOAN_PAGE_INFO_URL", event.getUrl())
                                .putString("LOAN_PAGE_INFO_TITLE", event.getTitle())
                                .putString("LOAN_PAGE_INFO_ICON_SEL", event.getIconSel())
                                .putString("LOAN_PAGE_INFO_ICON_UNSEL", event.getIconUnsel()).apply();
                    }

                    if (listeners != null) {
                        // Iterating over a copy lets a listener call removeListener or addListener
                        // from its callback without a ConcurrentModificationException on the
                        // shared list.
                        for (AppStartListener listener : new ArrayList<>(listeners)) {
                            listener.onUpgradeInfo(upgradeInfo);
                            listener.onTabConfig(event);
                        }
                    }
                } catch (NullPointerException npe) {
                    Log.e("AppStart", npe.toString());
                }
            }
        });
    }
}
