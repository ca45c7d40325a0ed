/*
 * Shows the signed-in user's avatar, nickname and a menu of account, payment, support, sharing and
 * web-page entries, and keeps them in step with the server and with app-wide bus events. On
 * creation, the views are wired up and first filled from locally stored values. A pull-to-refresh
 * gesture, a tab selection, an avatar change or a login then posts a request for fresh user info.
 * The reply is drawn on screen and written back to local storage. Most entries check the stored
 * appId first and open a login dialog when it is empty, so they only proceed for a signed-in user.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.adapter.OnPositionSelectListener;
import com.lormevio.busevents.AvatarUpdateEvent;
import com.lormevio.busevents.LogOutEvent;
import com.lormevio.busevents.LoginEvent;
import com.lormevio.busevents.MessageEvent;
import com.lormevio.busevents.NicknameChangeEvent;
import com.lormevio.common.log.AppLog;
import com.lormevio.data.GjjUserInfo;
import com.lormevio.data.RequestMsg;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.LoginDialogs;
import com.lormevio.fundnj.R;
import com.lormevio.ui.RefreshLayout;
import com.lormevio.ui.ShareDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心页面
 */
public class UserCenterFragment extends BaseFragment implements OnPositionSelectListener {

    /**
     * Fresco view for the avatar; its placeholder is set in initViews and its image by
     * updateUserInfo.
     */
    private SimpleDraweeView photoView;

    /**
     * Set only after a successful server load; while null, onPositionSelected may still trigger a
     * refresh.
     */
    private GjjUserInfo userInfo;

    private RefreshLayout refreshLayout;

    private TextView nicknameView;
    private View msgHintView;

