/*
 * Shows the home toolbar: the current city name, a city button, a message button with an unread
 * red dot and an advert button. The look is chosen once from the fragment arguments. setupViews
 * then colours the views and restores a cached advert list from local values, which decides
 * whether the advert button appears and whether the advert dialog pops up by itself. After that,
 * the presenter's refresh callback, bus events and updateAdvertising change the city text, the dot
 * and the advert list on the same views. Picking a city starts CityChooseActivity, and the chosen
 * city comes back through onActivityResult as a bus event.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lormevio.busevents.CitySelectedEvent;
import com.lormevio.busevents.LogOutEvent;
import com.lormevio.busevents.MessageEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.data.SupportCity;
import com.lormevio.fundnj.R;
import com.lormevio.ui.AdvertDialog;
import com.lormevio.ui.AdvertisingView;
import com.lormevio.util.AppUtils;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.LoginDialogs;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.List;

public class FundMainToolbarFragment extends BaseFragment implements MainToolbarView, AdvertisingView {
    /**
     * Released in onDestroyView. Unbinding sets the bound view fields back to null, which is why
     * the handlers below check them before use.
     */
    private Unbinder unbinder;

    @BindView(R.id.home_title)
    TextView mLocationTxt;      //城市选择
    private NewsSwitcher presenter;

    @BindView(R.id.home_advertising_btn)
    FrameLayout mAdvertisingBtn;

    @BindView(R.id.message_hint_view)
    View mMessageHintView;//首页消息按钮红点

    @BindView(R.id.home_message_img)
    ImageView mMsgLogo;

    /**
     * Created in setupViews, so it is null until the view exists; showAdvertising and
     * updateAdvertising check for this.
     */
    private AdvertDialog advertDialog;
    /**
     * Default keeps the colours and icons the layout already has; only Gray and LightGray swap
     * them in setupViews.
     */
    private ToolbarMode toolbarMode = ToolbarMode.Default;

    public enum ToolbarMode implements Serializable {
        Default, Gray, LightGray
    }

    /**
     * The same key is written by createArguments and read in onCreateView.
     */
    private static final String PARAM_MAIN_TOOLBAR_MODE = "PARAM_MAIN_TOOLBAR_MODE";

    @Override
    public void setPresenter(NewsSwitcher presenter) {
        this.presenter = presenter;
        if (this.presenter != null) {
            this.presenter.addRefreshCallback(
                    new NewsSwitcher.RefreshCallback() {
                        @Override
                        public void onRefreshRequested() {
                            mLocationTxt.setText(AppUtils.getCityName());
                        }
                    }
            );
        }
    }

    /**
     * Builds the arguments that onCreateView reads back; they must be set on the fragment before
     * its view is created.
     */
    public static Bundle createArguments(ToolbarMode toolbarMode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_MAIN_TOOLBAR_MODE, toolbarMode);

        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The mode is read before setupViews runs, because setupViews picks colours and icons from
        // it. Missing arguments or a missing key leave Default.
        if (getArguments()!=null) {
            Serializable temp = getArguments().getSerializable(PARAM_MAIN_TOOLBAR_MODE);
            if (temp!=null) {
                this.toolbarMode = (ToolbarMode) temp;
            }
        }

        View view = inflater.inflate(R.layout.fragment_fund_main_toolbar, container, false);
        // Binding has to come before setupViews, which uses the bound fields.
        unbinder = ButterKnife.bind(this, view);

        setupViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }


    private void setupViews(View view) {

        mLocationTxt.setText(AppUtils.getCityName());

        ImageView mapImg = ButterKnife.findById(view, R.id.home_map_img);
        ImageView advertisingImg = ButterKnife.findById(view, R.id.home_advertising_img);
        // Gray and LightGray each use their own text colour and the matching _2 or _3 icon set.
        if (toolbarMode==ToolbarMode.Gray) {
            mLocationTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_primary));

            mapImg.setImageResource(R.drawable.gjj_map_logo_2);
            mMsgLogo.setImageResource(R.drawable.gjj_message_2);
            advertisingImg.setImageResource(R.drawable.gjj_advertising_2);
        }
        else if (toolbarMode==ToolbarMode.LightGray) {
            mLocationTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_second_2));

            mapImg.setImageResource(R.drawable.gjj_map_logo_3);
            mMsgLogo.setImageResource(R.drawable.gjj_message_3);
            advertisingImg.setImageResource(R.drawable.gjj_advertising_3);
        }

        //1.获取本地缓存广告链接
        advertDialog = new AdvertDialog(getContext(), R.style.gjjProgressDialog, getActivity().getSupportFragmentManager());
        String advertVersionStr = AppUtils.getLocalValue("ADVERTISING_VERSION");
        String isShowAdvert = AppUtils.getLocalValue("ADVERTISING_DISPLAY");
        String advertListStr = AppUtils.getLocalValue("ADVERTISING_LIST");
        List<GjjHomeEntryItemData> localAdvertList = JsonUtils.parseList(advertListStr, GjjHomeEntryItemData.class);

        //缓存广告图有效显示
        if (!CollectionUtils.isEmpty(localAdvertList)) {
            // The advert button is shown only when the cache holds at least one advert. The dialog
            // is loaded with that list so a tap can open it.
            mAdvertisingBtn.setVisibility(View.VISIBLE);
            advertDialog.setAdvertList(localAdvertList);
        } else {
            mAdvertisingBtn.setVisibility(View.GONE);
        }

        // The dialog pops up by itself at most once per pair of advert version and display flag,
        // and only when the flag is "1". For example, version "5" and flag "1" give the key
        // IS_FIRST_ADVERTISING_DISPLAY_CACHED_5_1. After the first show that key is stored as
        // "true", so later views skip the pop-up until a new version or flag changes the key.
        if (!CollectionUtils.isEmpty(localAdvertList) &&
                !"true".equals(AppUtils.getLocalValue("IS_FIRST_ADVERTISING_DISPLAY_CACHED_" + advertVersionStr + "_" + isShowAdvert))
                && "1".equals(isShowAdvert)) {
            advertDialog.showAdvert();
            AppUtils.setLocalValue("IS_FIRST_ADVERTISING_DISPLAY_CACHED_" + advertVersionStr + "_" + isShowAdvert, "true");
        }

        // Clicks from the title button, the message button, the city text and the advert button
        // all go to onClick below.
        setClickListener(view, new int[]{R.id.home_title_btn, R.id.home_message_btn});
        setClickListener(new View[]{mLocationTxt, mLocationTxt, mAdvertisingBtn});
    }


    @Subscribe
    public void onMessageDeliver(MessageEvent event) {
        // The view is null after onDestroyView has unbound it.
        if (mMessageHintView != null) {
            // Status 1 shows the red dot. Any other status hides it but keeps its space, because
            // INVISIBLE is used rather than GONE.
            if (event.getStatus() == 1) {
                mMessageHintView.setVisibility(View.VISIBLE);
            } else {
                mMessageHintView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Subscribe
    public void onLogOutEvent(LogOutEvent event) {
        // Hides the dot on logout; the isShown check skips the call when the dot is not on screen.
        if (mMessageHintView != null && mMessageHintView.isShown()) {
            mMessageHintView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one used when the city chooser is started in onClick. The chosen
        // city travels as the Serializable extra "entity" and is posted again on the bus.
        if (requestCode == 0 && data != null) {
            SupportCity.ListEntity city = (SupportCity.ListEntity) data.getSerializableExtra("entity");
            if (city != null) {
                BusProvider.getBus().post(new CitySelectedEvent(city));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title button and the title text both open the city chooser.
            case R.id.home_title_btn:
            case R.id.home_title: {
                Intent intent = new Intent(context, CityChooseActivity.class);
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.home_message_btn: {
                // An empty stored appId is treated as logged out. In that case a toast and the
                // normal login box are shown instead of the message list.
                if (TextUtils.isEmpty(AppUtils.getLocalValue("appId"))) {
                    showToast(getString(R.string.gjj_oprate_afterlogin));
                    LoginDialogs.showLoginDialog(getFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
                } else {
                    openActivity(MyMessageActivity.class);
                }
                break;
            }
            // The dialog shows whichever list setupViews or updateAdvertising last set.
            case R.id.home_advertising_btn: {
                //广告弹框
                advertDialog.showAdvert();
            }
            break;

        }
    }

    @Override
    public void showAdvertising() {
        if (advertDialog != null) {
            advertDialog.showAdvert();
        }
    }

    @Override
    public void updateAdvertising(List<GjjHomeEntryItemData> advertList) {
        // Does nothing before setupViews has run or after the views are unbound. A null or empty
        // list hides the button but leaves the dialog's earlier list in place.
        if (advertDialog != null && mAdvertisingBtn != null) {
            if (advertList != null && advertList.size() > 0) {
                mAdvertisingBtn.setVisibility(View.VISIBLE);
                advertDialog.setAdvertList(advertList);
            } else {
                mAdvertisingBtn.setVisibility(View.GONE);
            }
        }
    }

}
