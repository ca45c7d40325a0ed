/*
 * Builds the home screen from child fragments chosen by the skin type, then coordinates their
 * refreshes, scroll effects and startup configuration. onCreateView places the toolbar, balance,
 * entry, news and banner fragments into containers according to LormevioFund.getSkinType().
 * initViews then wires the pull-zoom and stretch layouts, and the fragment starts the
 * startup-config load, a location lookup and a local broadcast receiver. Child fragments call back
 * through the presenter methods and refresh(type, manual), which runs the balance or news
 * NetworkCall on a worker thread and stops the spinner only once the other section is idle.
 * Server-versioned entry, banner and advertising lists are cached per skin, and a location fix in
 * a different supported city offers a switch that ends in refreshAll.
 */
package com.lormevio.funds;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.lormevio.adapter.OnPositionSelectListener;
import com.lormevio.busevents.BusEvent;
import com.lormevio.busevents.CitySelectedEvent;
import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.busevents.LoginEvent;
import com.lormevio.busevents.MessageEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.common.UpgradeHelper;
import com.lormevio.common.log.AppLog;
import com.lormevio.data.GjjDefaultUserData;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.data.RequestMsg;
import com.lormevio.data.SupportCity;
import com.lormevio.data.SupportCityList;
import com.lormevio.data.UpgradInfo;
import com.lormevio.nets.AppStartConfig;
import com.lormevio.nets.LocationHelper;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.RequestException;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.nets.NetworkCall;
import com.lormevio.nets.RequestCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.EntryNavigator;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.NumberUtils;
import com.lormevio.util.ScreenUtils;
import com.lormevio.util.StringUtils;
import com.lormevio.util.AppUtils;
import com.lormevio.fundnj.R;
import com.lormevio.service.CyPushService;
import com.lormevio.ui.AdvertisingView;
import com.lormevio.ui.PullRefreshLayout.PullRefreshListener;
import com.lormevio.ui.PullRefreshLayout.PullStretchLayout;
import com.lormevio.ui.PullRefreshLayout.PullZoomRefreshLayout;
import com.lormevio.ui.PullRefreshLayout.ScrollListener;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as presenter for its child fragments, receives startup-config callbacks (onTabConfig,
 * onUpgradeInfo) and location fixes, and reacts to tab position changes by re-fetching the unread
 * count.
 */
