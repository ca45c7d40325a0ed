/*
 * Shows the deposit business guide: a tab strip of guide titles above a web view that loads the
 * selected guide's link, plus a start button that leads into the first payment step. On creation,
 * when needLoadData() allows it, guide items are posted for with measuresType 2. A success
 * response fills guideItems, builds tabs from the named items and loads the first one. A failure
 * or an empty list switches to the empty image. Tab selections come back through onTitleSelected
 * and index into guideItems, so that list must stay aligned with the tabs.
 */
package com.lormevio.funds;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.common.webview.SimpleWebView;
import com.lormevio.data.CalcGuideItemData;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.LormevioSwitchTitle;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.LoginDialogs;
import com.lormevio.util.StringUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 缴存业务指南页面
 */
public class PaymentGuideActivity extends BaseActivity implements LormevioSwitchTitle.OnTitleSelectListener {
	/**
	 * Tab strip that receives the titles in setParams and reports selections to this activity as
	 * onTitleSelected.
	 */
	private LormevioSwitchTitle titleView;
	private SimpleWebView webView;
	private ImageView emptyImage;//空页面
	/**
	 * First holds the whole parsed list, then is replaced by only the named items so that tab i
	 * maps to element i.
	 */
	private List<CalcGuideItemData> guideItems;//各个选项卡的引导

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_guide);
		initToolbar();
		initViews();
		if (needLoadData()) {
			loadGuideItems();//加载数据
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is emptied and destroyed with the activity, so nothing may load into it
		// after this point.
		webView.removeAllViews();
		webView.destroy();
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.forum_capture_guide_title);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gjj_white));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.gray_777777));
		toolbar.setNavigationIcon(R.drawable.arrow_left_gray);
		setSupportActionBar(toolbar);
	}

	private void initViews() {
		TextView tvStart = (TextView) findViewById(R.id.payment_guide_submit);
		tvStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty stored appId counts as logged out: the user gets a toast and the login
				// dialog instead of the first payment step.
				if (TextUtils.isEmpty(AppUtils.getLocalValue("appId"))) {//没登录跳转登录页面
					showToast(getString(R.string.gjj_oprate_afterlogin));
					LoginDialogs.showLoginDialog(getSupportFragmentManager(), LoginDialogs.LoginBoxType.NORMAL_LOGIN_BOX, "", null, false);
				} else {
					openActivity(PaymentStep1Activity.class);//启动第一步页面
				}
			}
		});
		titleView = (LormevioSwitchTitle) findViewById(R.id.title_loan_state);
		webView = (SimpleWebView) findViewById(R.id.deposite_web_view);
		webView.setShareEnable(this);
		emptyImage = (ImageView) findViewById(R.id.iv_empty_data);
	}

	//加载数据
	private void loadGuideItems() {
		showProgress();
		FormEncodingBuilder params = new FormEncodingBuilder();
		params.add("measuresType", "2");//缴存业务指南
		OkHttpUtils.postForm(this, ApiConfig.getInstance().getGuideItemsUrl(), params, new ResponseCallback() {
			@Override
			public void onResponse(RequestMsg requestMsg) {
				hideProgress();
				// Only code 1 counts as success; results.data is then parsed into guide items, and
				// any other code shows the server description and the empty state.
				if (requestMsg.getCode() == 1) {
					JSONObject results = JsonUtils.getJsonObject(requestMsg.getResult(), new String[]{"results"});
					guideItems = JsonUtils.parseList(JsonUtils.getJsonArray(results, "data"), CalcGuideItemData.class);
					if (CollectionUtils.isEmpty(guideItems)) {
						setEmptyState(true);//空状态
					} else {
						setEmptyState(false);
						showGuideTitles(guideItems);
						// With at least one named item this is the first tab; when no item has a
						// name the tab strip is hidden and index 0 of the unfiltered list is
						// loaded instead.
						loadGuideItem(0);
					}
				} else {
					showToast(requestMsg.getDesc(), R.string.gjj_friendly_error_toast);
					setEmptyState(true);
				}
			}
		});
	}

	//显示引导页面对应的标题
	private void showGuideTitles(List<CalcGuideItemData> guideItems) {
		List<String> titles = new ArrayList<>();
		List<CalcGuideItemData> titledItems = new ArrayList<>();
		for (CalcGuideItemData guideItem : guideItems) {
			// Null items and items without a name get no tab, and no position among the tabs.
			if (guideItem != null && StringUtils.isNotEmpty(guideItem.lname)) {
				titles.add(guideItem.lname);
				titledItems.add(guideItem);
			}
		}
		if (CollectionUtils.isEmpty(titles)) {//没有标题则不显示
			titleView.setVisibility(View.GONE);
		} else {
			// Keeps indices matched to tabs, for example items [A, unnamed, C] give tabs A and C,
			// and selecting tab 1 loads C rather than the unnamed item.
			this.guideItems = titledItems;
			titleView.setParams(titles, this);//初始化标题
		}
	}

	@Override
	public void onTitleSelected(int index) {//选中一个标签
		loadGuideItem(index);//加载引导页面
	}

	//加载引导页面
	private void loadGuideItem(int index) {
		// An index past the end is ignored. An item without a link leaves the previously loaded
		// page on screen.
		if (index < guideItems.size()) {
			CalcGuideItemData item = guideItems.get(index);
			if (item != null && StringUtils.isNotEmpty(item.llink)) {
				webView.loadUrl(item.llink);
				// The share target follows the loaded page, so sharing always refers to the guide
				// currently shown.
				webView.setShareUrl(item.llink);
			}
		}
	}

	//设置空状态
	private void setEmptyState(boolean empty) {
		// The tab strip and web view hide together and the empty image takes their place, or the
		// reverse.
		int visibility = empty ? View.GONE : View.VISIBLE;
		titleView.setVisibility(visibility);
		webView.setVisibility(visibility);
		emptyImage.setVisibility(empty ? View.VISIBLE : View.GONE);
	}
}
