/*
 * Shows the detail pages of one or more fund or social-security accounts fetched from a server,
 * and lets the user bring them up to date by logging in again, with an optional image verification
 * code. Startup reads the account, city and business-type overrides from the intent, then a pull
 * refresh calls loadData, which starts a worker thread that posts the query and waits on a
 * RequestCallback until a response or a cancel. The query response fills shared fields such as
 * businessType, maintainFlag and accountList, and refreshPage binds them into AccountPagerAdapter
 * and the page dots. A refresh goes through startRefresh and login, and a successful login
 * schedules another loadData whose type decides how the loading and verification dialogs close.
 * The loading dialog's cancel button and onDestroy stop pending work through the queryWaiter and
 * loginWaiter handles, and the shared HTTP client's timeouts are raised in onCreate and restored
 * in onDestroy.
 */
package com.lormevio.funds;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.busevents.BusEvent;
import com.lormevio.busevents.RefreshEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.data.GjjLoginConfig;
import com.lormevio.data.GjjQueryData;
import com.lormevio.data.GjjUserData;
import com.lormevio.data.RequestMsg;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.DateUtil;
import com.lormevio.util.EntryNavigator;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.PrefUtils;
import com.lormevio.util.StringUtils;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.RequestCallback;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.ErrorGuideDialog;
import com.lormevio.ui.NumberAnimation;
import com.lormevio.ui.RefreshLayout;
import com.lormevio.ui.dialog.LoadingDialog;
import com.lormevio.ui.guide.GuideBuilder;
import com.lormevio.ui.guide.GuideButtonClickListener;
import com.lormevio.ui.viewpager.AdaptiveViewPager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for two views itself: the payment-detail row and the account-manage label, both
 * wired in initViews.
 */
public class GjjQueryActivity extends BaseActivity implements View.OnClickListener {

    private AdaptiveViewPager viewPager;
    /**
     * Page indicator with one child view per account, shown only when there are two or more
     * accounts.
     */
    private LinearLayout dotsLayout;

    /**
     * Anchor view that the refresh guide's arrow points at.
     */
    private View refreshShadow;
    /**
     * Hidden by resetViews and shown again by refreshPage once query data has arrived.
     */
    private View detailPanel;
    private View bottomLayout;

    private AccountPagerAdapter pagerAdapter;
    private TextView stateTip;
    private ImageView stateTipArrow;
    /**
     * Verification-code dialog, built on the first showYzmDialog call and reused afterwards.
     */
    private Dialog loginDialog;

    private RefreshLayout refreshLayout;

    /**
     * yzmInput, yzmImage and loginSubmit belong to loginDialog and stay null until showYzmDialog
     * has built it.
     */
    private EditText yzmInput;
    private SimpleDraweeView yzmImage;
    private TextView loginSubmit;
    private String yzmUrl;

    private Toolbar toolbar;

    private LoadingDialog loadingDialog;

    /**
     * Bound to the main looper so that worker-thread code and network callbacks can post UI work
     * and delayed steps.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private final int timeoutMs = 1200;
    /**
     * Business type the screen is locked to. parseIntent replaces a missing extra with the
     * selected type (0 or 1, otherwise 0), and highBusinessType overrides it when set.
     */
    private int enforceBusinessType = -1;

    /**
     * Wait and cancel handle of the current query. loadData replaces it, and the loading dialog's
     * cancel and onDestroy cancel it.
     */
    private RequestCallback<Integer> queryWaiter;
    /**
     * Handle of the latest login request; only the loading dialog's cancel listener cancels it.
     */
    private RequestCallback<Integer> loginWaiter;

    private String accountId;
    private String cityCode;
    private String addressName;

    /**
     * Maintenance text from the last query, preferred over the text startRefresh builds from
     * addressName.
     */
    private String maintainHint;

    /**
     * Business type as last reported by the query response. It sets titles, is sent with login and
     * is passed to the detail screen.
     */
    private int businessType;
    /**
     * "0" and "-1" make refreshPage show parseStateDesc in the state tip; any other value hides
     * it.
     */
    private String parseState;
    private String parseStateDesc;

    /**
     * Whether the last query said a verification code is needed. login uses it to choose between
     * the loading dialog and a follow-up query of type 2.
     */
    private boolean needYzm;
    /**
     * From the last query's "maintainflag". When true, startRefresh shows the maintenance dialog
     * instead of logging in, and pages draw a disabled refresh icon.
     */
    private boolean maintainFlag;
    /**
     * Stops a second login from starting before the first has answered. It is cleared at the start
     * of every login response, including responses whose waiter was cancelled.
     */
    private boolean loginInProgress;

    /**
     * Raw "list" array of the last successful query, handed to the detail screen. It is "" when
     * the server returned no accounts and null before any success.
     */
    private String resultJson;

    private List<GjjQueryData> accountList = new ArrayList<>();

    /**
     * Set from the intent. It triggers one automatic refresh after the first successful query and
     * closes the screen once that refresh is confirmed.
     */
    private boolean autoRefresh = false;
    /**
     * Cleared when the automatic refresh is triggered, so it only fires once per activity.
     */
    private boolean guideEnabled = true;

