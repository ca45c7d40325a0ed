/*
 * Shows the user's deposit records as a paged list with pull-to-refresh and load-more, fetching 15
 * records per request. A refresh requests page 1 and resets the stored page counter, while
 * load-more asks for the page after the one last reported by the server. Each response's page
 * block replaces recordCount, which is passed back to the refresh layout to finish its indicator.
 * Parse errors and failed codes go through one failure path that chooses between the list and the
 * empty view. A refresh event from the event bus starts a new refresh.
 */
package com.lormevio.funds;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.adapter.PaymentRecordAdapter;
import com.lormevio.busevents.PaymentRecordsRefreshEvent;
import com.lormevio.data.PaymentRecordData;
import com.lormevio.data.RecordCount;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.RefreshLayout;
import com.lormevio.ui.loadMore.LoadMoreListener;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.NetworkUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRecordsActivity extends BaseActivity {
    private RefreshLayout refreshLayout;
    private PaymentRecordAdapter adapter;
    private ListView listView;
    private View emptyView;
    /**
     * Last page information reported by the server; load-more reads its pn, a refresh replaces it
     * with defaults, and each successful parse overwrites it.
     */
    private RecordCount recordCount = new RecordCount();//初始化为默认值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_records);
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("我的缴存");
        setSupportActionBar(toolbar);
    }

    private void initViews() {
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRecords(false);//刷新
            }
        });
        refreshLayout.setLoadMoreHandler(new LoadMoreListener() {
            @Override
            public void onLoadMore(RecordCount currentPage) {
                loadRecords(true);//加载更多
            }
        });
        refreshLayout.startRefresh();//自动刷新
        adapter = new PaymentRecordAdapter(getLayoutInflater());
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        emptyView = findViewById(R.id.include_empty_payment);
        TextView tvStart = (TextView) findViewById(R.id.tv_payment_bottom);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(PaymentStep1Activity.class);//启动第一步页面
                // The list is closed so that going back from the first step does not return to
                // these records.
                finish();//当前页面移除栈
            }
        });
    }

    private void loadRecords(final boolean loadMore) {
        // When offline, the running indicator is finished with the unchanged counter, so the page
        // number does not advance.
        if (!NetworkUtil.isConnected()) {//网络未连接
            if (!loadMore) {
                refreshLayout.finishRefresh(recordCount);
            } else {
                refreshLayout.finishLoadMore(recordCount);
            }
            showToast(R.string.gjj_network_not_connected);
            return;
        }
        final int pn;
        if (loadMore) {
            // Example: a refresh that returned page pn "1" of tp "3" leads the next load-more to
            // request pn 2.
            pn = recordCount.getPn() + 1;//页码加1
        } else {
            pn = 1;
            // The counter is reset before the request, so a failed refresh leaves it at defaults
            // and the next load-more requests the page after the default one.
            recordCount = new RecordCount();//创建新的
        }
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("pn", String.valueOf(pn));
        params.add("ps", String.valueOf(15));
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getPaymentRecordsUrl(), params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg requestMsg) {
                if (requestMsg.getCode() == 1) {
                    List<PaymentRecordData> records = new ArrayList<>();
                    try {
                        JSONObject results = requestMsg.getResult().optJSONObject("results");
                        // A missing or empty results object, or one without a data array or page
                        // object, goes down the failure path rather than showing an empty list.
                        if (results != null && results.length() > 0 && results.optJSONArray("data") != null
                                && results.optJSONObject("page") != null) {
                            JSONArray dataArray = results.optJSONArray("data");
                            JSONObject pageInfo = results.optJSONObject("page");//分页信息
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = (JSONObject) dataArray.get(i);
                                PaymentRecordData record = new PaymentRecordData();
                                record.fromJson(item);
                                records.add(record);
                            }
                            // Page fields are read as strings and converted below; a missing or
                            // non-numeric field makes Integer.valueOf throw NumberFormatException,
                            // which the catch turns into a failure.
                            String tr = pageInfo.optString("tr");//总记录数
                            String tp = pageInfo.optString("tp");//总页数
                            String currentPn = pageInfo.optString("pn");//当前页码
                            RecordCount count = new RecordCount();
                            count.setPn(Integer.valueOf(currentPn));
                            count.setTp(Integer.valueOf(tp));
                            count.setTr(Integer.valueOf(tr));
                            // Stored before finishing the indicator, so the next load-more
                            // continues from the page the server reported rather than the page
                            // requested.
                            recordCount = count;
                            if (loadMore) {
                                refreshLayout.finishLoadMore(count);
                            } else {
                                refreshLayout.finishRefresh(count);
                            }
                            adapter.setData(records, loadMore);
                            // Emptiness is judged from what the adapter holds after setData, not
                            // from this page alone.
                            setEmptyState(adapter.isEmpty());//空状态
                        } else {
                            onLoadFailed(loadMore);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // Bad JSON or bad page numbers show a generic toast, then take the same
                        // failure path as a non-1 response code.
                        showToast(getString(R.string.gjj_friendly_error_toast));
                        onLoadFailed(loadMore);
                    }
                } else {//请求失败
                    // Any code other than 1 is a failed request; the server description is shown
                    // before falling back to the failure path.
                    showToast(requestMsg.getDesc(), R.string.gjj_friendly_error_toast);
                    onLoadFailed(loadMore);
                }
            }
        });
    }

    private void onLoadFailed(boolean loadMore) {
        // A failed refresh shows the empty view; a failed load-more keeps the records shown.
        setEmptyState(!loadMore || adapter.isEmpty());//空状态
        if (loadMore) {//加载更多失败
            refreshLayout.finishLoadMore(-1, null);
        } else {
            refreshLayout.finishRefresh(null);
        }
    }

    //设置空状态
    private void setEmptyState(boolean empty) {
        // The list and the empty view are never visible at the same time.
        refreshLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the list when a PaymentRecordsRefreshEvent arrives.
     */
    @Subscribe
    public void onPaymentRecordsRefreshEvent(PaymentRecordsRefreshEvent event) {
        refreshLayout.startRefresh();
    }
}
