/*
 * Shows a home-screen list of news or policy articles. The cached list for the current city is
 * shown at once, then replaced when a network load succeeds. A load runs through execute and
 * loadNews, which post a form request and block until the callback receives a response code or is
 * canceled. On success the list is drawn and the JSON is cached under the city code captured when
 * the request started. The two header tabs choose articleType and ask the attached NewsSwitcher to
 * refresh. The remaining methods let another component read and set the container height, the
 * house-content height, the description text and the layout params of the eye and mouse views.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.data.PolicyNewsData;
import com.lormevio.data.RequestMsg;
import com.lormevio.nets.NetworkCall;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.RequestCallback;
import com.lormevio.nets.RequestException;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.PullRefreshLayout;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.StringUtils;
import com.lormevio.fundnj.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FundMainNewsFragment extends BaseFragment implements View.OnClickListener, MainToolbarView, NetworkCall, PullRefreshLayout.PullRefreshListener {
    public enum NewsStyle implements Serializable {
        Default, Gray, RightOf
    }

    private LinearLayout newsList;
    private LinearLayout newsContainer;
    private View houseContent;
    private TextView houseDesc;
    private View houseEye;
    private View houseMouse;

    private TextView nearTab;
    private TextView policyTab;

    /**
     * The callback of the load in progress. It is set by loadNews and cleared by cancel, and
     * isCanceled treats null as canceled.
     */
    private RequestCallback<Integer> pendingRequest;

    private NewsStyle style = NewsStyle.Default;

    private NewsSwitcher switcher;

    /**
     * 0 for the near tab and 1 for the policy tab. It is sent as the articleType form field and
     * also picks the title of the web page opened from an item.
     */
    public int articleType = 0;

    @Override
    public Object execute(RequestCallback parser, boolean shouldRetry)
            throws RequestException {
        return loadNews(parser, shouldRetry);
    }

    public int getArticleType() {
        return articleType;
    }

    /**
     * Every switch clears the rendered items and hides the container before any new data arrives,
     * so stale articles of the other type are not shown.
     */
    @Override
    public void setPresenter(NewsSwitcher switcher) {
        this.switcher = switcher;
        if (this.switcher != null) {
            this.switcher.setSwitchListener(new NewsSwitcher.SwitchListener() {
                @Override
                public void onSwitch() {
                    newsList.removeAllViews();
                    newsContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    public static Bundle createArguments(NewsStyle style) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MAIN_NEWS_MODE", style);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null) {
            Serializable serializable = getArguments()
                    .getSerializable("PARAM_MAIN_NEWS_MODE");
            if (serializable != null) {
                style = (NewsStyle) serializable;
            }
        }

        View view = inflater.inflate(R.layout.fragment_fund_main_news, container,
                false);

        initViews(view);
        // Cached data is drawn right after the views exist, so the list can show before any
        // request finishes.
        loadLocalCache();
        return view;
    }

    private void loadLocalCache() {
        // The cache is keyed by city code, so switching cities shows that city's last saved list.
        String cacheKey = "LOCAL_FUND_MAIN_NEWS_DATA_KEY_" + AppUtils.getCityCode();
        String json = AppUtils.getLocalValue(cacheKey);
        List<PolicyNewsData> policyNewsDatas = JsonUtils.parseList(
                json, PolicyNewsData.class);
        showNews(policyNewsDatas);
    }

    /**
     * Always asks for page 1 with a page size of 15 for the current articleType.
     */
    private void requestNews(final RequestCallback<Integer> callback) {

        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("articleType", String.valueOf(articleType));
        params.add("pn", "1");
        params.add("ps", String.valueOf(15));

        // Without a context no request is sent. The result is set to -1 so that a caller blocked
        // in loadNews can return.
        if (getContext() == null) {
            callback.setResult(-1);
            return;
        }

        // The city code is read before the request, so the response is cached under the city it
        // was requested for even if the city changes meanwhile.
        final String cityCode = AppUtils.getCityCode();
        OkHttpUtils.postForm(getContext(), ApiConfig.getInstance().getNewsListUrl(), params,
                new ResponseCallback() {

                    @Override
                    public void onResponse(RequestMsg message) {

                        // Responses for a canceled callback are ignored entirely. Otherwise the
                        // code is recorded before any parsing, so a waiting caller gets the code
                        // even if parsing later fails.
                        if (callback != null && !callback.isCanceled()) {
                            callback.setResult(message.getCode());

                            if (message.getCode() == 1) {
                                List<PolicyNewsData> policyNewsDatas = new ArrayList<>();
                                try {
                                    JSONObject resultsObj = message.getResult().optJSONObject(
                                            "results");
                                    // A missing or empty results object leaves both the list and
                                    // the cache unchanged.
                                    if (resultsObj != null && resultsObj.length() > 0) {
                                        JSONArray dataObjs = resultsObj.optJSONArray("data");
                                        JSONObject page = resultsObj.optJSONObject("page");

                                        String json = dataObjs.toString();
                                        policyNewsDatas = JsonUtils.parseList(json, PolicyNewsData.class);
                                        showNews(policyNewsDatas);
                                        // The cache is written only after showNews has run without
                                        // throwing.
                                        AppUtils.setLocalValue("LOCAL_FUND_MAIN_NEWS_DATA_KEY_" + cityCode, json);
                                    }
                                } catch (Exception e) {
                                    if (getContext() == null || !isAdded())
                                        return;
                                    showToast(getString(R.string.gjj_friendly_error_toast));
                                }
                            } else {
                                // Any code other than 1 shows the server's description, or the
                                // friendly message as a fallback, if the fragment is still
                                // attached.
                                if (getContext() == null || !isAdded())
                                    return;
                                showErrorToast(message.getDesc(),
                                        R.string.gjj_friendly_error_toast);
                            }
                        }
                    }
                });
    }

    /**
     * Always clears and hides first. A null or empty list therefore leaves the container hidden,
     * and it is shown again only once at least one item view has been added.
     */
    private void showNews(List<PolicyNewsData> policyNewsDatas) {
        newsList.removeAllViews();
        newsContainer.setVisibility(View.GONE);
        if (policyNewsDatas != null) {
            for (int i = 0; i < policyNewsDatas.size(); i++) {
                final PolicyNewsData item = policyNewsDatas.get(i);
                View newsView = null;
                if (style == NewsStyle.Default) {
                    // Items are inflated with no parent, so they get LinearLayout params only when
                    // added to newsList. That is why the margins are set after addView.
                    newsView = LayoutInflater.from(getContext())
                            .inflate(R.layout.list_policy_news_home_item, null);
                } else if (style == NewsStyle.Gray) {
                    newsView = LayoutInflater.from(getContext())
                            .inflate(R.layout.list_policy_news_home_item_2, null);
                } else if (style == NewsStyle.RightOf) {
                    newsView = LayoutInflater.from(getContext())
                            .inflate(R.layout.list_policy_news_home_item_3, null);
                }

                RelativeLayout noticeContentLinear = (RelativeLayout) newsView
                        .findViewById(R.id.notice_list_content);
                SimpleDraweeView noticeThumbnailsImg = (SimpleDraweeView) newsView
                        .findViewById(R.id.notice_thumbnails_img);
                TextView noticeSubtitle = (TextView) newsView
                        .findViewById(R.id.notice_subtitle);
                TextView noticeDate = (TextView) newsView
                        .findViewById(R.id.notice_date);

                if (style == NewsStyle.Default) {
                    // In Default style the divider under the last item is hidden.
                    if (i == (policyNewsDatas.size() - 1)) {
                        newsView.findViewById(R.id.notice_bootom_line)
                                .setVisibility(View.GONE);
                    }
                }

                // Items without an image hide the thumbnail. Otherwise the relative image path is
                // appended to a fixed host.
                if (!TextUtils.isEmpty(item.getImg())) {
                    noticeThumbnailsImg.setImageURI(Uri.parse("http://portal.example" + item.getImg()));
                    noticeThumbnailsImg.setVisibility(View.VISIBLE);
                } else {
                    noticeThumbnailsImg.setVisibility(View.GONE);
                }
                noticeSubtitle.setText(item.getNtitle());
                noticeDate.setText(item.getNdate());

                noticeContentLinear.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Items with an empty article URL do nothing when tapped. The page title
                        // follows articleType at tap time, not at the time the list was drawn.
                        if (!StringUtils.isEmpty(item.getArcurl())) {
                            if (articleType == 0) {
                                openWebPage("http://portal.example" + item.getArcurl(),
                                        "资讯", true);
                            } else {
                                openWebPage("http://portal.example" + item.getArcurl(),
                                        "政策", true);
                            }
                        }
                    }
                });
                newsList.addView(newsView);
                ((LinearLayout.LayoutParams) newsView.getLayoutParams()).topMargin = getResources()
                        .getDimensionPixelSize(R.dimen.gjj_divider_margin);
                ((LinearLayout.LayoutParams) newsView.getLayoutParams()).bottomMargin = getResources()
                        .getDimensionPixelSize(R.dimen.gjj_divider_margin);
            }
            if (newsList.getChildCount() > 0) {
                newsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens WebActivity with the URL, the title and the share flag as extras. An empty URL is
     * ignored.
     */
    private void openWebPage(String url, String title, boolean showShare) {

        if (StringUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(getContext(), WebActivity.class);
        intent.putExtra("WEBPAGE_URL", url);
        intent.putExtra("WEBPAGE_TITLE", title);
        intent.putExtra("WEBPAGE_IS_SHARE", showShare);

        startActivity(intent);
    }

    private void initViews(View view) {
        newsList = (LinearLayout) view.findViewById(
                R.id.gjj_location_list);
        newsContainer = (LinearLayout) view
                .findViewById(R.id.gjj_home_house_containor);
        houseContent = view
                .findViewById(R.id.gjj_house_content);
        houseDesc = (TextView) view
                .findViewById(R.id.gjj_home_house_desc);
        houseEye = view.findViewById(R.id.gjj_house_eye);
        houseMouse = view.findViewById(R.id.gjj_house_mouse);

        nearTab = (TextView) view.findViewById(R.id.gjj_near);
        nearTab.setOnClickListener(this);
        policyTab = (TextView) view.findViewById(R.id.gjj_policy);
        policyTab.setOnClickListener(this);

        // Gray and RightOf both add 4dp of vertical padding to the list. RightOf also gives the
        // header a white background and starts with the near tab highlighted.
        if (style == NewsStyle.Gray) {
            newsList.setPadding(0, AppUtils.dpToPx(getContext(), 4.0F), 0, AppUtils.dpToPx(getContext(), 4.0F));
        } else if (style == NewsStyle.RightOf) {
            newsList.setPadding(0, AppUtils.dpToPx(getContext(), 4.0F), 0, AppUtils.dpToPx(getContext(), 4.0F));

            LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.gjj_news_head_layout);
            titleLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gjj_white));
            nearTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_blue_3));
            policyTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_primary));
        }
    }


    @Override
    public void onClick(View v) {
        // Highlights the tapped tab and moves the underline drawable to it. articleType changes
        // and a refresh runs only when a switcher is attached.
        switch (v.getId()) {
            case R.id.gjj_near:
                nearTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_blue_3));
                policyTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_primary));
                nearTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.textview_bottom_line));
                policyTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (switcher != null) {
                    articleType = 0;
                    switcher.refresh(3, true);
                }

                break;
            case R.id.gjj_policy:
                policyTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_blue_3));
                nearTab.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_primary));
                nearTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                policyTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.textview_bottom_line));
                if (switcher != null) {
                    articleType = 1;
                    switcher.refresh(3, true);
                }
                break;
        }
    }

    /**
     * Cancels the callback in progress and drops the reference, so isCanceled reports true until
     * the next load.
     */
    @Override
    public void cancel() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    /**
     * Each load gets a fresh callback, so a cancel from an earlier load cannot affect a new one.
     */
    @Override
    public RequestCallback<Integer> getResponseParser() {
        return new RequestCallback<>();
    }

    @Override
    public boolean isCanceled() {
        return pendingRequest == null || pendingRequest.isCanceled();
    }

    /**
     * Blocks until the callback has a result or is canceled. An interruption or a canceled
     * callback ends in RequestException; otherwise returns the response code, or -1 when there was
     * no context.
     */
    public Integer loadNews(RequestCallback<Integer> parser, boolean forceRequest)
            throws RequestException {
        // pendingRequest is set before the request starts, so cancel can reach this load while it
        // waits.
        pendingRequest = parser;
        requestNews(parser);
        // wait needs the callback's monitor. The loop checks the result and the cancel flag again
        // after every wake-up and keeps waiting while neither is set.
        synchronized (parser) {
            try {
                while (parser.getResult() == null && !parser.isCanceled()) {
                    parser.wait();
                }
            } catch (InterruptedException e) {
                throw new RequestException();
            }
        }

        // A cancel that arrives after a result has been set still ends in RequestException.
        if (parser.isCanceled()) {
            throw new RequestException();
        }

        return parser.getResult();
    }

    @Override
    public int getContainerMaxHeight() {
        return getResources().getDimensionPixelSize(
                R.dimen.gjj_home_house_containor_height);
    }

    @Override
    public int getContainerHeight() {
        // Returns the raw layout height, which can be MATCH_PARENT or WRAP_CONTENT rather than
        // pixels if no exact height has been set.
        return newsContainer.getLayoutParams().height;
    }

    @Override
    public void setContainerHeight(int height) {
        // The params are reassigned so the view lays itself out again with the new height.
        ViewGroup.LayoutParams layoutParams = newsContainer.getLayoutParams();
        layoutParams.height = height;
        newsContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void setHouseContentHeight(int height) {
        ViewGroup.LayoutParams layoutParams = houseContent.getLayoutParams();
        layoutParams.height = height;
        houseContent.setLayoutParams(layoutParams);
    }

    @Override
    public void setHouseDesc(String desc) {
        houseDesc.setText(desc);
    }

    /**
     * The cast requires the eye view's parent to be a FrameLayout. The mouse view below has the
     * same requirement.
     */
    @Override
    public FrameLayout.LayoutParams getHouseEyeParams() {
        return (FrameLayout.LayoutParams) houseEye.getLayoutParams();
    }

    @Override
    public FrameLayout.LayoutParams getHouseMouseParams() {
        return (FrameLayout.LayoutParams) houseMouse.getLayoutParams();
    }
}