    /**
     * -1 means unset. Any other value, from the intent or from an account-change bus event,
     * overrides enforceBusinessType when sending the query and opening account management.
     */
    private int highBusinessType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent is parsed before initToolbar because the title depends on
        // enforceBusinessType.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gjj_query);
        parseIntent(getIntent(), false);
        // Raises both timeouts of the shared client to 81 seconds for this screen's long requests.
        // onDestroy puts them back to 30 seconds, so every other user of the client sees the
        // longer values while this activity exists.
        OkHttpUtils.getClient().setConnectTimeout(81000L, TimeUnit.MILLISECONDS);
        OkHttpUtils.getClient().setReadTimeout(81000L, TimeUnit.MILLISECONDS);
        initToolbar();
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the framework call runs here, so the fields keep the values taken from the
        // launching intent.
        super.onNewIntent(intent);
    }

    private void parseIntent(Intent intent, boolean doUpdate) {
        if (intent != null) {
            accountId = intent.getStringExtra("PARAM_USER_ACCOUNT_ID");
            cityCode = intent.getStringExtra("PARAM_USER_CITY_CODE");
            autoRefresh = intent.getBooleanExtra("PARAM_AUTO_UPDATE_ACCOUNT", false);
            // -100 marks a missing extra, so an explicit -1 can still be passed through. For
            // example, with the extra absent and a selected type of 3, the value becomes 0.
            enforceBusinessType = intent.getIntExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", -100);
            if (enforceBusinessType == -100) {
                int businessType = AccountListActivity.getSelectedBusinessType(this);
                if (businessType == 0 || businessType == 1) {
                    enforceBusinessType = businessType;
                } else {
                    enforceBusinessType = 0;
                }
            }
            // Stays -1 when the extra is absent, which leaves enforceBusinessType in charge.
            highBusinessType = intent.getIntExtra("PARAM_ACCOUNT_HIGH_BUSINESS_TYPE", -1);
        }
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is chosen by the enforced type: 0, 1, or the generic title for anything else.
        if (enforceBusinessType == 0) {
            toolbar.setTitle("公积金明细");
        } else if (enforceBusinessType == 1) {
            toolbar.setTitle("社保明细");
        } else {
            toolbar.setTitle("账户明细");
        }
        setSupportActionBar(toolbar);
    }

    private void initViews() {
        // The status bar color is set through reflection. On API levels where Window has no
        // setStatusBarColor, the lookup throws, the exception is only logged, and the default
        // color stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Set the status bar color via reflection
            try {
                Class<?> wcClass = Class.forName("android.view.Window");
                Method setStatusBarColor = wcClass.getDeclaredMethod("setStatusBarColor", new Class[]{int.class});
                setStatusBarColor.invoke(window, new Object[]{ContextCompat.getColor(this, R.color.gjj_text_deep_blue)});
            } catch (Exception e) {
                Log.i("GjjQueryActivity", e.toString());
            }
        }
        loadingDialog = new LoadingDialog(this, R.style.gjjProgressDialog);
        // Cancelling the loading dialog marks both pending requests as cancelled, so their
        // response handlers skip all work through their isCanceled checks.
        loadingDialog.setCancelListener(new LoadingDialog.LoadingCancelListener() {
            @Override
            public void onCancel() {
                if (loginWaiter != null) {
                    loginWaiter.cancel();
                }
                if (queryWaiter != null) {
                    queryWaiter.cancel();
                }
            }
        });
        detailPanel = findViewById(R.id.fund_detail_panel);
        bottomLayout = findViewById(R.id.gjj_query_bottom_layout);

        viewPager = (AdaptiveViewPager) findViewById(R.id.account_basic_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted dot in step with the page the user swiped to.
                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        dotsLayout = (LinearLayout) findViewById(R.id.account_basic_pager_dots);
        pagerAdapter = new AccountPagerAdapter(getLayoutInflater());
        // The refresh icon on every page routes to startRefresh, which handles maintenance mode
        // itself.
        pagerAdapter.setRefreshListener(new RefreshClickListener() {
            @Override
            public void onRefreshClick() {
                startRefresh();
            }
        });
        viewPager.setAdapter(pagerAdapter);

        refreshShadow = findViewById(R.id.gjj_detail_refresh_shadow);
        stateTip = (TextView) findViewById(R.id.gjj_parse_state_tip);
        stateTipArrow = (ImageView) findViewById(R.id.gjj_parse_state_tip_arrow);

        findViewById(R.id.gjj_query_pay_detail_layout).setOnClickListener(this);
        ((TextView) findViewById(R.id.gjj_account_manage)).setOnClickListener(this);

        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        // The spinner's resting offset is the action bar height plus 64dp. For example, a 56dp bar
        // at density 2 gives 112 + 128 = 240 px.
        int end = getResources().getDimensionPixelSize(tv.resourceId) + (int) (64 * getResources().getDisplayMetrics().density);
        refreshLayout.setProgressViewEndTarget(false, end);
        // Panels stay hidden until the first query response has been bound.
        resetViews();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes cancelPreRequest as false, so a pull while a query is still pending only
                // shows the loading toast.
                loadData(0, false, false);
            }
        });
        // Without a network no load is started and the panels stay hidden until the user pulls.
        if (isNetworkAvailable()) {
            refreshLayout.startRefresh();
        }
    }

    /**
     * Makes the dot count match the page count, hands the data to the adapter and resets to the
     * first page. With fewer than two pages the dots are just hidden.
     */
    private void bindPages(List<GjjQueryData> fundDetails, boolean animate, boolean disableRefresh) {
        int dots = fundDetails == null ? 0 : fundDetails.size();
        if (dots < 2) {
            dotsLayout.setVisibility(View.GONE);
        } else {
            dotsLayout.setVisibility(View.VISIBLE);
            //根据需要创建dots
            while (dotsLayout.getChildCount() > dots) {
                dotsLayout.removeViewAt(0);
            }
            while (dotsLayout.getChildCount() < dots) {
                float density = getResources().getDisplayMetrics().density;
                int dotSize = (int) (6 * density);
                int padding = (int) (12 * density);
                View view = new View(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
                params.leftMargin = padding;
                dotsLayout.addView(view, params);
            }
        }
        // New dots get no drawable here; selectDot(0) styles all of them right after.
        pagerAdapter.setData(fundDetails, animate, disableRefresh);
        selectDot(0);
        viewPager.setCurrentItem(0);
    }

    private void selectDot(int selectIndex) {
        int count = dotsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View dot = dotsLayout.getChildAt(i);
            // Only the selected index gets the white drawable; every other dot is grey.
            dot.setBackgroundResource(selectIndex != i ? R.drawable.gjj_circle_dot_grey_2 : R.drawable.gjj_circle_dot_white_2);
        }
    }

    private String valueOrDash(String value) {
        // Empty or null account fields show as "--" in the page text.
        return StringUtils.isEmpty(value) ? "--" : value;
    }

    private void resetViews() {
        detailPanel.setVisibility(View.INVISIBLE);
        bottomLayout.setVisibility(View.INVISIBLE);
        toolbar.setTitle("账户明细");
    }

    /**
     * Shows the panels and binds accountList, using bType for the title. needUpdate becomes the
     * adapter's animate flag, and maintainFlag locks the refresh icons.
     */
    private void refreshPage(int bType, boolean needUpdate) {
        if (accountList == null) {
            return;
        }
        if (bType == 0) {
            toolbar.setTitle("公积金明细");
        } else if (bType == 1) {
            toolbar.setTitle("社保明细");
        } else {
            toolbar.setTitle("账户明细");
        }
        detailPanel.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);

        // With more than one account the pager's bottom margin grows from 20dp to 30dp to leave
        // room for the dots.
        if (accountList != null && accountList.size() > 1) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
            layoutParams.bottomMargin = AppUtils.dpToPx(this, 30);
            viewPager.setLayoutParams(layoutParams);
        }else{
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
            layoutParams.bottomMargin = AppUtils.dpToPx(this, 20);
            viewPager.setLayoutParams(layoutParams);
        }

        // An empty list skips binding, so the adapter keeps whatever pages it already shows.
        if (accountList != null && accountList.size() > 0) {
            //绑定账户页并显示第一页
            bindPages(accountList, needUpdate, maintainFlag);
        }

        if ("0".equals(parseState)) {
            stateTip.setVisibility(View.VISIBLE);
            stateTipArrow.setVisibility(View.VISIBLE);
            stateTip.setText(parseStateDesc);
        } else if ("-1".equals(parseState)) {
            stateTip.setVisibility(View.VISIBLE);
            stateTipArrow.setVisibility(View.VISIBLE);
            stateTip.setText(parseStateDesc);
        } else {
            stateTip.setVisibility(View.GONE);
            stateTipArrow.setVisibility(View.GONE);
            stateTip.setText("");
        }
    }

    /**
     * @param type 0 查询加载显示  1 登陆加载显示  2 查询刷新显示
     * @param cancelPreRequest 是否取消之前的查询请求
     */
    private void loadData(final int type, boolean cancelPreRequest, final boolean fromAutoRefresh) {
        // Returns without effect once the activity is destroyed, because delayed login steps can
        // still call in here.
        if (isDestroyed()) {
            return;
        }
        // Cancelling mode drops the old query and stops the spinner. It also closes the
        // verification dialog unless the type is 2 and the loading dialog unless the type is 1,
        // since the login flow (type 1) keeps the loading dialog up until refreshCallback runs.
        if (cancelPreRequest) {
            if (queryWaiter != null) {
                queryWaiter.cancel();
                queryWaiter = null;
            }
            if (refreshLayout != null) {
                refreshLayout.finishRefresh(null);
            }
            if (type != 2) {
                dismissYzmDialog();
            }
            if (type != 1) {
                loadingDialog.dismissLoading();
            }
        } else if (queryWaiter != null && !queryWaiter.isCanceled()) {
            showToast(getString(R.string.gjj_data_loading));
            return;
        }

        // Only a plain query (type 0) shows the swipe spinner; the login follow-ups rely on the
        // dialogs instead.
        if (type == 0) {
            if (!refreshLayout.isLoading()) {
                refreshLayout.setRefreshing(true);
            }
        }

        queryWaiter = new RequestCallback<>();
        // The worker gets this exact waiter, so a later loadData replacing queryWaiter cannot mix
        // up two queries.
        final RequestCallback waiter = queryWaiter;
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAccountData(type, waiter, fromAutoRefresh);
            }
        }).start();
    }

    /**
     * Runs on the worker thread started by loadData. It sends the query, waits until the response
     * handler sets a result code or the waiter is cancelled, and then runs the first-success
     * steps. Every exit goes through finishRequest, which marks the waiter as no longer pending.
     */
    private void fetchAccountData(int type, RequestCallback<Integer> waiter, boolean fromAutoRefresh) {
        if (waiter != null) {
            sendQueryRequest(type, waiter, fromAutoRefresh);
            // Block this worker thread until the request is answered or cancelled, which may
            // already have happened before this thread gets here
            synchronized (waiter) {
                try {
                    while (waiter.getResult() == null && !waiter.isCanceled()) {
                        waiter.wait();
                    }
                } catch (InterruptedException e) {
                    finishRequest(waiter);
                    return;
                }
            }
            // A result of 1 is the server's success code. Any other code, or a cancel, only stops
            // the spinner.
            if (waiter.isCanceled()) {
                finishRequest(waiter);
            } else if (waiter.getResult().intValue() != 1) {
                finishRequest(waiter);
            } else {
                //request ok
                finishRequest(waiter);
                if (guideEnabled) {
                    // An automatic-refresh launch starts the refresh once, on the main thread,
                    // right after the first successful query.
                    if (autoRefresh) {
                        guideEnabled = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                startRefresh();
                            }
                        });
                    } else {
                        // The stored counter counts successful queries, and the guide appears only
                        // on the second one. Counter 0 stores 1; counter 1 stores 2 and shows the
                        // guide; after that it keeps growing and the guide never returns.
                        int count = PrefUtils.getInt("REFRESH_ACCOUNT_GUIDE_COUNT", 0);
                        if (count == 1) {
                            count++;
                            PrefUtils.putInt("REFRESH_ACCOUNT_GUIDE_COUNT", count);//第二次显示更新提醒
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showRefreshGuide();
                                }
                            });
                        } else {
                            count++;
                            PrefUtils.putInt("REFRESH_ACCOUNT_GUIDE_COUNT", count);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelling marks the waiter as finished, so loadData no longer treats it as pending. The
     * spinner stop is posted because this runs on the worker thread.
     */
    private void finishRequest(RequestCallback<Integer> waiter) {
        waiter.cancel();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(null);
                }
            }
        });
    }


    /**
     * Posts the account query. Its response handler records the result code in the waiter and, on
     * success, copies the server's fields into the activity.
     */
    private void sendQueryRequest(final int type, final RequestCallback<Integer> waiter, final boolean fromAutoRefresh) {
        // The business type is resolved in three steps: the selected type limited to 0 or 1, then
        // enforceBusinessType unless it is -1, then highBusinessType unless it is -1. For example,
        // selected 1, enforced 0 and high -1 send 0, while high 1 sends 1.
        int businessType = AccountListActivity.getSelectedBusinessType(this);
        if (businessType != 0 && businessType != 1) {
            businessType = 0;
        }
        String url;
        // A specific account id uses the account-detail URL; without one, the default account's
        // URL is used.
        if (!TextUtils.isEmpty(accountId)) {
            url = ApiConfig.getInstance().getAccountDetailUrl();
        } else {
            url = ApiConfig.getInstance().getDefaultAccountDetailUrl();
        }
        FormEncodingBuilder params = new FormEncodingBuilder();
        if (highBusinessType == -1) {
            if (enforceBusinessType != -1) {
                businessType = enforceBusinessType;
            }
        } else {
            businessType = highBusinessType;
        }
        params.add("businessType", String.valueOf(businessType));
        if (!TextUtils.isEmpty(accountId)) {
            params.add("caccount", accountId);
        }
        if (!TextUtils.isEmpty(cityCode)) {
            params.add("addressCode", cityCode);
        }
        OkHttpUtils.postForm(this, url, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                // A cancelled waiter makes the whole response be ignored, including its result
                // code.
                if (!waiter.isCanceled()) {
                    waiter.setResult(msg.getCode());
                    boolean showDlg = false;
                    // For a login follow-up (type 1), a failure closes the loading dialog at once,
                    // while a success leaves it open and hands it refreshCallback so the page is
                    // redrawn on confirm.
                    if (type == 1) {
                        if (msg.getCode() != 1) {
                            loadingDialog.dismissLoading();
                        } else {
                            showDlg = true;
                        }
                    } else if (type == 2) {
                        if (msg.getCode() == 1) {
                            showToast(getString(R.string.gjj_refresh_successs));
                        }
                        dismissYzmDialog();
                    }

                    if (msg.getCode() == 1) {
                        JSONObject results = msg.getResult().optJSONObject("results");
                        GjjQueryActivity.this.businessType = results.optInt("businessType");
                        needYzm = results.optBoolean("needYzm", false);
                        cityCode = results.optString("addressCode");
                        addressName = results.optString("addressName");
                        maintainFlag = "true".equals(results.optString("maintainflag"));
                        maintainHint = results.optString("maintainhint");
                        parseState = results.optString("parseState");
                        parseStateDesc = results.optString("parseStateDesc");
                        //能获取到资料,正常解析后刷新页面
                        accountList.clear();
                        JSONArray accountArray = results.optJSONArray("list");
                        if (accountArray != null && accountArray.length() > 0) {
                            resultJson = accountArray.toString();
                            accountList = JsonUtils.parseList(resultJson, GjjQueryData.class);
                            if (showDlg) {
                                loadingDialog.setListener(refreshCallback);
                            } else {
                                // Outside the login flow the pages are rebound right away,
                                // animated only when the query came from a login.
                                refreshPage(GjjQueryActivity.this.businessType, fromAutoRefresh);
                            }
                        } else {//无账户
                            resultJson = "";
                            if (showDlg) {
                                loadingDialog.setListener(refreshCallback);
                            }
                        }
                    } else {
                        // On failure the server's description is shown, with the friendly error
                        // string as fallback.
                        showErrorTip(msg.getDesc(), R.string.gjj_friendly_error_toast);
                    }
                }
            }
        });
    }

    /**
     * Runs when the loading dialog confirms after a successful login-driven query. It tells other
     * screens through the bus, then either redraws and closes an auto-refresh launch, or redraws
     * with the balance animation.
     */
    private LoadingDialog.LoadingDialogListener refreshCallback = new LoadingDialog.LoadingDialogListener() {
        @Override
        public void onConfirm() {
            showToast(getString(R.string.gjj_refresh_successs));
            dismissYzmDialog();
            BusProvider.getBus().post(new RefreshEvent());
            if (autoRefresh) {
                refreshPage(businessType, false);
                finish();
            } else {
                refreshPage(businessType, true);
            }
        }
    };

    /**
     * Logs in again to make the server refresh the account. yzm is the verification code, or empty
     * on the first try, and showDialog controls whether the loading or verification dialogs change
     * before sending.
     */
    private void login(final String yzm, boolean showDialog) {
        if (loginInProgress) {
            showToast(getString(R.string.gjj_data_loading));
        } else {
            loginInProgress = true;
            loginWaiter = new RequestCallback<>();
            final RequestCallback waiter = loginWaiter;
            String url = ApiConfig.getInstance().getLoginUrl();
            FormEncodingBuilder params = new FormEncodingBuilder();
            params.add("addressCode", cityCode);
            params.add("businessType", String.valueOf(businessType));
            if (!TextUtils.isEmpty(accountId)) {
                params.add("caccount", accountId);
            }

            // A typed code goes with the request. Without one, the loading dialog appears only if
            // no code is expected; otherwise the verification dialog is closed and the server asks
            // for a code again through -2223 or -2222.
            if (!TextUtils.isEmpty(yzm)) {
                params.add("yzm", yzm);
                if (showDialog) {
                    loadingDialog.showLoading();
                }
            } else if (showDialog) {
                //登陆中  显示dialog
                if (!needYzm) {
                    loadingDialog.showLoading();
                } else {
                    dismissYzmDialog();
                }
            }

            OkHttpUtils.postForm(this, url, params, new ResponseCallback() {
                @Override
                public void onResponse(RequestMsg msg) {
                    // Cleared before the cancel check, so a cancelled login still frees the way
                    // for the next one.
                    loginInProgress = false;
                    if (!waiter.isCanceled()) {
                        if (msg.getCode() == 1) {
                            JSONObject result = msg.getResult();
                            if (result != null) {
                                try {
                                    JSONObject results = result.optJSONObject("results");
                                    // The user data parsed from "results" is written back before
                                    // any follow-up; a parse exception closes both dialogs.
                                    new GjjUserData().fromJson(results);
                                    // Other screens are told to reload two seconds later,
                                    // independent of the follow-up query below.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent("HOME_REFRESH_BCAST");
                                            LocalBroadcastManager.getInstance(GjjQueryActivity.this).sendBroadcast(intent);
                                        }
                                    }, 2000);
                                    // After 1.5 seconds the follow-up query runs, cancelling any
                                    // older one. With a code, or when none was expected, it is
                                    // type 1 and finishes through refreshCallback. With a code
                                    // expected but not given it is type 2, which only toasts and
                                    // closes the verification dialog.
                                    if (!TextUtils.isEmpty(yzm)) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissYzmDialog();
                                                loadData(1, true, true);
                                            }
                                        }, 1500);
                                    } else if(!needYzm){
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissYzmDialog();
                                                loadData(1, true, true);
                                            }
                                        }, 1500);
                                    } else {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadData(2, true, true);
                                            }
                                        }, 1500);
                                    }
                                } catch (Exception e) {
                                    dismissYzmDialog();
                                    loadingDialog.dismissLoading();
                                }
                            } else {
                                dismissYzmDialog();
                                loadingDialog.dismissLoading();
                            }
                        } else {//获取登陆结果失败
                            dismissYzmDialog();
                            loadingDialog.dismissLoading();
                            // -1111 sends the user to re-add the account with the returned city
                            // and business type. The screen closes only when a city code came
                            // back; getJSONObject throws when "results" is missing and that is
                            // logged.
                            if (-1111 == msg.getCode()) {
                                showErrorTip(msg.getDesc(), "您的密码已修改，请重新绑定!");
                                try {
                                    JSONObject jsonObject = msg.getResult().getJSONObject("results");
                                    String cityCode = jsonObject.optString("addressCode");
                                    int businessType = jsonObject.optInt("businessType");
                                    if (TextUtils.isEmpty(cityCode)) {
                                        showToast("未获取到城市代号!");
                                    } else {
                                        Intent intent = AddAccountActivity.newIntent(GjjQueryActivity.this, cityCode, businessType, enforceBusinessType);
                                        startActivity(intent);
                                        finish();
                                        LocalBroadcastManager.getInstance(GjjQueryActivity.this).sendBroadcast(new Intent("HOME_REFRESH_BCAST"));
                                    }
                                } catch (JSONException e) {
                                    Log.e("GjjQueryActivity", e.toString());
                                }
                            } else if (-1150 == msg.getCode() || -1151 == msg.getCode()) {
                                dismissYzmDialog();
                                JSONObject results = msg.getResult();
                                if (results != null) {
                                    try {
                                        ErrorGuideDialog dialog = new ErrorGuideDialog<>(GjjQueryActivity.this);
                                        JSONObject object = results.optJSONObject("results");
                                        if (object != null) {
                                            JSONObject errorguide = object.optJSONObject("errorguide");
                                            final String addressCode = object.optString("addressCode");
                                            final int businessType = object.optInt("businessType");
                                            if (errorguide != null) {
                                                dialog.setTitle(errorguide.optString("ctitle"));
                                                dialog.setContent(errorguide.optString("ccontent"));
                                                dialog.setButtons(JsonUtils.parseList(errorguide.optString("btnlist"), GjjAddAccountFragment.ErrorGuideButton.class));
                                                final boolean useAddAccount = -1150 == msg.getCode();
                                                dialog.setOnButtonClickListener(new GuideButtonClickListener<GjjAddAccountFragment.ErrorGuideButton>() {
                                                    @Override
                                                    public void onButtonClick(View v, GjjAddAccountFragment.ErrorGuideButton button) {
                                                        if (useAddAccount) {
                                                            Intent intent = AddAccountActivity.newErrorGuideIntent(GjjQueryActivity.this, addressCode, businessType, button, enforceBusinessType);
                                                            startActivity(intent);
                                                            finish();
                                                        } else {
                                                            GjjHomeEntryItemData data = new GjjHomeEntryItemData();
                                                            data.setType(button.getCbtntype());
                                                            data.setTarget(button.getAndroidBtnurl());
                                                            data.setTitle(button.getCbtnname());
                                                            data.setAndroid_param(button.getAndroidParam());
                                                            EntryNavigator.openEntry(GjjQueryActivity.this, null, data);
                                                        }
                                                        LocalBroadcastManager.getInstance(GjjQueryActivity.this).sendBroadcast(new Intent("HOME_REFRESH_BCAST"));
                                                        loadingDialog.dismissLoading();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            } else if (-2222 == msg.getCode()) {//get Img Verify
                                try {
                                    String addressCode = msg.getResult().optJSONObject("results").optString("addressCode");
                                    if (TextUtils.isEmpty(addressCode)) {
                                        showToast("未获取到城市代号!");
                                    } else {
                                        showYzmDialog(addressCode, null);
                                    }
                                } catch (Exception e) {
                                    Log.e("GjjQueryActivity", e.toString());
                                }
                            } else if (-2223 != msg.getCode()) {
                                dismissYzmDialog();
                                showErrorTip(msg.getDesc(), R.string.gjj_friendly_error_toast);
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Resolves the business type the same way as sendQueryRequest and passes it as both
            // type arguments.
            case R.id.gjj_account_manage: {
                int businessType = AccountListActivity.getSelectedBusinessType(this);
                if (businessType != 0 && businessType != 1) {
                    businessType = 0;
                }
                if (highBusinessType == -1) {
                    if (enforceBusinessType != -1) {
                        businessType = enforceBusinessType;
                    }
                } else {
                    businessType = highBusinessType;
                }
                startActivity(AddAccountActivity.newIntent(this, cityCode, businessType, businessType));
                break;
            }
            case R.id.gjj_query_pay_detail_layout:
                // resultJson can still be null here if no query has succeeded yet.
                startActivity(GjjQueryDetailActivity.newIntent(GjjQueryActivity.this, resultJson, businessType));
                break;
        }
    }

    /**
     * Entry point for every refresh request, from the page icon and from the automatic refresh. In
     * maintenance mode it offers a reminder instead of logging in.
     */
    public void startRefresh() {
        if (maintainFlag) {
            // Fallback text when the server gave no maintainHint, built from the last addressName.
            String hint = addressName + "网点官网维护中,恢复正常后将推送通知您";
            showMaintainDialog(!TextUtils.isEmpty(maintainHint) ? maintainHint : hint);
        } else {
            login("", true);
        }
    }

    /**
     * The positive button registers a push reminder for the current city and business type; the
     * negative one just cancels.
     */
    private void showMaintainDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("确定(推送)", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setReminder(cityCode, String.valueOf(businessType), "add");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setCancelable(true)
                .show();
    }

    /**
     * The key here is the lowercase "businesstype", unlike the query and login forms; handle is
     * "add" from the maintenance dialog.
     */
    private void setReminder(String cityCode, String businessType, String handle) {
        String url = ApiConfig.getInstance().getNotifyServiceUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("addressCode", cityCode);
        params.add("businesstype", businessType);
        params.add("handle", handle);
        OkHttpUtils.postForm(this, url, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                if (msg.getCode() == 1) {
                    showToast("提醒设置成功");
                } else {
                    showErrorTip(msg.getDesc(), R.string.gjj_friendly_error_toast);
                }
            }
        });
    }

    /**
     * Otto subscriber for an account switch. The event code always replaces highBusinessType,
     * while message and extra replace accountId and cityCode only when non-empty. The reload then
     * cancels any running query.
     */
    @Subscribe
    public void onChangeAccountEvent(BusEvent event) {
        highBusinessType = event.getCode();
        if (!TextUtils.isEmpty(event.getMessage())) {
            accountId = event.getMessage();
        }
        if (!TextUtils.isEmpty(event.getExtra())) {
            cityCode = event.getExtra();
        }
        resetViews();
        loadData(0, true, false);
    }

    ////////Img Verify///////
    private void showYzmDialog(final String cityCode, GjjLoginConfig.ResultsEntity resultsEntity) {
        StringBuilder builder = new StringBuilder();
        final String appId = AppUtils.getLocalValue("appId");
        String token = AppUtils.getLocalValue("accessToken");
        builder.append(ApiConfig.getInstance().getYzmUrl());
        builder.append(cityCode);
        builder.append("&appId=").append(appId);
        // A '+' in the token is written as %2b so it is not read as a space in the query string.
        builder.append("&accessToken=").append(token.replaceAll("\\+", "%2b"));
        builder.append("&businessType=").append(String.valueOf(businessType));
        yzmUrl = builder.toString();

        if (loginDialog == null) {
            loginDialog = new Dialog(this, R.style.gjjProgressDialog);
            loginDialog.setCancelable(true);
            loginDialog.setContentView(R.layout.yzm_input_linear);
            yzmInput = (EditText) loginDialog.findViewById(R.id.input_edittxt);
            yzmImage = (SimpleDraweeView) loginDialog.findViewById(R.id.input_yzm);
            loginSubmit = (TextView) loginDialog.findViewById(R.id.gjj_login_submit);
            yzmInput.setHint(getString(R.string.gjj_yzm_hint));
            // The submit button is clickable and green only while the trimmed input is non-empty.
            yzmInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString().trim();
                    if (text.length() > 0) {
                        loginSubmit.setClickable(true);
                        loginSubmit.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
                        loginSubmit.setTextColor(ContextCompat.getColor(GjjQueryActivity.this, R.color.gjj_white));
                    } else {
                        loginSubmit.setClickable(false);
                        loginSubmit.setTextColor(ContextCompat.getColor(GjjQueryActivity.this, R.color.gjj_login_submit_disabled_color));
                        loginSubmit.setBackgroundResource(R.drawable.gjj_login_submit_disabled);
                    }
                }
            });
        }
        // Both button listeners are set on each call, so they always use this call's state.
        loginDialog.findViewById(R.id.gjj_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
            }
        });
        loginDialog.findViewById(R.id.gjj_login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissYzmDialog();
                // The dialog closes before the code is sent; an empty code then only shows the
                // hint toast.
                submitYzm();
            }
        });
        // An already visible dialog keeps its input and image; only a newly shown one is reset.
        if (!loginDialog.isShowing()) {
            yzmInput.setText("");
            yzmImage.setVisibility(View.VISIBLE);
            yzmImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A random "rn" value makes each load a distinct URI, so a tap fetches a new
                    // image instead of a cached one.
                    yzmImage.setImageURI(Uri.parse(builder.toString() + "&rn=" + Math.random()));
                }
            });
            if (LormevioFund.DEBUG) {
                // The access token is masked so it does not end up in the log
                Log.i("GjjQueryActivity", "img url:" + builder.toString().replace("&accessToken=" + token.replaceAll("\\+", "%2b"), "&accessToken=***"));
            }
            yzmImage.setImageURI(Uri.parse(builder.toString() + "&rn=" + Math.random()));
            loginDialog.show();
        }
    }

    private void dismissYzmDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    /**
     * Does nothing before the dialog exists or without a network; otherwise it sends the trimmed
     * code with the loading dialog.
     */
    private void submitYzm() {
        if (yzmInput != null && isNetworkAvailable()) {
            String yzmCode = yzmInput.getText().toString().trim();
            if (TextUtils.isEmpty(yzmCode)) {
                showToast(getString(R.string.gjj_yzm_hint));
            } else {
                login(yzmCode, true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the query is cancelled here; a pending login response still runs its own isCanceled
        // check on loginWaiter.
        if (queryWaiter != null) {
            queryWaiter.cancel();
            queryWaiter = null;
        }
        // Puts back the 30-second timeouts of the shared client that onCreate raised.
        OkHttpUtils.getClient().setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
        OkHttpUtils.getClient().setReadTimeout(30000L, TimeUnit.MILLISECONDS);
    }

    private void showRefreshGuide() {
        // The mask is black at 0xcc alpha, about 80% opaque. One item is an arrow at refreshShadow
        // and the other is the inflated hint view centered on screen.
        GuideBuilder builder = new GuideBuilder(this).setMaskColor(0xcc000000);
        View view = builder.inflateView(R.layout.layout_refresh_account_guide);
        builder.setItems(new GuideBuilder.GuideItem[]{
                new GuideBuilder.GuideItem(R.drawable.guide_arrow, Gravity.BOTTOM | Gravity.LEFT, new View[]{refreshShadow}),
                new GuideBuilder.GuideItem(view, Gravity.CENTER, new View[0]),
        }).show(false);
    }

    /**
     * Lets page views report refresh taps to the activity without holding a reference to it.
     */
    public interface RefreshClickListener {
        void onRefreshClick();
    }

    /**
     * One page per account. The page view itself is the pager key, and every data change rebuilds
     * all pages.
     */
    public class AccountPagerAdapter extends PagerAdapter {

        private List<GjjQueryData> items = new ArrayList<>();
        private boolean animate;
        private boolean refreshLocked;
        private RefreshClickListener refreshListener;
        private LayoutInflater inflater;

        public AccountPagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public void setRefreshListener(RefreshClickListener listener) {
            refreshListener = listener;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and re-create every page on
            // notifyDataSetChanged, so new data and flags are always rebound.
            return POSITION_NONE;
        }

        /**
         * Copies the caller's list into this adapter's own list; a null list gives zero pages.
         */
        public void setData(List<GjjQueryData> items, boolean animate, boolean disableRefresh) {
            this.animate = animate;
            this.refreshLocked = disableRefresh;
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Inflates and binds a page and adds it to the container. The view is returned as the key,
         * which isViewFromObject matches by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.list_gjj_query_account_basic_item, container, false);
            ImageView refresh = (ImageView) view.findViewById(R.id.gjj_detail_refresh);
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (refreshListener != null) {
                        refreshListener.onRefreshClick();
                    }
                }
            });
            TextView tvPayMonthly = (TextView) view.findViewById(R.id.tv_deposite_monthly);
            TextView tvBalance = (TextView) view.findViewById(R.id.tv_balance);
            TextView tvAmountTitle = (TextView) view.findViewById(R.id.tv_amount_title);
            TextView tvBalanceChanged = (TextView) view.findViewById(R.id.tv_money_update);
            TextView tvBalanceUpdateDate = (TextView) view.findViewById(R.id.tv_money_update_date);
            ImageView maintainNotice = (ImageView) view.findViewById(R.id.gjj_maintain_notice);
            TextView tvAccountBasic = (TextView) view.findViewById(R.id.account_basic);
            bindItem(items.get(position), refresh, tvPayMonthly, tvBalance, tvAmountTitle, tvBalanceChanged,
                    tvBalanceUpdateDate, maintainNotice, tvAccountBasic, animate, position);
            container.addView(view);
            return view;
        }

        /**
         * Formats one account for its page. Amounts that fail to parse show "--", and only page 0
         * animates its balance.
         */
        private void bindItem(GjjQueryData item, ImageView refresh, TextView tvPayMonthly, final TextView tvBalance,
                              TextView tvAmountTitle, final TextView tvBalanceChanged, TextView tvBalanceUpdateDate,
                              ImageView maintainNotice, TextView tvAccountBasic, boolean animate, int position) {

            // The update date always comes from the first account of the pages, not from this
            // item. An unparsable date shows "-月-日".
            String balanceUpdate = DateUtil.format(DateUtil.parse(items.get(0).balUpdateDate, "yyyy-MM-dd"), "M月d日");
            if (StringUtils.isEmpty(balanceUpdate)) {
                balanceUpdate = "-月-日";
            }
            double balanceNum = 0;
            boolean vBalance = false;
            double[] balanceBuf = new double[1];
            // parseDoubleSafely reports success and writes the value into the one-slot buffer. For
            // example, "1234.5" gives balanceNum 1234.5, while "abc" leaves vBalance false and the
            // text "--".
            if (AppUtils.parseDoubleSafely(item.getCbalance(), balanceBuf)) {
                balanceNum += balanceBuf[0];
                vBalance = true;
            }
            double payNum = 0;
            boolean valid = false;
            double[] numBuf = new double[1];
            if (AppUtils.parseDoubleSafely(item.getCpay(), numBuf)) {
                payNum += numBuf[0];
                valid = true;
            }
            double balanceChangedNum = 0;
            boolean vCh = false;
            double changedDoubleBuf[] = new double[1];
            if (AppUtils.parseDoubleSafely(item.balanceChanged, changedDoubleBuf)) {
                balanceChangedNum += changedDoubleBuf[0];
                vCh = true;
            }
            String text = getString(R.string.fund_detail_info,
                    valueOrDash(item.getCrealname()),
                    valueOrDash(item.getCstate()),
                    valueOrDash(item.getCaccount()),
                    valueOrDash(item.getCworkunitname()));
            // A locked adapter (maintenance mode) shows the disabled icon and the maintenance
            // notice, but taps still reach startRefresh, which shows the maintenance dialog.
            refresh.setImageResource(refreshLocked ? R.drawable.refresh_disable : R.drawable.refresh_enable);
            maintainNotice.setVisibility(refreshLocked ? View.VISIBLE : View.INVISIBLE);
            String balance;
            if (vBalance) {
                balance = getString(R.string.money_two_digit_format, balanceNum);
            } else {
                balance = "--";
            }
            String incMonth = valid ? getString(R.string.deposited_monthly, payNum) : "--";
            String changed;
            // The sign is written separately from the absolute value. For example, -56.7 is shown
            // as "- " plus the formatted 56.7, and 0 gets "+ ".
            if (vCh) {
                String val = getString(R.string.money_two_digit_format, Math.abs(balanceChangedNum));
                if (balanceChangedNum >= 0) {
                    changed = "+ " + val;
                } else {
                    changed = "- " + val;
                }
            } else {
                changed = "--";
            }
            tvAmountTitle.setText(item.getTitle() + "余额");
            // Page 0 with a parsed balance counts up from 0. Without animate, the change text is
            // set now; with it, the change label is filled when the fly-in animation ends.
            if (!"--".equals(balance) && position == 0) {
                if (!animate) {
                    tvBalanceChanged.setText(changed);
                }
                animateBalance(0, balanceNum, tvBalance, tvBalanceChanged, changed, animate);
            } else {
                tvBalance.setText(balance);
                tvBalanceChanged.setText(changed);
            }
            tvPayMonthly.setText(incMonth);
            tvBalanceUpdateDate.setText(balanceUpdate + "更新");
            tvAccountBasic.setText(text);
        }

        /**
         * Counts the balance text from begin to end over 1200 ms. Then, if animate is set and the
         * overlay view exists in the activity layout, the change text flies from the balance's
         * center to the change label's center and is written into that label.
         */
        private void animateBalance(final double begin, final double end, final TextView gjjBalance, final TextView gjjBalanceChange, final String finalText, final boolean animate) {
            gjjBalance.clearAnimation();
            NumberAnimation numberAnimation = new NumberAnimation(begin, end, new NumberAnimation.NumberAnimationListener() {
                @Override
                public void onValueChanged(double value) {
                    gjjBalance.setText(GjjQueryActivity.this.getString(R.string.money_two_digit_format, value));
                }
            });
            numberAnimation.setDuration(1200);
            numberAnimation.setFillAfter(true);
            numberAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    gjjBalance.clearAnimation();
                    // The overlay is looked up in the activity, not in the page, so it can move
                    // across the page bounds.
                    final TextView gjjBalanceChangeAimView = (TextView) GjjQueryActivity.this.findViewById(R.id.tv_balance_anim_view);
                    if (animate && gjjBalance != null && gjjBalanceChange != null && gjjBalanceChangeAimView != null) {
                        gjjBalanceChangeAimView.setText(finalText);
                        gjjBalanceChangeAimView.setVisibility(View.VISIBLE);
                        int[] beginLoc = new int[2];
                        gjjBalance.getLocationInWindow(beginLoc);
                        beginLoc[0] += (int) (gjjBalance.getWidth() / 2D);
                        beginLoc[1] += (int) (gjjBalance.getHeight() / 2D);
                        int[] endLoc = new int[2];
                        gjjBalanceChange.getLocationInWindow(endLoc);
                        endLoc[0] += (int) (gjjBalanceChange.getWidth() / 2D);
                        endLoc[1] += (int) (gjjBalanceChange.getHeight() / 2D);
                        // The offset is the difference of the two centers in window coordinates.
                        // For example, a balance center (540, 400) and a label center (700, 480)
                        // give a move of (160, 80).
                        int xOffset = endLoc[0] - beginLoc[0];
                        int yOffset = endLoc[1] - beginLoc[1];
                        AnimationSet aimAnimationSet = new AnimationSet(true);
                        Animation translateAnimation = new TranslateAnimation(0, xOffset, 0, yOffset);
                        translateAnimation.setDuration(600);
                        translateAnimation.setFillAfter(true);
                        Animation alphaAnimation = new AlphaAnimation(0f, 1f);
                        alphaAnimation.setDuration(450);
                        alphaAnimation.setFillAfter(true);
                        aimAnimationSet.addAnimation(translateAnimation);
                        aimAnimationSet.addAnimation(alphaAnimation);
                        // A shared decelerate interpolator is applied to both the 600 ms move and
                        // the 450 ms fade-in.
                        aimAnimationSet.setInterpolator(GjjQueryActivity.this, android.R.anim.decelerate_interpolator);
                        aimAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The overlay is cleared and hidden, and the text is left in the
                                // real change label.
                                gjjBalanceChangeAimView.clearAnimation();
                                gjjBalanceChangeAimView.setText("");
                                gjjBalanceChangeAimView.setVisibility(View.GONE);
                                gjjBalanceChange.setText(finalText);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        gjjBalanceChangeAimView.post(new Runnable() {
                            @Override
                            public void run() {
                                gjjBalanceChangeAimView.startAnimation(aimAnimationSet);
                            }
                        });
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The start is posted so it runs on the view's message queue after the current binding
            // has finished.
            gjjBalance.post(new Runnable() {
                @Override
                public void run() {
                    gjjBalance.startAnimation(numberAnimation);
                }
            });
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Builds no account id, so the query uses the default-account URL. With update set, the screen
     * refreshes once after the first query and closes after confirmation. The new-task flag lets
     * callers without an activity context start it.
     */
    public static Intent newAutoRefreshIntent(Context context, boolean update, int enforceBusinessType) {
        Intent intent = new Intent(context, GjjQueryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_AUTO_UPDATE_ACCOUNT", update);
        intent.putExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", enforceBusinessType);
        return intent;
    }

    /**
     * Opens a given account and city, locked to the given business type.
     */
    public static Intent newAccountIntent(Context context, String accountId, String addressCode, int enforceBusinessType) {
        Intent intent = new Intent(context, GjjQueryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_USER_ACCOUNT_ID", accountId);
        intent.putExtra("PARAM_USER_CITY_CODE", addressCode);
        intent.putExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", enforceBusinessType);
        return intent;
    }

    /**
     * Like newAccountIntent, plus a high business type that overrides the enforced one in queries
     * and account management.
     */
    public static Intent newHighTypeIntent(Context context, String accountId, String addressCode, int highBusinessType, int enforceBusinessType) {
        Intent intent = new Intent(context, GjjQueryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_USER_ACCOUNT_ID", accountId);
        intent.putExtra("PARAM_USER_CITY_CODE", addressCode);
        intent.putExtra("PARAM_ACCOUNT_HIGH_BUSINESS_TYPE", highBusinessType);
        intent.putExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", enforceBusinessType);
        return intent;
    }
}
