/*
 * Home screen for a housing-fund account: it shows a cached or freshly loaded balance, a list of
 * notices, and buttons that open other screens. loadData posts to the fund index endpoint and, on
 * a network result, stores balance, icon and update time in local values so restoreUserData can
 * show them on the next launch; clearUserData wipes them on logout. A manual refresh shows a
 * progress dialog whose one-second ticks and the request outcome both feed handleRefreshState,
 * which closes the dialog on success, error or a 90-second timeout. A server code of -4005 on a
 * manual refresh opens a captcha dialog whose submit reruns loadData with the typed code. Local
 * broadcasts, an event-bus subscription and onResume trigger reloads and an update-dialog check.
 */
package com.lormevio.funds;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.data.SupportCity;
import com.lormevio.data.FundInfo;
import com.lormevio.data.PolicyNewsData;
import com.lormevio.data.UpgradInfo;
import com.lormevio.busevents.BusEvent;
import com.lormevio.fundnj.R;
import com.lormevio.nets.AppConfigLoader;
import com.lormevio.nets.HttpClient;
import com.lormevio.ui.LoadingProgress;
import com.lormevio.ui.RefreshLayout;
import com.lormevio.ui.ScrollableLinearLayoutManager;
import com.lormevio.ui.SparkView;
import com.lormevio.util.AppUtils;
import com.lormevio.util.DateUtil;
import com.lormevio.util.LoginDialogs;
import com.lormevio.util.ScreenUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.okhttp.FormEncodingBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FundMainActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Kept so onDestroy can unregister the same receiver that onCreate registered.
     */
    private LocalBroadcastManager broadcastManager;
    TextView updateTimeView;
    TextView queryView;
    private ImageView eyeView;
    TextView submitView;

    AlertDialog updateDialog;
    /**
     * Info behind the current upgrade dialog; the confirm button reads it at click time, so
     * reopening the dialog with new info sends the user to the newest URL.
     */
    UpgradInfo shownUpgradeInfo;

    Dialog progressDialog;
    TextView progressText;
    /**
     * Set by a successful network load during a manual refresh; handleRefreshState only finishes a
     * DONE refresh while this is true.
     */
    boolean refreshPending;
    SparkView sparkView;
    /**
     * Outcome of the current manual refresh: ING from showProgressDialog, DONE from a successful
     * load, ERROR from a failed one.
     */
    RefreshState refreshState;
    /**
     * Elapsed-time counter in milliseconds, raised by 1000 per tick; reaching 90000 ends the
     * refresh, and a successful load jumps it straight to 90000.
     */
    int progressTicks;

    Dialog yzmDialog;
    SimpleDraweeView yzmImage;


    private EditText inputEdit;
    /**
     * Captcha image URL without the random suffix; the image click listener appends a fresh suffix
     * to it on every tap.
     */
    private String yzmUrl;

    UiHandler handler = new UiHandler(this);

    RefreshLayout refreshLayout;

    private LinearLayout locationList;

    private TextView titleView;

    /**
     * True until the notice list loads or the network is found down; while true, load failures
     * hide the refresh layout without showing its error view.
     */
    boolean firstLoad = true;

    private RelativeLayout progressParent;

    SimpleDraweeView headPhoto;

    FundInfo fundInfo;
    String updateTime;
    /**
     * Guards against overlapping loadData requests; set before the request is sent and cleared in
     * onAfter.
     */
    boolean loading = false;
    /**
     * A home refresh or fund-login success reloads with flag 4, and a logout clears the cached
     * account data; any other registered action falls through with no effect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if ("HOME_REFRESH_BCAST".equals(action) || "ACTION_GJJ_LOGIN_SUCCESS".equals(action)) {
                        // A fund login success clears the guard first so the new login's data
                        // loads even if an earlier request is still in flight; a plain refresh
                        // broadcast during a load is dropped with a toast.
                        if ("ACTION_GJJ_LOGIN_SUCCESS".equals(action)) {
                            loading = false;
                        }
                        loadData(4, null);
                    } else if ("MSG_LOGOUT_SUCCESS".equals(action)) {
                        clearUserData();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before restoreUserData and loadData, because both write to the views
        // it looks up.
        setContentView(R.layout.activity_fund_main);
        initViews();
        // Cached values are shown first, so a balance can appear before the network request
        // returns.
        restoreUserData();
        loadData(0, null);
        refreshTitle();
        loadConfig();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MSG_LOGIN_SUCCESS");
        intentFilter.addAction("HOME_REFRESH_BCAST");
        intentFilter.addAction("MSG_LOGOUT_SUCCESS");
        intentFilter.addAction("ACTION_GJJ_LOGIN_SUCCESS");
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Flag values used here: 0 for first load and account change, 1 for a manual refresh or
     * captcha submit, 2 for the query button without data, 4 for broadcasts. Flags 1 and 2 send
     * flush=1; 0 and 4 send flush=0. Only flag 1 can open the captcha dialog on error.
     */
    final void loadData(int flag, String yzm) {
        if (loading) {
            showToast(getString(R.string.gjj_data_loading));
            return;
        }
        loading = true;
        FormEncodingBuilder params = new FormEncodingBuilder();
        if (flag == 1 || flag == 2) {
            params.add("flush", "1");
        } else {
            params.add("flush", "0");
        }
        // A captcha code means a manual refresh is continuing, so the timed progress dialog is
        // used instead of the plain loading dialog.
        if (!TextUtils.isEmpty(yzm)) {
            params.add("yzm", yzm);
            showProgressDialog();

        } else {
            showLoadingDialog();
        }
        HttpClient.request(this, "http://api.housingfund.example/gjj/index.go", params, new RequestCallbackWrapper<FundInfoResult>() {

            @Override
            public void onAfter() {
                super.onAfter();
                // Cleared here after every outcome, so the next loadData call is accepted.
                loading = false;
            }

            public void onSuccess(FundInfoResult response, boolean forCache) {
                super.onSuccess(response, forCache);
                // Cached responses are ignored; only a network result updates the screen and the
                // stored values.
                if (forCache) return;
                if (response != null && response.getData() != null) {
                    fundInfo = response.getData();
                    FundInfo.Base base = fundInfo.getBase();
                    if (base != null) {
                        if (!TextUtils.isEmpty(base.getBalance())) {
                            // Only a non-empty balance is reformatted; an empty one stays empty,
                            // which refreshBalanceView treats as no data.
                            fundInfo.setBalance(AppUtils.formatMoney(base.getBalance(), 0));
                        }
                        fundInfo.setIcon(base.getIcon());
                        updateTime = base.getUpdateTime();
                        updateTimeView.setText(updateTime);
                        saveUserData();
                        // A success during a manual refresh forces the counter to the threshold so
                        // this handleRefreshState call closes the dialog at once with the success
                        // toast. For example, after 12 ticks the counter is 12000; it becomes
                        // 90000, and the DONE branch dismisses.
                        if (refreshState == RefreshState.ING) {
                            refreshState = RefreshState.DONE;
                            refreshPending = true;
                            progressTicks = 90000;
                        }
                        handleRefreshState();
                    }
                }
                // Runs even when the response has no data, so the view falls back to the query
                // prompt while fundInfo is still null.
                refreshBalanceView();

            }


            public void onComplete() {
                super.onComplete();
                hideLoadingDialog();
            }

            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                // ERROR reaches the shared tail of handleRefreshState, which closes the progress
                // dialog and resets the counter.
                refreshState = RefreshState.ERROR;
                handleRefreshState();
                // Code -4005 on a manual refresh means the server wants a captcha; any other
                // failure closes a captcha dialog left open and hides the refresh layout.
                if (flag == 1 && ex instanceof ResponseExcetion && ((ResponseExcetion) ex).getCode() == -4005) {//需要弹出验证码框
                    showYzmDialog(AppUtils.getCityCode());
                } else {
                    dismissYzmDialog();
                    refreshLayout.setVisibility(View.GONE);
                    if (!firstLoad) {
                        refreshLayout.showError();
                    }
                }
            }

            @Override
            public void onNetworkDisconnected() {
                super.onNetworkDisconnected();
                refreshLayout.setVisibility(View.GONE);
                if (!firstLoad) {
                    refreshLayout.showError();
                }
                firstLoad = false;
            }
        });
    }

    /**
     * Writes the three values that restoreUserData reads back on the next launch; does nothing
     * when no account data has loaded.
     */
    final void saveUserData() {
        if (fundInfo != null) {
            AppUtils.setLocalValue("GJJ_USER_DATA_ICON_LOCAL_KEY", fundInfo.getIcon());
            AppUtils.setLocalValue("GJJ_USER_DATA_BALANCE_LOCAL_KEY", fundInfo.getBalance());
            AppUtils.setLocalValue("GJJ_USER_UPDATETIME_LOCAL_KEY", updateTime);
        }

    }

    private void restoreUserData() {
        // Restores only for a logged-in user whose stored balance is non-empty; clearUserData
        // stores empty strings, so after logout nothing is restored.
        if (AppUtils.isLoggedIn(this) && !TextUtils.isEmpty(AppUtils.getLocalValue("GJJ_USER_DATA_BALANCE_LOCAL_KEY"))) {
            fundInfo = new FundInfo();
            fundInfo.setBalance(AppUtils.getLocalValue("GJJ_USER_DATA_BALANCE_LOCAL_KEY"));
            fundInfo.setIcon(AppUtils.getLocalValue("GJJ_USER_DATA_ICON_LOCAL_KEY"));
            updateTime = AppUtils.getLocalValue("GJJ_USER_UPDATETIME_LOCAL_KEY");
            refreshBalanceView();
            updateTimeView.setText(updateTime);
        }
    }

    /**
     * Stores empty strings rather than removing the keys; restoreUserData treats an empty balance
     * as no cached data.
     */
    final void clearUserData() {
        fundInfo = null;
        AppUtils.setLocalValue("GJJ_USER_DATA_ICON_LOCAL_KEY", "");
        AppUtils.setLocalValue("GJJ_USER_DATA_BALANCE_LOCAL_KEY", "");
        AppUtils.setLocalValue("GJJ_USER_UPDATETIME_LOCAL_KEY", "");
        refreshBalanceView();
        updateTimeView.setText("");

    }

    /**
     * Requests the first page of 15 notices of article type 0; the footer's "more" link opens the
     * list screen with the same type.
     */
    private void loadNotices() {
        if (!firstLoad) {
            refreshLayout.setVisibility(View.VISIBLE);
            refreshLayout.showLoading();
        }
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("articleType", "0");
        params.add("pn", "1");
        params.add("ps", String.valueOf(15));
        HttpClient.request(this, "http://api.housingfund.example/gjj/gonggao.go", params, new RequestCallbackWrapper<PolicyNewsResult>() {

            @Override
            public void onSuccess(PolicyNewsResult result, boolean forCache) {
                super.onSuccess(result, forCache);
                if (forCache) return;
                PolicyNewsResult.Base base = result.getData();
                if (base != null) {
                    showNews(base.getArticles());
                }
                // Hides the loading view on success and marks the first load done, so later
                // failures show the error view.
                refreshLayout.setVisibility(View.GONE);
                firstLoad = false;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                refreshLayout.setVisibility(View.GONE);
                if (!firstLoad) {
                    refreshLayout.showError();
                }
            }

            @Override
            public void onNetworkDisconnected() {
                super.onNetworkDisconnected();
                refreshLayout.setVisibility(View.GONE);
                if (!firstLoad) {
                    refreshLayout.showError();
                }
                firstLoad = false;
            }
        });
    }

    private void showNews(ArrayList<PolicyNewsData> data) {
        // A null list keeps whatever rows are already shown; otherwise all rows are rebuilt from
        // scratch, followed by one footer.
        if (data != null) {
            locationList.removeAllViews();
            for (final PolicyNewsData news : data) {
                View view = LayoutInflater.from(this).inflate(R.layout.list_policy_news_home_item, null);
                RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.notice_list_content);
                SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.notice_thumbnails_img);
                TextView title = (TextView) view.findViewById(R.id.notice_subtitle);
                TextView date = (TextView) view.findViewById(R.id.notice_date);
                if (!TextUtils.isEmpty(news.getImg())) {
                    // Image and article paths from the server are relative and are appended to the
                    // news host; a row without an image hides its thumbnail.
                    icon.setImageURI(Uri.parse("http://cms.fundnews.example" + news.getImg()));
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setImageURI((Uri) null);
                    icon.setVisibility(View.GONE);
                }
                title.setText(news.getNtitle());
                date.setText(news.getNdate());
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebActivity.start(FundMainActivity.this, "资讯", "http://cms.fundnews.example" + news.getArcurl());
                    }
                });
                locationList.addView(view);
            }
            View footerView = LayoutInflater.from(this).inflate(R.layout.load_more_footer, null);
            LoadingProgress footerProgress = (LoadingProgress) footerView.findViewById(R.id.load_more_footer_progress);
            TextView footerText = (TextView) footerView.findViewById(R.id.load_more_footer_desc);
            footerProgress.setVisibility(View.GONE);
            // The footer's spinner is hidden; here the footer acts only as a link to the full
            // notice list.
            footerText.setText("更多资讯");
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PolicyNewsActivity.newIntent(FundMainActivity.this, "0"));
                }
            });
            locationList.addView(footerView);
        }
    }

    /**
     * Called at start-up and after a city change: resets the title to the stored city name and
     * reloads the notices.
     */
    private void refreshTitle() {
        titleView.setText(AppUtils.getCityName());
        locationList.removeAllViews();
        loadNotices();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.gjj_user);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.gjj_top_txt));
        titleView = (TextView) findViewById(R.id.home_title);
        titleView.setOnClickListener(this);
        titleView.setText(AppUtils.getCityName());
        toolbar.setTitle("");
        titleView.setOnClickListener(this);
        headPhoto = (SimpleDraweeView) findViewById(R.id.home_head_photo);
        UserInfoActivity.loadHeadPhoto(this, headPhoto);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        headPhoto.setOnClickListener(this);

        findViewById(R.id.gjj_news).setOnClickListener(this);
        findViewById(R.id.gjj_questions).setOnClickListener(this);
        findViewById(R.id.gjj_plocies).setOnClickListener(this);
        findViewById(R.id.gjj_calculator).setOnClickListener(this);
        locationList = (LinearLayout) findViewById(R.id.gjj_location_list);
        eyeView = (ImageView) findViewById(R.id.gjj_eye);
        updateTimeView = (TextView) findViewById(R.id.gjj_update_time);
        updateTimeView.setOnClickListener(this);
        queryView = (TextView) findViewById(R.id.gjj_home_querygjj);
        queryView.setOnClickListener(this);
        eyeView.setOnClickListener(this);
        ScrollableLinearLayoutManager manager = new ScrollableLinearLayoutManager(this);
        manager.setSmoothScrollbarEnabled(false);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        final TextView inTxt = (TextView) findViewById(R.id.gjj_in_txt);
        findViewById(R.id.gjj_in).setOnClickListener(this);
        final TextView outTxt = (TextView) findViewById(R.id.gjj_out);
        findViewById(R.id.gjj_out_lay).setOnClickListener(this);
        // Each label is styled by character index: the first seven characters get the accent
        // colour at 15sp, the rest get the secondary colour, and 12sp is applied from index 8 to
        // the end.
        SpannableString ssInTxt = new SpannableString(getString(R.string.gjj_in_txt));
        ssInTxt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gjj_text_brown)), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssInTxt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gjj_user_center_second_color)), 7, ssInTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssInTxt.setSpan(new AbsoluteSizeSpan(15, true), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssInTxt.setSpan(new AbsoluteSizeSpan(12, true), 8, ssInTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        inTxt.setText(ssInTxt);
        SpannableString ssOutTxt = new SpannableString(getString(R.string.gjj_out_txt));
        ssOutTxt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gjj_text_cyanblue)), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssOutTxt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gjj_user_center_second_color)), 7, ssOutTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssOutTxt.setSpan(new AbsoluteSizeSpan(15, true), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssOutTxt.setSpan(new AbsoluteSizeSpan(12, true), 8, ssOutTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        outTxt.setText(ssOutTxt);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
    }

    /**
     * Flips the stored flag between "true" and "false" and redraws. An unset flag reads as "" and
     * counts as visible, so the first tap hides the balance by storing "false".
     */
    private void toggleEye() {

        String eye = AppUtils.getLocalValueOrDefault("PARAMS_EYE_CONTROL", "");
        if (eye.equals("false")) {
            AppUtils.setLocalValue("PARAMS_EYE_CONTROL", "true");
        } else {
            AppUtils.setLocalValue("PARAMS_EYE_CONTROL", "false");
        }
        refreshBalanceView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gjj_home_querygjj:
                // The access token decides login state here; without it the user gets a toast and
                // the login dialog.
                if (TextUtils.isEmpty(AppUtils.getLocalValue("accessToken"))) {
                    showToast("请先登录后再进行查询!");
                    LoginDialogs.showLoginDialog(getSupportFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
                    return;
                } else {
                    // With data loaded, an empty balance leads to the add-account screen and a
                    // filled one to the query screen; with no data at all, a fresh load is
                    // requested with flag 2.
                    if (fundInfo != null) {
                        if (TextUtils.isEmpty(fundInfo.getBalance())) {
                            startActivity(GjjAddAccountActivity.createIntent(this));
                        } else {
                            startActivity(GjjQueryActivity.newAutoRefreshIntent(this, false, 0));
                        }
                    } else {
                        loadData(2, null);
                    }
                }
                break;
            case R.id.gjj_eye:
                toggleEye();
                break;
            case R.id.gjj_update_time:

                // Tapping the update time is the manual refresh; it uses flag 1 so that a captcha
                // demand can be answered.
                loadData(1, null);
                break;
            case R.id.home_title:
                // Request code 0 is the one matched in onActivityResult.
                startActivityForResult(new Intent(this, CityChooseActivity.class), 0);
                break;
            case R.id.home_head_photo:
                if (TextUtils.isEmpty(AppUtils.getLocalValue("accessToken"))) {
                    LoginDialogs.showLoginDialog(getSupportFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
                } else {
                    startActivity(new Intent(this, UserInfoActivity.class));
                }
                break;
            case R.id.gjj_login_submit:
                // The captcha dialog closes before submitting; if the server asks again,
                // showYzmDialog reopens it with a cleared field and a new image.
                dismissYzmDialog();
                submitYzm();
                break;
            case R.id.gjj_out_lay:
                // The balance is passed along when known, otherwise an empty string.
                startActivity(ExtractGuideActivity.getStartIntent(this, AppUtils.getCityCode(), fundInfo != null ? fundInfo.getBalance() : ""));
                break;
            case R.id.gjj_in:
                startActivity(new Intent(this, LoanGuideActivity.class));
                break;
            case R.id.gjj_questions:
                WebActivity.start(this, "常见问题", "http://api.housingfund.example/app/material/changjianwenti.html");
                break;
            case R.id.gjj_calculator:
                startActivity(new Intent(this, LoanCalculatorActivity.class));
                break;
            case R.id.gjj_plocies:
                startActivity(PolicyNewsActivity.newIntent(this, "1"));
                break;
            case R.id.gjj_news:
                startActivity(new Intent(this, GjjCityBranchActivity.class));
                break;
            default:
                break;
        }
    }


    /**
     * Does nothing before the captcha dialog has been built or while offline; an empty trimmed
     * code shows the hint as a toast. A non-empty code reruns loadData with flag 1.
     */
    private void submitYzm() {
        if (inputEdit != null && isNetworkAvailable()) {
            String autoCode = inputEdit.getText().toString().trim();
            if (TextUtils.isEmpty(autoCode)) {
                showToast(getString(R.string.gjj_yzm_hint));
                return;
            }
            loadData(1, autoCode);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the city chooser that carries an "entity" extra refreshes the title
        // and notices; a result with no data leaves them unchanged.
        if (requestCode == 0 && data != null && ((SupportCity.ListEntity) data.getSerializableExtra("entity")) != null) refreshTitle();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks on every resume; checkUpdate itself limits optional prompts to once per day.
        checkUpdate();
    }


    /**
     * With a non-empty balance, shows it at 32sp with the eye icon and update time; otherwise
     * shows the query prompt with an icon at 18sp and hides both. The head photo is updated
     * whenever fundInfo exists, even with an empty balance.
     */
    final void refreshBalanceView() {
        if (fundInfo != null && !TextUtils.isEmpty(fundInfo.getBalance())) {
            queryView.setVisibility(View.VISIBLE);

            queryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            queryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            String isVisible = AppUtils.getLocalValueOrDefault("PARAMS_EYE_CONTROL", "");
            // "false" is the only hidden state; any other stored value, unset included, shows the
            // amount.
            if (isVisible.equals("false")) {
                eyeView.setImageResource(R.drawable.gjj_eye_close);
                queryView.setText("****");
            } else {
                // When the balance contains 元, its last character is drawn at 18sp. For example,
                // "1,200.00元" becomes "¥1,200.00元": index 0 at 18sp, index 1 up to length-1 at
                // 32sp, and the last character at 18sp.
                SpannableString ssb = new SpannableString("¥" + fundInfo.getBalance());
                ssb.setSpan(new AbsoluteSizeSpan(18, true), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (fundInfo.getBalance().contains("元")) {
                    ssb.setSpan(new AbsoluteSizeSpan(32, true), 1, ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new AbsoluteSizeSpan(18, true), ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ssb.setSpan(new AbsoluteSizeSpan(32, true), 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                eyeView.setImageResource(R.drawable.gjj_eye);
                queryView.setText(ssb);
            }
            eyeView.setVisibility(View.VISIBLE);
            updateTimeView.setVisibility(View.VISIBLE);
            updateTimeView.setText(updateTime);
        } else {
            queryView.setVisibility(View.VISIBLE);
            eyeView.setVisibility(View.GONE);
            updateTimeView.setVisibility(View.GONE);
            queryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gjj_query_img, 0, 0, 0);
            queryView.setText(getString(R.string.gjj_query));
            queryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        if (fundInfo != null) {
            UserInfoActivity.updateHeadPhoto(this, headPhoto, fundInfo.getIcon());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks and delayed reloads so they don't run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        broadcastManager.unregisterReceiver(receiver);
    }

    private void loadConfig() {

        AppConfigLoader.load(this, new AppConfigLoader.ConfigLoadCallbackWrapper() {
            @Override
            public void onConfigLoadEnd(boolean isSuccess) {
                // The callback can arrive after the activity has finished, so no dialog is opened
                // then.
                if (isActivityFinished()) return;
                if (isSuccess) {
                    // Re-runs the check after a successful load, reading whatever upgrade values
                    // are stored at that point.
                    checkUpdate();
                }
            }
        });
    }

    /**
     * Prompts only when the stored version is newer than the installed versionName and both URL
     * and content are set; a missing type counts as "0". Type "1" prompts on every call, other
     * types at most once per calendar day, tracked by storing today's date in CHECK_UPDATE_TIME
     * after showing.
     */
    final void checkUpdate() {
        String checkTime = AppUtils.getLocalValue("CHECK_UPDATE_TIME");
        String today = DateUtil.getCurrentTime(getString(R.string.time_fortmat_nyr));
        String upVersion = AppUtils.getLocalValue("UPGRADE_VERSION");
        if (!TextUtils.isEmpty(upVersion)) {
            String packageName = "";
            try {
                // If the package lookup fails, the installed version stays "" and the comparison
                // proceeds with it.
                packageName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("FundMainActivity", e.toString());
            }
            String upLoadUrl = AppUtils.getLocalValue("UPGREADE_URL");
            String upgradeContent = AppUtils.getLocalValue("UPGRADE_CONTENT");
            String upGradeType = AppUtils.getLocalValue("UPGREADE_TYPE");
            if (TextUtils.isEmpty(upGradeType)) upGradeType = "0";
            if (ScreenUtils.isNewerVersion(packageName, upVersion.trim()) && !TextUtils.isEmpty(upLoadUrl) && !TextUtils.isEmpty(upgradeContent)
                    && !TextUtils.isEmpty(upGradeType)) {
                // For example, type "0" checked twice on the same day: the first call stores
                // today's date, and the second finds checkTime equal and shows nothing.
                if (!today.equals(checkTime) || "1".equals(upGradeType)) {
                    UpgradInfo info = new UpgradInfo();
                    info.setmUpgradeUrl(upLoadUrl);
                    info.setmContent(upgradeContent);
                    info.setmType(Integer.parseInt(upGradeType));
                    info.setmAppVersion(upVersion);
                    showUpgradeDialog(info);
                    AppUtils.setLocalValue("CHECK_UPDATE_TIME", today);
                }
            }
        }
    }


    /**
     * The dialog is built once: its buttons and cancelability come from the first info's type, and
     * later calls only replace title and message. Type 0 adds a cancel button and allows
     * dismissing by back; any other type allows neither.
     */
    protected void showUpgradeDialog(UpgradInfo info) {
        if (isActivityFinished() || info == null) return;
        shownUpgradeInfo = info;
        if (updateDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebActivity.start(FundMainActivity.this, null, shownUpgradeInfo.getmUpgradeUrl());
                }
            });
            if (info.getmType() == 0) {
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setCancelable(true);
            } else {
                dialogBuilder.setCancelable(false);
            }
            updateDialog = dialogBuilder.create();
        }
        String msg = info.getmContent();
        // Semicolons in the content become line breaks, so "Fix A;Fix B" shows as two lines.
        // String.split drops trailing empty parts, so a trailing semicolon adds no blank line.
        String[] contents = msg.split(";");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < contents.length; i++) {
            sb.append(contents[i]);
            if (i != contents.length - 1) {
                sb.append("\n");
            }
        }
        updateDialog.setTitle("版本升级");
        updateDialog.setMessage(sb.toString());
        updateDialog.show();
    }

    /**
     * Reloads with flag 0 two seconds after an account change, posted on the handler so onDestroy
     * can cancel it.
     */
    @Subscribe
    public void onChangeAccountEvent(BusEvent event) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData(0, null);
            }
        }, 2000);
    }

    private void showYzmDialog(String s) {
        StringBuilder builder = new StringBuilder();
        String appId = AppUtils.getLocalValue("appId");
        String accessToken = AppUtils.getLocalValue("accessToken");
        builder.append("https://api.housingfund.example/user/getLoginYzm.go?city=");
        // Plus signs in the access token are encoded as %2b, since a literal plus in a query
        // string is read as a space.
        builder.append(s).append("&appId=").append(appId).append("&accessToken=").append(accessToken.replaceAll("\\+", "%2b"));
        yzmUrl = builder.toString();
        // Built once and reused; a call while it is showing only updates yzmUrl, and a call while
        // it is hidden clears the input and loads a new image.
        if (yzmDialog == null) {
            yzmDialog = new Dialog(this, R.style.gjjProgressDialog);
            yzmDialog.setCancelable(true);
            yzmDialog.setContentView(R.layout.yzm_input_linear);
            inputEdit = (EditText) yzmDialog.findViewById(R.id.input_edittxt);
            yzmImage = (SimpleDraweeView) yzmDialog.findViewById(R.id.input_yzm);
            submitView = (TextView) yzmDialog.findViewById(R.id.gjj_login_submit);
            inputEdit.setHint(getString(R.string.gjj_yzm_hint));
            yzmDialog.findViewById(R.id.gjj_login_submit).setOnClickListener(this);
            inputEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Submit is enabled only while the field holds at least one character.
                    if (s.length() > 0) {
                        submitView.setEnabled(true);
                    } else {
                        submitView.setEnabled(false);
                    }
                }
            });

            yzmImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The random rn parameter gives each request a distinct URI, so the image
                    // loader fetches a new captcha instead of reusing a cached one.
                    yzmImage.setImageURI(Uri.parse(yzmUrl + "&rn=" + Math.random()));
                }
            });
            yzmImage.setImageURI(Uri.parse(builder.toString() + "&rn=" + Math.random()));
            yzmDialog.show();
        } else if (!yzmDialog.isShowing()) {
            inputEdit.setText("");
            yzmImage.setImageURI(Uri.parse(builder.toString() + "&rn=" + Math.random()));
            yzmDialog.show();
        }
    }

    final void dismissYzmDialog() {
        if (yzmDialog != null && yzmDialog.isShowing()) {
            yzmDialog.dismiss();
        }
    }

    /**
     * Built lazily once; each call restarts the 800 ms scale animation, hides the spark, clears
     * the text, marks the refresh ING and starts the one-second tick loop.
     */
    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.gjjProgressDialog);
            progressDialog.setCancelable(true);
            progressDialog.setContentView(R.layout.progress_login_dialog);
            progressParent = (RelativeLayout) progressDialog.findViewById(R.id.parent);
            progressText = (TextView) progressDialog.findViewById(R.id.progress);
            sparkView = (SparkView) progressDialog.findViewById(R.id.spark);
        }
        final ObjectAnimator animator = ObjectAnimator.ofFloat(progressText, "scaleY", 1f, 0.6f, 1f);
        animator.setDuration(800L);
        animator.start();
        sparkView.setVisibility(View.GONE);
        progressText.setText("");
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationRepeat(int mode) {
                progressTicks += 200;
                handleRefreshState();
            }
        });
        progressDialog.show();
        refreshState = RefreshState.ING;
        scheduleTick();
        // Cancelling removes all handler callbacks, which stops the tick loop and also any pending
        // delayed reload.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Reposts itself every second while the dialog is showing, adding 1000 to the counter and
     * re-evaluating the state each time.
     */
    void scheduleTick() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressTicks += 1000;
                handleRefreshState();
                if (progressDialog.isShowing()) {
                    scheduleTick();
                }
            }
        }, 1000);
    }

    /**
     * ING waits until the counter reaches 90000, then falls to the shared tail that closes the
     * dialog. DONE at 90000 with refreshPending closes it with a success toast and also closes the
     * captcha dialog; DONE below 90000 only scales pollDelay. ERROR goes straight to the tail.
     * Both closing paths reset the counter to 0 and pollDelay to 1000.
     */
    protected void handleRefreshState() {
        if (refreshState != null) {
            switch (refreshState) {
                case ING:
                    if (progressTicks >= 90000) {
                        break;
                    }
                    return;
                case DONE:
                    if (progressTicks >= 90000) {
                        if (!refreshPending) {
                            return;
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressTicks = 0;
                        pollDelay = 1000;
                        showToast(getString(R.string.gjj_refresh_successs));
                        dismissYzmDialog();
                        if (sparkView != null) sparkView.stopAnimation();
                        return;
                    }
                    pollDelay *= 10;
                    return;
                default:
                    break;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (sparkView != null) sparkView.stopAnimation();
            progressTicks = 0;
            pollDelay = 1000;
        }
    }

    /**
     * Reset to 1000 whenever handleRefreshState ends a refresh, and multiplied by ten on each DONE
     * check below the threshold.
     */
    int pollDelay = 1000;

    /**
     * States of a manual refresh, as read by handleRefreshState.
     */
    enum RefreshState {
        ING,
        DONE,
        ERROR
    }

    /**
     * Holds the activity only through a weak reference; a message with what 0 reloads the title
     * and notices while that context is still reachable.
     */
    class UiHandler extends Handler {
        WeakReference<Context> contextRef;

        public UiHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (contextRef.get() != null) {
                switch (msg.what) {
                    case 0:
                        refreshTitle();
                        break;
                }

            }
        }
    }
}