    private ShareDialog shareDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before updateUserInfo, because updateUserInfo writes into views that
        // initViews looks up.
        View rootView = inflater.inflate(R.layout.fragment_user_center, null);
        initViews(rootView);
        updateUserInfo(null, true);
        return rootView;
    }


    private void initViews(View rootView) {

        View btnHead = rootView.findViewById(R.id.usercenter_head_layout);
        btnHead.setOnClickListener(this);

        // Every menu icon is drawn at this width, with its height derived from the icon's own
        // aspect ratio.
        int drawableWidth = getResources().getDimensionPixelSize(R.dimen.gjj_user_center_item_icon_width);
        rootView.findViewById(R.id.usercenter_accountmanage).setOnClickListener(this);
        rootView.findViewById(R.id.usercenter_mypayment_layout).setOnClickListener(this);

        //在线客服
        TextView tvOnlineSvr = (TextView) rootView.findViewById(R.id.tv_online_service);
        tvOnlineSvr.setOnClickListener(this);
        Drawable drawableOnlineSve = tvOnlineSvr.getCompoundDrawables()[0];
        // Height-to-width ratio of the left icon; for an icon of 48x60 and a target width of 40,
        // wh is 1.25 and the bounds become 40x50.
        double wh = drawableOnlineSve.getIntrinsicHeight() * 1.0 / drawableOnlineSve.getIntrinsicWidth();
        drawableOnlineSve.setBounds(0, 0, drawableWidth, (int) (drawableWidth * wh));
        // setCompoundDrawables uses the bounds set just above, so the new size only takes effect
        // once the drawable is passed back in.
        tvOnlineSvr.setCompoundDrawables(drawableOnlineSve, null, null, null);

        //微信公众号
        TextView tvWPubAccount = (TextView) rootView.findViewById(R.id.tv_we_chat);
        tvWPubAccount.setOnClickListener(this);
        Drawable drawableWPubAcc = tvWPubAccount.getCompoundDrawables()[0];
        wh = drawableWPubAcc.getIntrinsicHeight() * 1.0 / drawableWPubAcc.getIntrinsicWidth();
        drawableWPubAcc.setBounds(0, 0, drawableWidth, (int) (drawableWidth * wh));
        tvWPubAccount.setCompoundDrawables(drawableWPubAcc, null, null, null);

        //分享公积金
        TextView tvShareGjj = (TextView) rootView.findViewById(R.id.tv_share_app);
        tvShareGjj.setOnClickListener(this);
        Drawable drawableShareGjj = tvShareGjj.getCompoundDrawables()[0];
        wh = drawableShareGjj.getIntrinsicHeight() * 1.0 / drawableShareGjj.getIntrinsicWidth();
        drawableShareGjj.setBounds(0, 0, drawableWidth, (int) (drawableWidth * wh));
        tvShareGjj.setCompoundDrawables(drawableShareGjj, null, null, null);

        //应用推荐
        TextView tvRecommendation = (TextView) rootView.findViewById(R.id.tv_recommendation);
        tvRecommendation.setOnClickListener(this);
        Drawable drawableRecommendation = tvRecommendation.getCompoundDrawables()[0];
        wh = drawableRecommendation.getIntrinsicHeight() * 1.0 / drawableRecommendation.getIntrinsicWidth();
        drawableRecommendation.setBounds(0, 0, drawableWidth, (int) (drawableWidth * wh));
        tvRecommendation.setCompoundDrawables(drawableRecommendation, null, null, null);

        //更多
        TextView tvMore = (TextView) rootView.findViewById(R.id.tv_user_center_more);
        tvMore.setOnClickListener(this);
        Drawable drawableMore = tvMore.getCompoundDrawables()[0];
        wh = drawableMore.getIntrinsicHeight() * 1.0 / drawableMore.getIntrinsicWidth();
        drawableMore.setBounds(0, 0, drawableWidth, (int) (drawableWidth * wh));
        tvMore.setCompoundDrawables(drawableMore, null, null, null);

        nicknameView = (TextView) rootView.findViewById(R.id.user_nickname);
        photoView = (SimpleDraweeView) rootView.findViewById(R.id.usercenter_photo);
        // The default avatar is stored as a drawable resource name and resolved to an id at
        // runtime through getIdentifier.
        String defPotodraName = AppUtils.getLocalValue("LOCAL_USER_INFO_DEFAULT_PHOTO_KEY");
        int res_id = getResources().getIdentifier(defPotodraName, "drawable", getContext().getPackageName());
        photoView.getHierarchy().setPlaceholderImage(ContextCompat.getDrawable(getContext(), res_id));

        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refresh_layout);

        // 刷新指示器停在 ActionBar 高度再往下 64dp 处
        TypedValue tv = new TypedValue();
        this.getContext().getTheme().resolveAttribute(
                R.attr.actionBarSize, tv, true);
        // Example: with an action bar 112 px tall at density 2, endTarget is 112 + 128 = 240 px.
        int endTarget = getResources().getDimensionPixelSize(tv.resourceId)
                + (int) (getResources().getDisplayMetrics().density * 64.0F);
        refreshLayout.setProgressViewEndTarget(false, endTarget);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Every pull gesture reloads user info from the server.
                loadUserInfo();
            }
        });

        ViewGroup.LayoutParams layoutParams = btnHead.getLayoutParams();
        // The head area is stretched to the height reported by FundHomeActivity.getScreenHeight.
        layoutParams.height = FundHomeActivity.getScreenHeight(getActivity());
        btnHead.setLayoutParams(layoutParams);

        // Half of the space left above the photo, less 16.5 dp, halved again; with a screen of
        // 1920 px, a 300 px photo and density 2, this is ((1620 / 2) - 33) / 2 = 388 px by integer
        // division.
        int margin_top = (((FundHomeActivity.getScreenHeight(getActivity()) - getResources().getDimensionPixelSize(R.dimen.gjj_user_center_head_photo_height)) / 2) - AppUtils.dpToPx(getContext(), 16.5F)) / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nicknameView.getLayoutParams();
        // Only the existing params object is changed here; it is not passed back through
        // setLayoutParams.
        params.topMargin = margin_top;

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.usercenter_scrollview_layout);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Pull-to-refresh is allowed only while the scroll view is at its top, so
                        // scrolling back up in the content does not start a refresh.
                        if (v.getScrollY() <= 0)
                            refreshLayout.setEnabled(true);
                        else
                            refreshLayout.setEnabled(false);
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning false leaves the event unconsumed, so the scroll view still scrolls
                // normally.
                return false;
            }
        });

        // The initial refresh state follows the login state; the login and logout events toggle it
        // later.
        if (AppUtils.isLoggedIn(getContext()))
            refreshLayout.setEnabled(true);
        else
            refreshLayout.setEnabled(false);

        msgHintView = rootView.findViewById(R.id.msg_hint);
        // The share entry is hidden by a build-wide constant, and its click handling stays wired.
        if (AppConstants.SHARE_HIDDEN)
            rootView.findViewById(R.id.tv_share_app).setVisibility(View.GONE);
    }

    /**
     * 使用服务器返回或者本地信息更新用户信息
     *
     * @param gjjUserInfo 服务器返回的用户信息
     * @param fromLocal   为 true 时使用本地保存的信息
     */
    private void updateUserInfo(GjjUserInfo gjjUserInfo, boolean fromLocal) {
        // The local branch reads cached values; the server branch draws the reply and also writes
        // it to the cache for the next local load.
        if (fromLocal) {
            String urlPath = AppUtils.getLocalValueOrDefault("LOCAL_USER_INFO_PHOTO_KEY", "");
            if (!TextUtils.isEmpty(urlPath)) {
                // Stored photo paths are relative and get the server URL prepended before loading.
                photoView.setImageURI(Uri.parse(AppUtils.prependServerUrl(urlPath)));
            } else {
                String defPotodraName = AppUtils.getLocalValue("LOCAL_USER_INFO_DEFAULT_PHOTO_KEY");
                int res_id = getResources().getIdentifier(defPotodraName, "drawable", getContext().getPackageName());
                photoView.setImageURI(Uri.parse("res://" + getContext().getPackageName() + "/" + res_id));
            }

            if (AppUtils.isLoggedIn(getContext())) {
                nicknameView.setText(AppUtils.getLocalValueOrDefault("LOCAL_USER_NICKNAME", ""));
            } else {
                // A signed-out user sees a fixed prompt inviting them to log in, instead of a
                // nickname.
                nicknameView.setText("登录后享受更多服务");
            }
        } else {
            // A null reply leaves both the views and the cache untouched.
            if (gjjUserInfo != null) {
                // An empty icon keeps the current image on screen, but the empty value is still
                // cached, so the next local load falls back to the default avatar.
                if (!TextUtils.isEmpty(gjjUserInfo.getCICON())) {
                    photoView.setImageURI(Uri.parse(AppUtils.prependServerUrl(gjjUserInfo.getCICON())));
                }

                nicknameView.setText(gjjUserInfo.getUserNickName());

                AppUtils.setLocalValue("LOCAL_USER_INFO_PHOTO_KEY", gjjUserInfo.getCICON());
                AppUtils.setLocalValue("LOCAL_USER_NICKNAME", gjjUserInfo.getUserNickName());
            }
        }
    }

    @Override
    public void onPositionSelected(int position) {
        // Each of these must hold to load: the fragment is attached, the user is logged in,
        // nothing has been loaded yet in this instance, the network is up and an appId is stored.
        // Once userInfo is set, later selections do not reload.
        if (isAdded() && AppUtils.isLoggedIn(getContext()) && userInfo == null && checkNetwork() && !TextUtils.isEmpty(AppUtils.getLocalValue("appId"))) {
            refreshLayout.startRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.usercenter_head_layout:  //头像区域
                // An empty appId is treated as signed out here. The head area opens the login
                // dialog without the toast the other entries show.
                if (TextUtils.isEmpty(AppUtils.getLocalValue("appId"))) {
                    LoginDialogs.showLoginDialog(getFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
                    return;
                }
                intent = new Intent();
                intent.setClass(getContext(), UserInfoActivity.class);
                startActivity(intent);

                break;

            case R.id.usercenter_accountmanage:  // 账户管理
                if (TextUtils.isEmpty(AppUtils.getLocalValue("appId"))) {
                    showToast(this.getString(R.string.gjj_oprate_afterlogin));
                    LoginDialogs.showLoginDialog(this.getFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
                    return;
                }
                // The -1 is passed through unchanged to AccountListActivity.openAccountList.
                AccountListActivity.openAccountList(getContext(), -1);
                break;

            case R.id.usercenter_mypayment_layout:  // 我的缴存
                if (TextUtils.isEmpty(AppUtils.getLocalValue("appId"))) {
                    showToast(this.getString(R.string.gjj_oprate_afterlogin));
                    LoginDialogs.showLoginDialog(this.getFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
                    return;
                }
                intent = new Intent();
                intent.setClass(getContext(), PaymentRecordsActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_online_service: //在线客服
                if (TextUtils.isEmpty(AppUtils.getLocalValue("appId"))) {
                    showToast(this.getString(R.string.gjj_oprate_afterlogin));
                    LoginDialogs.showLoginDialog(this.getFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
                    return;
                }
                FeedbackHelpActivity.start(getContext());
                break;
            case R.id.tv_we_chat: //微信公众号
                // The WeChat and recommendation entries open fixed web pages and need no login.
                WebActivity.start(getContext(), getString(R.string.gjj_user_center_wxpublic), "http://wechat.example/app/wechat/index.html");
                break;
            case R.id.tv_share_app: //分享公积金
                // The share dialog is created on first use and reused for later taps.
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(getContext());
                }
                shareDialog.show(getActivity());
                break;
            case R.id.tv_recommendation: //应用推荐
                WebActivity.start(getContext(), getString(R.string.gjj_user_center_recommendation), "http://download.example/query/down.html");
                break;
            case R.id.tv_user_center_more: //更多
                intent = new Intent();
                intent.setClass(getContext(), UserMoreActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 修改昵称之后需要更新昵称
     */
    @Subscribe
    public void onChangeNickName(NicknameChangeEvent event) {
        // nicknameView is set only in initViews, so an event that arrives before the view exists
        // is ignored.
        if (nicknameView != null) {
            nicknameView.setText(event.getNickname());
        }
    }

    /**
     * 更换头像时，重新加载用户信息
     */
    @Subscribe
    public void onHeadPhotoChangedEvent(AvatarUpdateEvent event) {
        // Reloading goes through the refresh layout rather than a direct call to loadUserInfo, so
        // the indicator is shown as well.
        if (refreshLayout != null) {
            refreshLayout.startRefresh();
        }
    }


    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // With no network, the method returns before any request or finishRefresh call is made.
        if (!checkNetwork()) {
            return;
        }
        String url = ApiConfig.getInstance().getUserInfoUrl();
        // The form is posted with null parameters; only the URL from ApiConfig picks the request.
        OkHttpUtils.postForm(getContext(), url, null, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg requestMsg) {
                // The indicator is stopped first on every reply, whether it reports success or
                // failure.
                refreshLayout.finishRefresh(null);
                // A code of 1 means success; any other code shows the server's description, or a
                // generic error toast when that description is empty.
                if (requestMsg.getCode() == 1) {
                    if (requestMsg.getResult() != null) {
                        try {
                            JSONObject jsonObject = requestMsg.getResult().getJSONObject("results");
                            // Assigning the field here is what stops onPositionSelected from
                            // triggering later loads.
                            userInfo = new GjjUserInfo();
                            userInfo.fromJson(jsonObject);
                            updateUserInfo(userInfo, false);
                        } catch (JSONException e) {
                            // A malformed "results" object is only logged; the screen keeps its
                            // previous values.
                            AppLog.log(e.toString());
                        }
                    }
                } else {
                    String errinfo = requestMsg.getDesc();
                    if (!TextUtils.isEmpty(errinfo)) {
                        showToast(errinfo);
                    } else {
                        showToast(R.string.gjj_friendly_error_toast);
                    }
                }
            }
        });
    }

    @Subscribe
    public void onLoginSuccess(LoginEvent loginSuccessEvent) {
        // The screen is first redrawn from local values, then refresh is enabled and a server load
        // is started.
        updateUserInfo(null, true);
        if (refreshLayout != null) {
            refreshLayout.setEnabled(true);
            refreshLayout.startRefresh();
        }
    }

    @Subscribe
    public void onLogOutEvent(LogOutEvent logOutEvent) {
        // The local redraw shows the default or cached avatar and the sign-in prompt, and
        // pull-to-refresh is turned off.
        updateUserInfo(null, true);
        if (refreshLayout != null) {
            refreshLayout.setEnabled(false);
        }
    }

    @Subscribe
    public void onMessageDeliver(MessageEvent event) {
        if (msgHintView != null && event != null) {
            // Status 1 shows the unread-message hint; any other status hides it.
            msgHintView.setVisibility(event.getStatus() == 1 ? View.VISIBLE : View.GONE);
        }
    }
}
