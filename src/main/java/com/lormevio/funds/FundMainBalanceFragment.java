/*
 * Shows a swipeable header of account balance cards, filled first from a locally cached JSON copy
 * of the user data and then from the server through requestUserData. updateAccounts turns the
 * accounts into one page per balance entry, rebuilds the page dots and picks the start page from
 * two stored values: the "account_businessType_type" key and the business type held by
 * AccountListActivity. onPageSelected writes the choice back to both. A local logout broadcast
 * wipes the cache and leaves a single placeholder page of type -1. The toolbar methods resize and
 * offset the header background and pager for the hosting screen.
 */
package com.lormevio.funds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lormevio.adapter.BalancePagerAdapter;
import com.lormevio.data.GjjDefaultUserData;
import com.lormevio.data.RequestMsg;
import com.lormevio.nets.NetworkCall;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.RequestCallback;
import com.lormevio.nets.RequestException;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.PullRefreshLayout;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.EntryNavigator;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.LoginDialogs;
import com.lormevio.util.NumberUtils;
import com.lormevio.fundnj.R;
import com.umeng.analytics.MobclickAgent;
import com.belnorex.yystat.StatFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the pager's page listener, the adapter's click target, the toolbar view driven by the
 * host, and a NetworkCall whose execute and cancel route through pendingCallback.
 */