public class FundMainFragment extends BaseFragment implements AppStartConfig.AppStartListener,
 OnPositionSelectListener, LocationHelper.LocationCallback, NewsSwitcher {
    /**
     * Child sections, assigned once in onCreateView. Each one is tested with instanceof before its
     * optional interfaces are used, because the same field can hold different classes per skin.
     */
    private BaseFragment toolbarFragment;
    /**
     * In skin 1 this holds a NormalBannerFragment rather than a balance fragment, so
     * balance-section refresh logic applies to it only if it implements NetworkCall.
     */
    private BaseFragment balanceFragment;
    private BaseFragment entrysFragment;
    private FundMainNewsFragment newsFragment;
    /**
     * Stays null in skin 1, which has no separate banner section; every use below checks for null
     * first.
     */
    private BaseFragment bannerFragment;

    /**
     * Assigned in initViews, so it is null until then; the refresh paths check for null before
     * touching it.
     */
    private PullZoomRefreshLayout refreshLayout;
    private PullStretchLayout scrollLayout;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Carries work from refresh worker threads back to the thread that built the fragment, via
     * post and postDelayed.
     */
    private MainHandler mainHandler;
    /**
     * Notified with onDataChanged(realType, type) after a successful refresh. The list is created
     * lazily and accepts duplicates, and nothing here removes entries.
     */
    private ArrayList<ScrollCallback> entryListeners;
    /**
     * Asked to reload by refreshAll before the news refresh starts.
     */
    private ArrayList<RefreshCallback> bannerListeners;
    private SwitchListener switchListener;
    /**
     * Location city known before this screen's lookup started. onLocationResult ignores a fix
     * whose city still matches it, and the field is not updated after that.
     */
    private String lastLocationCity;
    private AlertDialog cityDialog;
    /**
     * The city most recently offered. The reused dialog's confirm button reads this field rather
     * than a captured parameter, so it always acts on the latest offer.
     */
    private SupportCity.ListEntity offeredCity;

    private final int scrollThreshold = 1200;
    /**
     * Whether the app bar is in its raised state. The scroll listener changes colour and elevation
     * only when this flips, not on every scroll event.
     */
    private boolean toolbarElevated = false;
    
    /**
     * Static, so it is shared by every instance. It is set true once default user data arrive and
     * is not reset anywhere here.
     */
    public static boolean userDataLoaded = false;
    /**
     * Registered in onCreateView for four actions and unregistered in onDestroyView. Every action
     * except logout triggers a manual balance refresh, type 0.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.log("刷新首页");
            if (null == intent) {
                return;
            }

            if ("HOME_REFRESH_BCAST".equals(intent.getAction())) {
                refresh(0, true);
            } else if ("MSG_LOGIN_SUCCESS".equals(intent.getAction())) {
                refresh(0, true);
                // After login the default user data are also reloaded, so EntryNavigator.userData
                // and userDataLoaded catch up with the new account.
                loadUserData();
            } else if ("MSG_LOGOUT_SUCCESS".equals(intent.getAction())) {
                // nothing to do on logout
            } else if ("ACTION_GJJ_LOGIN_SUCCESS".equals(intent.getAction())) {
                refresh(0, true);
            }
        }
    };
    private UpgradInfo upgradeInfo;

    /**
     * Holds only a weak reference to the context, so a queued message does nothing once that
     * context has been collected. Runnables sent with post() run directly and skip handleMessage.
     */
    private class MainHandler extends Handler {
        WeakReference<Context> contextRef;
        public MainHandler(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Context context = contextRef.get();
            if (null == context) {
                return;
            }
            // Message 0 triggers a full refresh. Any other code is ignored.
            switch (msg.what) {
                case 0:
                    refreshAll();
                    break;
            }
        }
    }

    @Override
    public void onPositionSelected(int position) {
        if (AppUtils.isLoggedIn(getContext())) {
            fetchUnreadCount();
        }
    }

    public FundMainFragment() {
        // new Handler in MainHandler binds to the Looper of the thread running this constructor,
        // so the fragment must be created on that thread for posted runnables to run there.
        mainHandler = new MainHandler(getContext());
        lastLocationCity = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fund_main, container, false);
        // Sets the status bar colour by reflection. On releases where Window has no
        // setStatusBarColor, the lookup throws and the empty catch leaves the colour unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getActivity().getWindow();
            try {
                Class clazz = Class.forName("android.view.Window");
                Method setStatusBarColor = clazz.getDeclaredMethod("setStatusBarColor", int.class);
                setStatusBarColor.invoke(w, getResources().getColor(R.color.gjj_text_deep_blue));
            } catch (Exception e) {
            }
        }

        // Skin types: 0 uses five fragments with default arguments; 1 has no banner section and
        // puts a tall banner in the top container; 2 uses a wave balance and tiled banner; 3 swaps
        // the banner and entry containers. Any other value installs nothing.
        int replaceType = LormevioFund.getSkinType();
        if (replaceType == 0) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            toolbarFragment = new FundMainToolbarFragment();
            balanceFragment = new FundMainBalanceFragment();
            entrysFragment = new FundMainEntrysFragment();
            newsFragment = new FundMainNewsFragment();
            bannerFragment = new NormalBannerFragment();

            // setPresenter is called only on fragments that implement MainToolbarView; others get
            // no link back to this presenter.
            if (toolbarFragment instanceof MainToolbarView) {
                ((MainToolbarView) toolbarFragment).setPresenter(this);
            }
            if (balanceFragment instanceof MainToolbarView) {
                ((MainToolbarView) balanceFragment).setPresenter(this);
            }
            if (entrysFragment instanceof MainToolbarView) {
                ((MainToolbarView) entrysFragment).setPresenter(this);
            }
            if (newsFragment instanceof MainToolbarView) {
                newsFragment.setPresenter(this);
            }
            if (bannerFragment instanceof MainToolbarView) {
                ((MainToolbarView) bannerFragment).setPresenter(this);
            }
            fragmentTransaction.replace(R.id.toolbar_fragment_containor, toolbarFragment);
            fragmentTransaction.replace(R.id.top_fragment_containor, balanceFragment);
            fragmentTransaction.replace(R.id.entrys_fragment_containor, entrysFragment);
            fragmentTransaction.replace(R.id.news_fragment_containor, newsFragment);
            fragmentTransaction.replace(R.id.banner_fragment_containor, bannerFragment);

            fragmentTransaction.commit();
            // Executes the commit now rather than later, so the child fragments are attached
            // before initViews runs.
            fragmentManager.executePendingTransactions();
        } else if (replaceType == 1) {
            rootView.findViewById(R.id.refresh_layout_main).setBackgroundResource(R.color.gjj_white);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            toolbarFragment = new FundMainToolbarFragment();
            balanceFragment = new NormalBannerFragment();
            entrysFragment = new FundMainEntrysFragment();
            newsFragment = new FundMainNewsFragment();

            if (toolbarFragment instanceof MainToolbarView) {
                ((MainToolbarView) toolbarFragment).setPresenter(this);
            }
            if (balanceFragment instanceof MainToolbarView) {
                ((MainToolbarView) balanceFragment).setPresenter(this);
            }
            if (entrysFragment instanceof MainToolbarView) {
                ((MainToolbarView) entrysFragment).setPresenter(this);
            }
            if (newsFragment instanceof MainToolbarView) {
                newsFragment.setPresenter(this);
            }

            // Arguments are attached before the commit, so each fragment sees its display mode
            // when it creates its view.
            toolbarFragment.setArguments(FundMainToolbarFragment.createArguments(FundMainToolbarFragment.ToolbarMode.Gray));
            balanceFragment.setArguments(NormalBannerFragment.createArgs(NormalBannerFragment.BannerLayoutMode.High));
            entrysFragment.setArguments(FundMainEntrysFragment.createArguments(FundMainEntrysFragment.EntryMode.MultColor));
            newsFragment.setArguments(FundMainNewsFragment.createArguments(FundMainNewsFragment.NewsStyle.Gray));

            fragmentTransaction.replace(R.id.toolbar_fragment_containor, toolbarFragment);
            fragmentTransaction.replace(R.id.top_fragment_containor, balanceFragment);
            fragmentTransaction.replace(R.id.entrys_fragment_containor, entrysFragment);
            fragmentTransaction.replace(R.id.news_fragment_containor, newsFragment);
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            // Resolves the theme's action bar height and pads the top container by it, so the
            // banner starts below the overlaid toolbar.
            TypedValue tv = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);

            rootView.findViewById(R.id.top_fragment_containor).setPadding(0,
                    getResources().getDimensionPixelSize(tv.resourceId), 0, 0);
            rootView.findViewById(R.id.toolbar).setBackgroundResource(R.color.gjj_white);

            // On Lollipop and later, animates the app bar elevation from its current value to 4 dp
            // over the duration set in resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View view = rootView.findViewById(R.id.toolbar_layout);
                int duration = view.getResources().getInteger(R.integer.app_bar_elevation_anim_duration);
                ObjectAnimator.ofFloat(view, "elevation",
                        AppUtils.dpToPx(getContext(), 4)).setDuration(duration).start();
            }

            // Only skin 1 loads the default user data at creation. Other skins wait for a login
            // broadcast.
            loadUserData();
        } else if (replaceType == 2) {
            rootView.findViewById(R.id.refresh_layout_main).setBackgroundResource(R.color.gjj_white);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            toolbarFragment = new FundMainToolbarFragment();
            balanceFragment = new FundMainBalanceFragment();
            entrysFragment = new FundMainEntrysFragment();
            bannerFragment = new NormalBannerFragment();
            newsFragment = new FundMainNewsFragment();

            if (toolbarFragment instanceof MainToolbarView) {
                ((MainToolbarView) toolbarFragment).setPresenter(this);
            }
            if (balanceFragment instanceof MainToolbarView) {
                ((MainToolbarView) balanceFragment).setPresenter(this);
            }
            if (entrysFragment instanceof MainToolbarView) {
                ((MainToolbarView) entrysFragment).setPresenter(this);
            }
            if (bannerFragment instanceof MainToolbarView) {
                ((MainToolbarView) bannerFragment).setPresenter(this);
            }
            if (newsFragment instanceof MainToolbarView) {
                newsFragment.setPresenter(this);
            }
            // Skin 2 leaves the toolbar without arguments, so it uses its default mode.
            balanceFragment.setArguments(FundMainBalanceFragment.newArguments(FundMainBalanceFragment.BalanceMode.Wave));
            entrysFragment.setArguments(FundMainEntrysFragment.createArguments(FundMainEntrysFragment.EntryMode.MultColor));
            bannerFragment.setArguments(NormalBannerFragment.createArgs(NormalBannerFragment.BannerLayoutMode.Tile));
            newsFragment.setArguments(FundMainNewsFragment.createArguments(FundMainNewsFragment.NewsStyle.Gray));

            fragmentTransaction.replace(R.id.toolbar_fragment_containor, toolbarFragment);
            fragmentTransaction.replace(R.id.top_fragment_containor, balanceFragment);
            fragmentTransaction.replace(R.id.entrys_fragment_containor, entrysFragment);
            fragmentTransaction.replace(R.id.banner_fragment_containor, bannerFragment);
            fragmentTransaction.replace(R.id.news_fragment_containor, newsFragment);

            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
        } else if (replaceType == 3) {
            rootView.findViewById(R.id.refresh_layout_main).setBackgroundResource(R.color.gjj_def_bg_3);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            toolbarFragment = new FundMainToolbarFragment();
            balanceFragment = new FundMainBalanceFragment();
            entrysFragment = new FundMainEntrysFragment();
            bannerFragment = new NormalBannerFragment();
            newsFragment = new FundMainNewsFragment();

            if (toolbarFragment instanceof MainToolbarView) {
                ((MainToolbarView) toolbarFragment).setPresenter(this);
            }
            if (balanceFragment instanceof MainToolbarView) {
                ((MainToolbarView) balanceFragment).setPresenter(this);
            }
            if (entrysFragment instanceof MainToolbarView) {
                ((MainToolbarView) entrysFragment).setPresenter(this);
            }
            if (bannerFragment instanceof MainToolbarView) {
                ((MainToolbarView) bannerFragment).setPresenter(this);
            }
            if (newsFragment instanceof MainToolbarView) {
                newsFragment.setPresenter(this);
            }

            toolbarFragment.setArguments(FundMainToolbarFragment.createArguments(FundMainToolbarFragment.ToolbarMode.LightGray));
            balanceFragment.setArguments(FundMainBalanceFragment.newArguments(FundMainBalanceFragment.BalanceMode.Gray));
            entrysFragment.setArguments(FundMainEntrysFragment.createArguments(FundMainEntrysFragment.EntryMode.GrayViewPager));
            bannerFragment.setArguments(NormalBannerFragment.createArgs(NormalBannerFragment.BannerLayoutMode.Layered2));
            newsFragment.setArguments(FundMainNewsFragment.createArguments(FundMainNewsFragment.NewsStyle.RightOf));

            fragmentTransaction.replace(R.id.toolbar_fragment_containor, toolbarFragment);
            fragmentTransaction.replace(R.id.top_fragment_containor, balanceFragment);
            // Swapped on purpose: the banner goes into the entry container and the entries into
            // the banner container, which reverses their order on screen.
            fragmentTransaction.replace(R.id.entrys_fragment_containor, bannerFragment);
            fragmentTransaction.replace(R.id.banner_fragment_containor, entrysFragment);
            fragmentTransaction.replace(R.id.news_fragment_containor, newsFragment);

            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
            rootView.findViewById(R.id.toolbar).setBackgroundResource(R.color.gjj_white);
        }
        initViews(rootView);
        if (AppUtils.isLoggedIn(mContext)) {
            fetchUnreadCount();
        }
        // Clears any pull state on the freshly inflated layout before a refresh can start.
        refreshLayout.resetPullState();
        // The listener is added before the load starts, so onTabConfig and onUpgradeInfo cannot
        // fire before it is registered.
        AppStartConfig.addListener(this);
        AppStartConfig.loadStartupConfig(getContext());
        // Snapshots the previous city before the new lookup, so onLocationResult can tell whether
        // the fix changed it.
        lastLocationCity = LocationHelper.getLastLocationCity();
        LocationHelper location = LocationHelper.create(this);
        // The permission result arrives in onRequestPermissionsResult, which starts location again
        // after a grant.
        location.requestLocationPermission(getActivity());
        location.startLocation();
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_LOGIN_SUCCESS");
        filter.addAction("HOME_REFRESH_BCAST");
        filter.addAction("MSG_LOGOUT_SUCCESS");
        filter.addAction("ACTION_GJJ_LOGIN_SUCCESS");
        localBroadcastManager.registerReceiver(refreshReceiver, filter);
        return rootView;
    }

    @Override
    public void onLocationResult(BDLocation location, boolean isSuc) {
        if (isSuc) {
            String city = LocationHelper.getLastLocationCity();
            if (lastLocationCity.equals(city)) {
                return;
            }
            String userCity = AppUtils.getCityName();
            if (userCity.equals(city)) {
                return;
            }
            requestCityList(city);
        }
    }

    /**
     * 定位权限（请求码 100）获准后重新定位
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. A denial or any other request code leaves
        // location as it is.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.create(this).startLocation();
        }
    }

    /**
     * Runs only for logged-in users and posts with no form fields. Code 1 is success, and the list
     * is read from the "results" object. The dialog appears only if the located city is in that
     * list; every other outcome is silent.
     */
    private void requestCityList(final String city) {
        if (isLoggedIn()) {
            String cityListUrl = ApiConfig.getInstance().getSupportCityUrl();
            OkHttpUtils.postForm(getContext(), cityListUrl, null, new ResponseCallback() {
                @Override
                public void onResult(RequestMsg rs) {
                    if (rs.getCode() == 1) {
                        JSONObject jsonObject = rs.getResult();
                        SupportCityList supportCityList = JsonUtils.fromJson(jsonObject.optJSONObject("results")
                                .toString(), SupportCityList.class);
                        if (supportCityList != null && null != supportCityList.getList()) {
                            List<SupportCity.ListEntity> cityList = supportCityList.getList();
                            SupportCity.ListEntity entity = findCityEntry(cityList, city);
                            if (entity != null) {
                                showCitySwitchDialog(entity);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Linear search with an exact, case-sensitive match on the city name. Null entries are skipped
     * and the first match wins. An empty list or empty city returns null, and no match also
     * returns null.
     */
    private SupportCity.ListEntity findCityEntry(List<SupportCity.ListEntity> list, String city) {
        if (CollectionUtils.isEmpty(list) || StringUtils.isEmpty(city)) {
            return null;
        }
        for (SupportCity.ListEntity entity : list) {
            if (null == entity) {
                continue;
            }
            if (entity.getCcityname().equals(city)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Built on the first call and reused; each later call only resets the title and message and
     * the city offered. Confirm stores that city's code and name locally and posts
     * CityChangeEvent, which onCityChangeEvent answers with refreshAll.
     */
    private void showCitySwitchDialog(final SupportCity.ListEntity cityEntry) {
        // Stored before the dialog is reused, because the confirm listener built on the first call
        // reads this field.
        offeredCity = cityEntry;
        if (null == cityDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves the code and name that later requests and comparisons use, such as the
                    // AppUtils.getCityName() check in onLocationResult, then posts the event that
                    // onCityChangeEvent answers.
                    AppUtils.setLocalValue("PARAMS_USER_CITYCODE", offeredCity.getCcitycode());
                    AppUtils.setLocalValue("PARAMS_USER_CITY", offeredCity.getCcityname());
                    BusProvider.getBus().post(new CitySelectedEvent(offeredCity));
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cityDialog.cancel();
                }
            });
            builder.setCancelable(true);
            cityDialog = builder.create();
        }

        // The title is blanked and the message rebuilt on each call, so a reused dialog always
        // names the newest city.
        cityDialog.setTitle("");
        cityDialog.setMessage("系统到定位您在" + cityEntry.getCcityname() + "，是否切换?");
        cityDialog.show();
    }

    /**
     * Stores whatever fetchUserData hands to onUserDataLoaded in the static
     * EntryNavigator.userData and sets the static flag. Nothing is done on finish.
     */
    private void loadUserData() {
        fetchUserData(getContext(), new UserDataCallback() {
            @Override
            public void onUserDataLoaded(GjjDefaultUserData data) {
                userDataLoaded = true;
                EntryNavigator.userData = data;
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * onFinished fires first on every response, success or not. onUserDataLoaded fires only when
     * code 1 came with a "results" object.
     */
    public interface UserDataCallback {
        void onUserDataLoaded(GjjDefaultUserData data);
        void onFinished();
    }

    /**
     * Static, so it needs only a Context and a callback. It posts with no form fields and reports
     * through the callback on the response thread of OkHttpUtils.
     */
    public static void fetchUserData(final Context context, final UserDataCallback callback) {
        String url = ApiConfig.getInstance().getDefaultUserDataUrl();
        OkHttpUtils.postForm(context, url, null, new ResponseCallback() {
            @Override
            public void onResult(RequestMsg rs) {
                if (null != callback) {
                    // Called before any parsing, so callers can end a loading state even when
                    // parsing later fails.
                    callback.onFinished();
                }
                if (rs.getCode() == 1) {
                    JSONObject json = rs.getResult();
                    if (json != null) {
                        try {
                            // getJSONObject throws instead of returning null when "results" is
                            // absent. That case goes to the catch and shows the friendly error
                            // toast, and onUserDataLoaded is not called.
                            JSONObject jsObj = json.getJSONObject("results");
                            GjjDefaultUserData data = JsonUtils.fromJson(jsObj != null ?
                                    jsObj.toString() : "", GjjDefaultUserData.class);
                            // Picks a default business type only when none is stored yet (-1),
                            // using the first account. A selection the user already made is never
                            // overwritten here.
                            if (AccountListActivity.getSelectedBusinessType(context) == -1 && data != null
                                    && data.getAccountList() != null
                                    && data.getAccountList().size() > 0) {
                                AccountListActivity.setSelectedBusinessType(context, data.getAccountList().get(0).getBusinessType());
                            }
                            if (null != callback) {
                                callback.onUserDataLoaded(data);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, context.getString(R.string.gjj_friendly_error_toast), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (rs.getCode() != 9009) {
                    if (!TextUtils.isEmpty(rs.getDesc())) {
                        Toast.makeText(context, rs.getDesc(), Toast.LENGTH_SHORT).show();
                    } else{
                        Toast.makeText(context, context.getString(R.string.gjj_friendly_error_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * A section can be refreshed only if its fragment implements NetworkCall; null counts as not
     * refreshable.
     */
    private boolean isRefreshableFragment(BaseFragment fragment) {
        return fragment != null && fragment instanceof NetworkCall;
    }

    /**
     * A section counts as idle when it cannot be refreshed at all, or when its NetworkCall reports
     * isCanceled(). finishRefresh uses this to decide whether the spinner may stop.
     */
    private boolean isFragmentReady(BaseFragment fragment) {
        return !isRefreshableFragment(fragment) || ((NetworkCall)fragment).isCanceled();
    }

    @Override
    public void refresh(final int type, final boolean manual) {
        if (!isRefreshableFragment(balanceFragment) && !isRefreshableFragment(newsFragment)) {
            finishRefresh(null, type);
            return;
        }
        int realType;
        switch(type) {
            case 0: {
                if (!isRefreshableFragment(balanceFragment)) {
                    finishRefresh(null, type);
                    return;
                }
                realType = type;
                break;
            }
            case 3: {
                if (!isRefreshableFragment(newsFragment)) {
                    finishRefresh(null, type);
                    return;
                }
                realType = type;
                break;
            }
            case 2: {
                if (!isRefreshableFragment(balanceFragment)) {
                    finishRefresh(null, type);
                    return;
                }
                realType = type;
                break;
            }
            case 1: {
                if (isRefreshableFragment(balanceFragment) && isRefreshableFragment(newsFragment)) {
                    realType = type;
                } else if (!isRefreshableFragment(balanceFragment) && isRefreshableFragment(newsFragment)){
                    realType = 3;
                } else if (isRefreshableFragment(balanceFragment) && !isRefreshableFragment(newsFragment)) {
                    realType = 0;
                } else {
                    finishRefresh(null, type);
                    return;
                }
                break;
            }
            default: {
                finishRefresh(null, type);
                return;
            }
        }
        // News path. A manual refresh first tells the switch listener, then cancels any news
        // request in flight. If the balance section is idle, the spinner is stopped before being
        // set to refreshing again.
        if (realType == 3) {
            if (manual && switchListener != null) {
                switchListener.onSwitch();
            }
            newsFragment.cancel();
            if (manual && isFragmentReady(balanceFragment)) {
                if (refreshLayout != null) {
                    refreshLayout.stopRefresh(null);
                }
            }
            if (null != refreshLayout && !refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
            final RequestCallback<Integer> callback = newsFragment.getResponseParser();
            final int realType2 = realType;
            // The request runs on a new thread because execute blocks: its result is read as soon
            // as it returns in handleNewsResponse.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleNewsResponse(realType2, callback, type);
                }
            }).start();
        } else {
            // Balance path. A manual refresh cancels the running balance request. A pull refresh
            // while balance is still busy shows a loading toast and starts nothing, so requests do
            // not stack.
            if (manual) {
                ((NetworkCall) balanceFragment).cancel();
                if (isFragmentReady(newsFragment)) {
                    if (null != refreshLayout) {
                        refreshLayout.stopRefresh(null);
                    }
                }
            } else if (!isFragmentReady(balanceFragment)) {
                showToast(getString(R.string.gjj_data_loading));
                return;
            }
            // Turns the spinner on only if it is not already running, so a chained news refresh
            // keeps the same animation.
            if (null != refreshLayout && !refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
            final RequestCallback<Integer> callback = ((NetworkCall<Integer>) balanceFragment).getResponseParser();
            final int realType2 = realType;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleMainResponse(realType2, callback, type);
                }
            }).start();
        }
    }

    @Override
    public void addScrollCallback(ScrollCallback callback) {
        if (entryListeners == null) {
            entryListeners = new ArrayList<>();
        }
        entryListeners.add(callback);
    }

    @Override
    public void setSwitchListener(SwitchListener listener) {
        switchListener = listener;
    }

    @Override
    public void addRefreshCallback(RefreshCallback callback) {
        if (bannerListeners == null) {
            bannerListeners = new ArrayList<>();
        }
        bannerListeners.add(callback);
    }

    /**
     * Runs on the worker thread. realType 0 or 2 ends the refresh and notifies scroll callbacks on
     * success. For realType 1, any result other than -1 cancels this callback and posts refresh(3,
     * false), so news refreshes even if balance failed. Example: type 1 with result 0 chains to
     * news, while result -1 stops.
     */
    private void handleMainResponse(final int realType, final RequestCallback<Integer> callback, final int type) {
        if (null != callback) {
            try {
                ((NetworkCall<Integer>) balanceFragment).execute(callback, false);
            } catch (RequestException e) {
                finishRefresh(callback, realType);
                return;
            }
            if (callback.getResult() == 1) {
                if (realType == 0) {
                    finishRefresh(callback, realType);
                    if (entryListeners != null) {
                        for (ScrollCallback sc : entryListeners) {
                            // onDataChanged is called on this worker thread, not the main thread.
                            sc.onDataChanged(realType, type);
                        }
                    }
                } else if (realType == 2) {
                    finishRefresh(callback, realType);
                    if (entryListeners != null) {
                        for (ScrollCallback sc : entryListeners) {
                            sc.onDataChanged(realType, type);
                        }
                    }
                } else {
                    callback.cancel();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh(3, false);
                        }
                    });
                }
            } else if (realType == 1 && callback.getResult() != -1) {
                callback.cancel();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh(3, false);
                    }
                });
            } else {
                finishRefresh(callback, realType);
            }
        }
    }

    /**
     * Runs on the worker thread. Every outcome ends the news refresh, but scroll callbacks are
     * notified only when the result is 1.
     */
    private void handleNewsResponse(final int realType, final RequestCallback<Integer> callback, final int type) {
        if (null != callback) {
            try {
                newsFragment.execute(callback, false);
            } catch (RequestException e) {
                finishRefresh(callback, realType);
                return;
            }
            if (callback.getResult() != 1) {
                finishRefresh(callback, realType);
            } else {
                finishRefresh(callback, realType);
                if (entryListeners != null) {
                    for (ScrollCallback sc : entryListeners) {
                        sc.onDataChanged(realType, type);
                    }
                }
            }
        }
    }

    /**
     * Cancels the finished callback, then stops the spinner only if the other section is idle.
     * Example: when balance (type 0) finishes while news is still loading, the spinner keeps
     * running until news finishes. The stop is posted because callers run on worker threads.
     */
    private void finishRefresh(final RequestCallback callback, final int type) {
        if (callback != null) {
            callback.cancel();
        }

        if (type != 3) {
            if (isFragmentReady(newsFragment)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != refreshLayout) {
                            refreshLayout.stopRefresh(null);
                        }
                    }
                });
            }
        } else {
            if (isFragmentReady(balanceFragment)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != refreshLayout) {
                            refreshLayout.stopRefresh(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks every banner listener to reload, then forces a manual news refresh. The balance section
     * is not refreshed from here.
     */
    public void refreshAll() {
        if (bannerListeners != null) {
            for (RefreshCallback rc : bannerListeners) {
                rc.onRefreshRequested();
            }
        }
        refresh(3, true);
    }

    /**
     * Needs the child fragments already attached, because it reads their interfaces to wire scroll
     * and pull behaviour.
     */
    private void initViews(View rootView) {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.gjj_top_txt));
        toolbar.setTitle("");

        final AppBarLayout appBar = (AppBarLayout) rootView.findViewById(R.id.toolbar_layout);

        scrollLayout = (PullStretchLayout) rootView.findViewById(R.id.gjj_content_scrollview);
        // A stretch pull on the content opens the policy-news screen for the news fragment's
        // current article type. It is posted so the activity starts after the pull callback
        // returns.
        scrollLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(PolicyNewsActivity.newIntent(getContext(), String.valueOf(newsFragment.getArticleType())));
                        getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
                    }
                });
            }
        });

        // Action bar height in pixels, used to measure how far the header scrolls before the
        // toolbar covers it.
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        int threshold = 0, init = 0;
        final ScrollListener scrollCallback;

        final int replaceType = LormevioFund.getSkinType();

        // All three branches compute the same values: threshold is the header height reported by
        // the balance ScrollListener minus the action bar height, and init is half of that.
        // Example: 600 and 168 give a threshold of 432 and an init of 216. Without a
        // ScrollListener both stay 0 and the scroll effects are skipped.
        if (replaceType == 0 || replaceType == 2) {
            if (null != balanceFragment && balanceFragment instanceof ScrollListener) {
                scrollCallback = (ScrollListener) balanceFragment;
                threshold = scrollCallback.getStatusBarHeight() - actionBarHeight;
                init = threshold / 2;
            } else {
                scrollCallback = null;
            }
        } else if (replaceType == 3) {
            if (null != balanceFragment && balanceFragment instanceof ScrollListener) {
                scrollCallback = (ScrollListener) balanceFragment;
                threshold = scrollCallback.getStatusBarHeight() - actionBarHeight;
                init = threshold / 2;
            } else {
                scrollCallback = null;
            }
        } else{
            if (null != balanceFragment && balanceFragment instanceof ScrollListener) {
                scrollCallback = (ScrollListener) balanceFragment;
                threshold = scrollCallback.getStatusBarHeight() - actionBarHeight;
                init = threshold / 2;
            } else {
                scrollCallback = null;
            }
        }
        final int init2 = init;
        final int threshold2 = threshold;
        scrollLayout.setScrollViewListener(new PullStretchLayout.ScrollViewListener() {
            @Override
            public void onScrollChanged(View scrollView, int xScroll, int yScroll, int xScrollOld, int yScrollOld) {
                // Pull-zoom is allowed only while the content is scrolled to the very top.
                if (yScroll <= 0) {
                    refreshLayout.setPullZoomEnabled(true);
                } else {
                    refreshLayout.setPullZoomEnabled(false);
                }
                if (null == scrollCallback) {
                    return;
                }
                // Skins 0 and 2 fade a scrim over the header and change the status bar colour.
                // setLoaded records whether the scrolled look is applied, so colour changes happen
                // once per crossing of init.
                if (replaceType == 0 || replaceType == 2) {
                    if (yScroll <= init2) {
                        if (scrollCallback.isLoaded()) {
                            scrollCallback.setScrimAlpha(0.0f);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                Window w = getActivity().getWindow();
                                try {
                                    Class clazz = Class.forName("android.view.Window");
                                    Method setStatusBarColor = clazz.getDeclaredMethod("setStatusBarColor", int.class);
                                    setStatusBarColor.invoke(w, getResources().getColor(R.color.gjj_text_deep_blue));
                                } catch (Exception e) {
                                }
                            }
                            scrollCallback.setLoaded(false);
                        }
                    } else {
                        // The scrim ramps linearly from init to threshold. Example: init 216 and
                        // threshold 432 give max 216; yScroll 324 gives 108/216 = 0.5, and yScroll
                        // 500 is capped at 1.0. max is never zero here because init is half of
                        // threshold. When either value is not positive, the scrim jumps straight
                        // to 1.
                        if (init2 > 0 && threshold2 > 0) {
                            float max = threshold2 - init2,
                                    value = ((yScroll - init2) > max ? max : (yScroll - init2)),
                                    scale = value / max;
                            scrollCallback.setScrimAlpha(scale);
                        } else {
                            scrollCallback.setScrimAlpha(1.0f);
                        }
                        if (!scrollCallback.isLoaded()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                try {
                                    Window w = getActivity().getWindow();
                                    Class clazz = Class.forName("android.view.Window");
                                    Method setStatusBarColor = clazz.getDeclaredMethod("setStatusBarColor", int.class);
                                    setStatusBarColor.invoke(w, getResources().getColor(R.color.gjj_text_blue));
                                } catch (Exception e) {
                                }
                            }
                            scrollCallback.setLoaded(true);
                        }
                    }
                    // At or past the threshold the app bar turns opaque blue with 4 dp elevation;
                    // below it the bar returns to transparent and flat.
                    if (yScroll < threshold2) {
                        if (toolbarElevated) {
                            toolbarElevated = false;
                            appBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gjj_transparent));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                appBar.setElevation(0f);
                            }
                        }
                    } else {
                        if (!toolbarElevated) {
                            toolbarElevated = true;
                            appBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gjj_text_blue));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                appBar.setElevation(AppUtils.dpToPx(getContext(), 4));
                            }
                        }
                    }
                }else if (replaceType == 3) {
                    // Skin 3 changes only the app bar elevation, not its colour or the scrim. Skin
                    // 1 gets only the pull-zoom toggle above.
                    if (yScroll < threshold2) {
                        if (toolbarElevated) {
                            toolbarElevated = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                appBar.setElevation(0f);
                            }
                        }
                    } else {
                        if (!toolbarElevated) {
                            toolbarElevated = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                appBar.setElevation(AppUtils.dpToPx(getContext(), 4));
                            }
                        }
                    }
                }
            }
        });

        refreshLayout = (PullZoomRefreshLayout) rootView.findViewById(R.id.refresh_layout_main);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refreshes both sections without forcing, so a balance request still in
                // flight shows the loading toast instead of restarting.
                refresh(1, false);
            }
        });
        // The balance fragment drives the zoom header only when it implements ScrollListener.
        if (null != balanceFragment && balanceFragment instanceof ScrollListener) {
            refreshLayout.setPullZoomContentClient((ScrollListener) balanceFragment);
        }

        if (newsFragment != null && newsFragment instanceof PullRefreshListener) {
            scrollLayout.setPullStretchContentClient(newsFragment);
        } else {
            scrollLayout.setPullStretchContentClient(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UpgradeHelper.checkForcedUpdate(getContext(), upgradeInfo);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isRefreshableFragment(balanceFragment)) {
            ((NetworkCall) balanceFragment).cancel();
        }
        if (isRefreshableFragment(newsFragment)) {
            newsFragment.cancel();
        }
        localBroadcastManager.unregisterReceiver(refreshReceiver);
        AppStartConfig.removeListener(this);
        if (null != bannerFragment && bannerFragment instanceof BannerCallback) {
            ((BannerCallback) bannerFragment).release();
        }
        if (null != balanceFragment && balanceFragment instanceof BannerCallback) {
            ((BannerCallback)balanceFragment).release();
        }
    }

    @Override
    public void onTabConfig(HomeTabEvent event) {
        if (event != null) {
            BusProvider.getBus().post(event);
        }
    }

    /**
     * A missing stored version counts as -1, so any non-negative server version applies the first
     * time. Entry and banner versions and lists are keyed per skin type, so each layout keeps
     * its own cache. The advertising version is shared.
     */
    @Override
    public void onUpgradeInfo(UpgradInfo info) {
        // The chat URL and the upgrade check are handled before the versioned lists. Online
        // service type is stored only for control values 0 and 1; any other value leaves the
        // stored type unchanged.
        CyPushService.updateChatUrl(getContext(), info.mChatUrl);
        //设置升级信息
        checkUpgrade();
        //设置不同部分的版本号
        if(info.getmMsgControl() == 0 || info.getmMsgControl() == 1){
            AppUtils.setLocalValue("ONLINE_SERVICE_TYPE", String.valueOf(info.getmMsgControl()));
        }
        int entryVersion = -1;
        String tempVersionStr = AppUtils.getLocalValue("ENTRY_VERSION_" + LormevioFund.getSkinType());
        if(!TextUtils.isEmpty(tempVersionStr)){
            entryVersion = Integer.parseInt(tempVersionStr);
        }
        // Applies the list only when the server version is strictly greater. Example: with "3"
        // stored, server version 4 replaces the entries and stores 4, while server version 3
        // changes nothing.
        if(info.getmEntryVersion() > entryVersion){
            List<GjjHomeEntryItemData> entryList = JsonUtils.parseList(info.getmEntryList(), GjjHomeEntryItemData.class);
            if (entrysFragment != null && entrysFragment instanceof EntrysHost) {
                ((EntrysHost)entrysFragment).setEntries(entryList);
            }
            AppUtils.setLocalValue("ENTRY_VERSION_" + LormevioFund.getSkinType(), info.getmEntryVersion() +"");
            AppUtils.setLocalValue("ENTRY_LIST_" + LormevioFund.getSkinType(), info.getmEntryList());
        }
        int infoBannerVersion = -1;
        String strBannerVersion = AppUtils.getLocalValue("BANNER_VERSION_" + LormevioFund.getSkinType());
        if (!TextUtils.isEmpty(strBannerVersion)){
            infoBannerVersion = Integer.parseInt(strBannerVersion);
        }
        if (info.getmBannerVersion() > infoBannerVersion){
            List<GjjHomeEntryItemData> entryList = JsonUtils.parseList(info.getmBannerList(), GjjHomeEntryItemData.class);
            // The same banner list goes to both the banner fragment and the balance fragment,
            // which in skin 1 is the banner.
            if (bannerFragment != null && bannerFragment instanceof BannerCallback) {
                ((BannerCallback)bannerFragment).setBanners(entryList);
            }
            if (balanceFragment != null && balanceFragment instanceof BannerCallback) {
                ((BannerCallback)balanceFragment).setBanners(entryList);
            }
            AppUtils.setLocalValue("BANNER_VERSION_" + LormevioFund.getSkinType(), info.getmBannerVersion() +"");
            AppUtils.setLocalValue("BANNER_LIST_" + LormevioFund.getSkinType(), info.getmBannerList());
        }
        int infoAdvertisingVersion = -1;
        String strAdvertisingVersion = AppUtils.getLocalValue("ADVERTISING_VERSION");
        if (!TextUtils.isEmpty(strAdvertisingVersion)){
            infoAdvertisingVersion = Integer.parseInt(strAdvertisingVersion);
        }
        if (info.getmAdvertisingVersion() > infoAdvertisingVersion){
            List<GjjHomeEntryItemData> entryList = JsonUtils.parseList(info.getmAdvertisingList(), GjjHomeEntryItemData.class);
            if (toolbarFragment != null && toolbarFragment instanceof AdvertisingView) {
                ((AdvertisingView) toolbarFragment).updateAdvertising(entryList);
            }
            //同一个版本号的启动图片需要限制显示次数
            if (entryList != null && entryList.size() > 0
                    && !"true".equals(AppUtils.getLocalValue("IS_FIRST_ADVERTISING_DISPLAY_CACHED_"+info.getmAdvertisingVersion()+"_"+info.getmAdvertisingDisplay()))
                    && info.getmAdvertisingDisplay() == 1){
                if (toolbarFragment != null && toolbarFragment instanceof AdvertisingView) {
                    ((AdvertisingView) toolbarFragment).showAdvertising();
                }
                // Marks this version and display-mode pair as shown, so the launch advertising
                // appears once per version. It shows only when the list is non-empty and the
                // display mode is 1.
                AppUtils.setLocalValue("IS_FIRST_ADVERTISING_DISPLAY_CACHED_"+info.getmAdvertisingVersion()+"_"+info.getmAdvertisingDisplay(), "true");
            }
            AppUtils.setLocalValue("ADVERTISING_VERSION", info.getmAdvertisingVersion() +"");
            AppUtils.setLocalValue("ADVERTISING_DISPLAY", info.getmAdvertisingDisplay() +"");
            AppUtils.setLocalValue("ADVERTISING_LIST", info.getmAdvertisingList());
        }
    }

    /**
     * 获取聊天信息
     */
    private void fetchUnreadCount() {
        // Posts MessageEvent(1) only when the server reports a positive unread count. A zero
        // count, a failure or a missing "results" object posts nothing.
        String url = ApiConfig.getInstance().getUnreadCountUrl();
        OkHttpUtils.postForm(getContext(), url, null, new ResponseCallback() {
            @Override
            public void onResult(RequestMsg rs) {
                if (rs.getCode() == 1 && rs.getResult() != null) {
                    JSONObject jsonObject = rs.getResult().optJSONObject("results");
                    if (jsonObject != null) {
                        int unreadCnt = jsonObject.optInt("unreadCnt", 0);
                        if (unreadCnt > 0) {
                            BusProvider.getBus().post(new MessageEvent(1));
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds an upgrade prompt from stored values only when the stored version is newer than the
     * installed one and the URL, content and type are all non-empty. The resulting upgradeInfo is
     * kept for the forced-update check in onResume.
     */
    private void checkUpgrade(){
        String upgradeVersion = AppUtils.getLocalValue("UPGRADE_VERSION");
        if (!TextUtils.isEmpty(upgradeVersion) && ScreenUtils.isNewerVersion(ScreenUtils.getInstance().getVersionName(), upgradeVersion)) {
            String upgradeUrl = AppUtils.getLocalValue("UPGREADE_URL");
            String upgradeContent = AppUtils.getLocalValue("UPGRADE_CONTENT");
            String upgradeType = AppUtils.getLocalValue("UPGREADE_TYPE");
            if (StringUtils.allNotEmpty(upgradeUrl, upgradeContent, upgradeType)) {
                upgradeInfo = new UpgradInfo();
                upgradeInfo.setmUpgradeUrl(upgradeUrl);
                upgradeInfo.setmContent(upgradeContent);
                upgradeInfo.setmType(NumberUtils.parseInt(upgradeType));
                upgradeInfo.setmAppVersion(upgradeVersion);
                UpgradeHelper.checkAndPrompt(getContext(), upgradeInfo);
            }
        }
    }


    /**
     * Otto delivers these subscriber methods only while this object is registered on the bus.
     */
    @Subscribe
    public void onLoginSuccess(LoginEvent event) {
        fetchUnreadCount();
    }

    @Subscribe
    public void onChangeAccountEvent(BusEvent event) {
        // Waits 2000 ms before a manual balance refresh after an account change.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh(0, true);
            }
        }, 2000);
    }

    @Subscribe
    public void onCityChangeEvent(CitySelectedEvent event) {
        refreshAll();
    }
}