public class FundMainBalanceFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, BalancePagerAdapter.OnAccountClickListener,
        MainToolbarView, NetworkCall, PullRefreshLayout.ScrollListener {
    /**
     * Toolbar methods read and write this view's layout params directly, so its height and width
     * are whatever setTopHeight and setTopWidth last stored.
     */
    private RelativeLayout topBackground;

    private ViewPager topPager;
    private BalancePagerAdapter adapter;
    private View scrimView;

    private LinearLayout dotsLayout;
    /**
     * Only isLoaded and setLoaded touch this flag; nothing in this class sets it on its own.
     */
    private boolean loaded = false;

    /**
     * Must be final before initViews runs, because the adapter and the background choice both take
     * it from here.
     */
    private BalanceMode balanceMode = BalanceMode.Default;
    private NewsSwitcher scrollListener;
    /**
     * Static, so every instance posts to the same main-thread handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    private void initViews(View root) {
        topBackground = (RelativeLayout) root.findViewById(R.id.gjj_top_bg);

        topPager = (ViewPager) root.findViewById(R.id.gjj_top_content);
        topPager.addOnPageChangeListener(this);
        // Keeps up to six pages on each side of the current one alive, so swiping between balance
        // cards does not rebuild them.
        topPager.setOffscreenPageLimit(6);

        scrimView = root.findViewById(R.id.gjj_content_scrim);

        dotsLayout = (LinearLayout) root.findViewById(R.id.gjj_top_banner_dots);

        adapter = new BalancePagerAdapter(getActivity().getLayoutInflater(), balanceMode);
        adapter.setListener(this);
        topPager.setAdapter(adapter);
        // The header starts as tall as the status bar; the host can change it later through
        // setTopHeight.
        setTopHeight(FundHomeActivity.getStatusBarHeight(getActivity()));
        // Default mode keeps the background defined in the layout.
        if (balanceMode == BalanceMode.Wave) {
            topBackground.setBackgroundResource(R.drawable.gjj_top_bg_2);
        } else if (balanceMode == BalanceMode.Gray) {
            topBackground.setBackgroundResource(R.color.gjj_white);
        }
    }

    /**
     * Pairs with onCreateView, which reads the same key; the enum is Serializable, so it fits in
     * the Bundle.
     */
    public static Bundle newArguments(BalanceMode mode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MAIN_BALANCE_MODE", mode);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments or no stored mode, the field keeps Default.
        if (getArguments() != null) {
            Serializable s = getArguments().getSerializable("PARAM_MAIN_BALANCE_MODE");
            if (s != null) {
                balanceMode = (BalanceMode) s;
            }
        }
        View root = inflater.inflate(R.layout.fragment_fund_main_balance, container, false);
        // Must run before restoreUserData, because that calls updateAccounts, which needs the
        // adapter, pager and dots views created here.
        initViews(root);
        restoreUserData();
        // The receiver is registered per view and removed in onDestroyView, so each created view
        // has exactly one registration.
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MSG_LOGOUT_SUCCESS");
        broadcastManager.registerReceiver(logoutReceiver, intentFilter);
        return root;
    }

    /**
     * On logout, drops the in-memory data, empties the cached JSON and resets the pager to the
     * placeholder page via clearUserData.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "MSG_LOGOUT_SUCCESS".equals(intent.getAction())) {
                userData = null;
                clearUserData();
            }
        }
    };

    /**
     * The callback from the most recent requestAndWait; cancel() cancels it and clears the field.
     */
    private RequestCallback<Integer> pendingCallback;

    /**
     * Starts the request; when not auto-loading, waits on the callback for the result code.
     */
    public Integer requestAndWait(RequestCallback<Integer> callback, boolean isAutoLoad) throws RequestException {
        // When not auto-loading, the calling thread blocks on the callback's monitor until it
        // has a result or is cancelled; an interrupt or a cancelled callback becomes a
        // RequestException. Auto-loading starts the request and returns 0 at once.
        Integer result = 0;
        // Stored before the request starts, so a cancel() arriving while the caller waits can
        // reach this callback.
        pendingCallback = callback;
        if (!isAutoLoad) {
            // The request starts before the lock is taken; the while condition is checked before
            // each wait, so a result that arrives early is not missed.
            requestUserData(callback);
            synchronized (callback) {
                try {
                    while (callback.getResult() == null && !callback.isCanceled()) {
                        callback.wait();
                    }
                } catch (InterruptedException e) {
                    throw new RequestException();
                }
            }
            if (callback.isCanceled()) {
                throw new RequestException();
            } else {
                result = callback.getResult();
            }
        } else {
            requestUserData(callback);
        }

        return result;
    }

    @Override
    public RequestCallback<Integer> getResponseParser() {
        // Each call returns a fresh callback with no result and not cancelled.
        return new RequestCallback<>();
    }

    @Override
    public void cancel() {
        if (pendingCallback != null) {
            pendingCallback.cancel();
            pendingCallback = null;
        }
    }

    @Override
    public boolean isCanceled() {
        // Reports true when no request is pending, as well as when the pending one was cancelled.
        return pendingCallback == null || pendingCallback.isCanceled();
    }

    @Override
    public Object execute(RequestCallback callback, boolean isAutoLoad) throws RequestException {
        // Returns the response code as an Integer, or 0 right away when auto-loading.
        return requestAndWait(callback, isAutoLoad);
    }

    @Override
    public int getTopBgHeight() {
        // After setTopHeight this is a pixel value; before that it is whatever the layout
        // declared.
        return topBackground.getLayoutParams().height;
    }

    @Override
    public int getTopBgWidth() {
        return topBackground.getLayoutParams().width;
    }

    @Override
    public void setTopHeight(int height) {
        // Background and pager get the same height so the cards always cover the whole header.
        ViewGroup.LayoutParams params = topBackground.getLayoutParams();
        params.height = height;
        topBackground.setLayoutParams(params);

        params = topPager.getLayoutParams();
        params.height = height;
        topPager.setLayoutParams(params);
    }

    @Override
    public int getStatusBarHeight() {
        return FundHomeActivity.getStatusBarHeight(getActivity());
    }

    @Override
    public void setTopWidth(int width) {
        // Only the background is widened; the pager keeps its own width.
        ViewGroup.LayoutParams params = topBackground.getLayoutParams();
        params.width = width;
        topBackground.setLayoutParams(params);
    }

    @Override
    public void setTopMargins(int left, int top, int right, int bottom) {
        // The cast requires the background's parent to be a FrameLayout; any other parent type
        // raises ClassCastException here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topBackground.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        topBackground.setLayoutParams(params);
    }

    @Override
    public void setPresenter(NewsSwitcher listener) {
        // Kept because onAccountClick later asks this listener to refresh when a placeholder is
        // tapped before data has loaded.
        scrollListener = listener;
        if (scrollListener != null) {
            scrollListener.addScrollCallback(new NewsSwitcher.ScrollCallback() {
                @Override
                public void onDataChanged(int direction, int newState) {
                    // Reacts only when direction and newState are both 2.
                    if (direction == newState && direction == 2) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Posts a form with no parameters to the default user-data URL. The result code is set on the
     * callback before the code is checked, so a waiting caller is released for any code. Code 1
     * parses and caches "results". Code 9009 drops the data and shows the placeholder. Any other
     * code shows the server text, or the friendly error string. Responses are ignored once the
     * callback is cancelled.
     */
    private void requestUserData(final RequestCallback<Integer> callback) {
        String url = ApiConfig.getInstance().getDefaultUserDataUrl();
        OkHttpUtils.postForm(getContext(), url, null, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg response) {
                if (!callback.isCanceled()) {
                    callback.setResult(response.getCode());
                    if (response.getCode() == 1) {
                        JSONObject object = response.getResult();
                        if (object != null) {
                            try {
                                JSONObject data = object.getJSONObject("results");
                                // The cache is written only after parsing, and saveUserDataCache
                                // skips the write when parsing gave no object.
                                userData = JsonUtils.fromJson(data == null ? "" : data.toString(), GjjDefaultUserData.class);
                                saveUserDataCache(data == null ? "" : data.toString());
                                // -1 means no business type has been chosen yet, so the first
                                // account's business type becomes the default before the pages are
                                // chosen.
                                if (AccountListActivity.getSelectedBusinessType(getContext()) == -1 &&
                                        userData != null && userData.getAccountList() != null &&
                                        userData.getAccountList().size() > 0) {
                                    AccountListActivity.setSelectedBusinessType(getContext(),
                                            userData.getAccountList().get(0).getBusinessType());
                                }
                                updateAccounts(true);
                                // Publishes the loaded flag and the data through statics;
                                // onAccountClick reads userDataLoaded to decide between refreshing
                                // and opening the bind screen.
                                FundMainFragment.userDataLoaded = true;
                                EntryNavigator.userData = userData;
                            } catch (JSONException e) {
                                showToast(getString(R.string.gjj_friendly_error_toast));
                            }
                        }
                    } else if (response.getCode() == 9009) {
                        userData = null;
                        updateAccounts(false);
                    } else {
                        showToast(response.getDesc(), R.string.gjj_friendly_error_toast);
                    }
                }
            }
        });

    }

    /**
     * Checks run in order. With no access token, a login dialog is shown. A placeholder page (type
     * -1) tapped before data has loaded asks the scroll listener to refresh, which needs
     * setPresenter to have supplied a non-null listener. A placeholder tapped after loading opens
     * the add-account screen; skin type 3 also passes the city code. Any other page opens the
     * query screen for that account.
     */
    @Override
    public void onAccountClick(GjjDefaultUserData.AccountInfoEntity info) {
        Context context = getContext();
        if (TextUtils.isEmpty(AppUtils.getLocalValue("accessToken"))) {
            showToast(R.string.not_login_notice);
            LoginDialogs.showLoginDialog(getFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, null, null, false);
            MobclickAgent.onEvent(getContext(), "Home_login_verify");
            StatFacade.trackEvent(context,"Home_login_verify",null);
        } else if (info.getType() == -1 && !FundMainFragment.userDataLoaded) {
            scrollListener.refresh(2, false);
        } else if (info.getType() == -1) {
            if (LormevioFund.getSkinType() == 3) {
                startActivity(AddAccountActivity.newIntent(context, AppUtils.getCityCode(), 1, -1));
            } else {
                startActivity(AddAccountActivity.newIntent(context, -1));
            }
            MobclickAgent.onEvent(getContext(), "Home_account_Binding");
            StatFacade.trackEvent(context,"Home_account_Binding",null);
        } else {
            Intent intent = GjjQueryActivity.newAccountIntent(context, info.getCaccount(), info.getCaddressCode(), -1);
            startActivity(intent);
            MobclickAgent.onEvent(getContext(), "Home_account_detail");
            StatFacade.trackEvent(context,"Home_account_detail",null);
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void setLoaded(boolean state) {
        loaded = state;
    }

    @Override
    public void setScrimAlpha(float alpha) {
        if (scrimView != null) {
            scrimView.setAlpha(alpha);
        }
    }

    /**
     * Builds the page list, then the dots, then the selection. Example: account X has balances [A,
     * B] and account Y has none. That gives three pages: two copies of X typed by A and B, then Y
     * with its business type as type and an empty balance. Three dots are shown. With no accounts
     * at all, a single placeholder page is used instead.
     */
    private void updateAccounts(boolean withAnim) {
        if (userData != null && userData.getAccountList() != null
                && userData.getAccountList().size() > 0) {
            int count;
            List<GjjDefaultUserData.AccountInfoEntity> list = new ArrayList<>();
            // One page per balance entry; accounts without balances get a single page
            for (GjjDefaultUserData.AccountInfoEntity entity : userData.getAccountList()) {
                if (entity.getBalList() == null || entity.getBalList().size() <= 0) {
                    // Accounts without balances are changed in place, so their type ends up equal
                    // to their business type.
                    entity.setType(entity.getBusinessType());
                    entity.setCbalance("");
                    list.add(entity);
                } else {
                    for (GjjDefaultUserData.UserBalanceEntity balance : entity.getBalList()) {
                        // A fresh entity per balance, so each page has its own type and balance
                        // without changing the source account.
                        GjjDefaultUserData.AccountInfoEntity page = new GjjDefaultUserData.AccountInfoEntity();
                        page.setUpdateddays(entity.getUpdateddays());
                        page.setCrealName(entity.getCrealName());
                        page.setCaddressName(entity.getCaddressName());
                        page.setUpdatedate(entity.getUpdatedate());
                        page.setBusinessType(entity.getBusinessType());
                        page.setCaccount(entity.getCaccount());
                        page.setCaddressCode(entity.getCaddressCode());
                        page.setType(balance.getType());
                        page.setCbalance(balance.getCbalance());
                        list.add(page);
                    }
                }
            }
            // The list is created above, so the count is simply its size.
            count = list == null ? 0 : list.size();
            if (count < 2) {
                dotsLayout.setVisibility(View.GONE);
            } else {
                dotsLayout.setVisibility(View.VISIBLE);
                // Dots are matched to the page count by removing from the front or appending 6dp
                // squares with a 12dp left margin. At density 2 that is 12px squares with 24px
                // margins. updateDots colours them.
                if (dotsLayout.getChildCount() > count) {
                    do {
                        dotsLayout.removeViewAt(0);
                    }
                    while (dotsLayout.getChildCount() > count);
                } else if (dotsLayout.getChildCount() < count) {
                    float density = getResources().getDisplayMetrics().density;
                    int size = (int) (6 * density);
                    int dp12 = (int) (12 * density);
                    do {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        params.leftMargin = dp12;
                        View view = new View(getContext());
                        dotsLayout.addView(view, params);
                    }
                    while (dotsLayout.getChildCount() < count);
                }
            }
            // Captured before setCurrentItem so the code can tell when the page did not change.
            int startPosition = topPager.getCurrentItem();
            int selection = 0;
            int i = 0;
            int selectedBusinessType = AccountListActivity.getSelectedBusinessType(getContext());
            // The business type from the stored "account_businessType_type" string; -1 when fewer
            // than three parts are stored.
            int lastSelectedBusinessType = getSelectedItemBusinessType(getContext());
            // If the stored key's business type equals the selected business type, the search
            // looks for an exact account/businessType/type match. Otherwise it takes the first
            // page of the selected business type. Example: stored "123_2_5" with selected type 2,
            // and pages (123,1,x), (123,2,3), (456,2,5). No page matches exactly, so the fallback
            // below picks index 1, the first page of type 2.
            for (; i < list.size(); i++) {
                GjjDefaultUserData.AccountInfoEntity entity = list.get(i);
                if (lastSelectedBusinessType == selectedBusinessType) {
                    if (isSelectedItem(getContext(), entity.getCaccount(),
                            entity.getBusinessType(), entity.getType())) {
                        break;
                    }
                } else {
                    if (entity.getBusinessType() == selectedBusinessType) {
                        break;
                    }
                }
            }
            // When business types differ and no page matched, selection stays 0.
            if (i == list.size()) {
                if (lastSelectedBusinessType == selectedBusinessType) {
                    for (i = 0; i < list.size(); i++) {
                        GjjDefaultUserData.AccountInfoEntity e = list.get(i);
                        if (e.getBusinessType() == selectedBusinessType) {
                            break;
                        }
                    }
                    if (i == list.size()) {
                        selection = 0;
                    } else {
                        selection = i;
                    }
                }
            } else {
                selection = i;
            }
            adapter.updateAccounts(list, withAnim, selection);
            updateDots(selection);
            topPager.setCurrentItem(selection);
            // ViewPager does not report a selection when the item is unchanged, so this call makes
            // sure the choice is still saved and the dots refreshed.
            if (startPosition == selection) {
                onPageSelected(selection);
            }
        } else {
            // A type of -1 marks the placeholder, which onAccountClick treats as the bind or
            // refresh entry.
            GjjDefaultUserData.AccountInfoEntity e = new GjjDefaultUserData.AccountInfoEntity();
            e.setType(-1);
            List<GjjDefaultUserData.AccountInfoEntity> list = new ArrayList<>();
            list.add(e);
            adapter.updateAccounts(list, withAnim, 0);
            dotsLayout.setVisibility(View.GONE);
            // Stores "_-1_-1", which splits into ["", "-1", "-1"], so getSelectedItemBusinessType
            // later returns -1.
            saveSelectedItem(getContext(), "", -1, -1);
            AccountListActivity.setSelectedBusinessType(getContext(), 0);
        }
    }

    private void updateDots(int selection) {
        int count = dotsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = dotsLayout.getChildAt(i);
            // Gray mode uses the gray dot pair; Default and Wave use white for the current page
            // and grey for the rest.
            if (balanceMode != BalanceMode.Gray) {
                view.setBackgroundResource(i == selection ? R.drawable.gjj_circle_dot_white_2 : R.drawable.gjj_circle_dot_grey_2);
            } else {
                view.setBackgroundResource(i == selection ? R.drawable.gjj_circle_dot_gray_3 : R.drawable.gjj_circle_dot_gray_4);
            }
        }
    }

    /**
     * Null means no usable data. It is set by restoreUserData and by a code-1 response, and
     * cleared on logout and on code 9009.
     */
    private GjjDefaultUserData userData;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateDots(position);
        // Assumes position lies within the list last given to the adapter; the choice is then
        // written to both stored selections.
        GjjDefaultUserData.AccountInfoEntity entity = adapter.getAccounts().get(position);
        saveSelectedItem(getContext(), entity.getCaccount(), entity.getBusinessType(), entity.getType());
        AccountListActivity.setSelectedBusinessType(getContext(), entity.getBusinessType());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // The selected item is stored as "account_businessType_type"
    public static void saveSelectedItem(Context context, String account, int businessType, int accountType) {
        // The key ends with the mobile number, so each user keeps a separate selection. For
        // example, account 123, type 2, balance type 5 is stored as "123_2_5".
        String key = "LOCAL_USER_DEFAULT_SELECTED_ITEM_KEY_" + UserInfoActivity.getMobileNo(context);
        AppUtils.setLocalValue(key, account + "_" + String.valueOf(businessType) + "_" + String.valueOf(accountType));
    }

    public static boolean isSelectedItem(Context context, String account, int businessType, int accountType) {
        boolean result = false;
        String key = "LOCAL_USER_DEFAULT_SELECTED_ITEM_KEY_" + UserInfoActivity.getMobileNo(context);
        String s = AppUtils.getLocalValue(key);
        // The comparison is an exact string match against the stored value, so any difference in
        // account, business type or type gives false.
        String c = account + "_" + String.valueOf(businessType) + "_" + String.valueOf(accountType);
        if (c.equals(s)) {
            result = true;
        }
        return result;
    }

    public static int getSelectedItemBusinessType(Context context) {
        int result = -1;
        String key = "LOCAL_USER_DEFAULT_SELECTED_ITEM_KEY_" + UserInfoActivity.getMobileNo(context);
        String s = AppUtils.getLocalValue(key);
        // Only the middle part is read. For "123_2_5" the result is 2, and when fewer than three
        // parts are present the result stays -1.
        String[] sa = s.split("_");
        if (sa != null && sa.length >= 3) {
            result = NumberUtils.parseIntOrDefault(sa[1], -1);
        }

        return result;
    }

    private void saveUserDataCache(String data) {
        // No write happens when parsing failed, so the previous cache survives a bad response.
        if (userData != null) {
            AppUtils.setLocalValue("LOCAL_USER_DEFAULT_DATA_KEY", data);
        }
    }

    private void restoreUserData() {
        // The cache is used only while logged in. updateAccounts runs either way, so without data
        // the placeholder page is shown.
        if (AppUtils.isLoggedIn(getContext())) {
            String json = AppUtils.getLocalValue("LOCAL_USER_DEFAULT_DATA_KEY");
            if (!TextUtils.isEmpty(json)) {
                userData = JsonUtils.fromJson(json, GjjDefaultUserData.class);
            }
        }
        updateAccounts(false);
    }

    private void clearUserData() {
        userData = null;
        // The cached JSON is set to an empty string, which restoreUserData treats as having
        // nothing to restore.
        AppUtils.setLocalValue("LOCAL_USER_DEFAULT_DATA_KEY", "");
        updateAccounts(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration made in onCreateView, so a destroyed view no longer receives
        // logout broadcasts.
        broadcastManager.unregisterReceiver(logoutReceiver);
    }

    /**
     * Wave swaps the header drawable; Gray uses a white header and gray dots; Default keeps the
     * layout's own background.
     */
    public enum BalanceMode implements Serializable{Default, Wave, Gray}
}
