package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lormevio.data.PolicyNewsData;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.JsonUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个分类（0 资讯，1 政策）的文章列表，滑到底加载下一页
 */
public class PolicyNewsActivity extends BaseActivity {
    private static final int PAGE_SIZE = 15;
    private static final String SITE = "http://portal.example";

    private final List<PolicyNewsData> items = new ArrayList<>();
    private NewsAdapter adapter;
    private String category;
    private int page;
    private int totalPages = 1;
    private boolean loading;

    public static Intent newIntent(Context context, String category) {
        Intent intent = new Intent(context, PolicyNewsActivity.class);
        intent.putExtra("PARAM_CATEGORY", category);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_news);
        category = getIntent().getStringExtra("PARAM_CATEGORY");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title());
        setSupportActionBar(toolbar);
        ListView list = (ListView) findViewById(R.id.news_list);
        adapter = new NewsAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (total > 0 && first + visible >= total) {
                    loadPage();
                }
            }
        });
        loadPage();
    }

    private String title() {
        return "1".equals(category) ? "政策" : "资讯";
    }

    private void loadPage() {
        if (loading || page >= totalPages) {
            return;
        }
        loading = true;
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("articleType", category == null ? "0" : category);
        params.add("pn", String.valueOf(page + 1));
        params.add("ps", String.valueOf(PAGE_SIZE));
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getNewsListUrl(), params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                loading = false;
                JSONObject results = msg.getCode() == 1 && msg.getResult() != null
                        ? msg.getResult().optJSONObject("results") : null;
                if (results == null) {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                    totalPages = page;
                    return;
                }
                List<PolicyNewsData> data = JsonUtils.parseList(String.valueOf(results.optJSONArray("data")),
                        PolicyNewsData.class);
                JSONObject pageInfo = results.optJSONObject("page");
                page = pageInfo == null ? page + 1 : pageInfo.optInt("pn", page + 1);
                totalPages = pageInfo == null ? page : pageInfo.optInt("tp", page);
                if (data != null) {
                    items.addAll(data);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private class NewsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PolicyNewsData getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : LayoutInflater.from(PolicyNewsActivity.this)
                    .inflate(R.layout.list_policy_news_home_item, parent, false);
            final PolicyNewsData item = items.get(position);
            SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.notice_thumbnails_img);
            if (TextUtils.isEmpty(item.getImg())) {
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
                img.setImageURI(Uri.parse(SITE + item.getImg()));
            }
            ((TextView) view.findViewById(R.id.notice_subtitle)).setText(item.getNtitle());
            ((TextView) view.findViewById(R.id.notice_date)).setText(item.getNdate());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.getArcurl())) {
                        WebActivity.start(PolicyNewsActivity.this, title(), SITE + item.getArcurl());
                    }
                }
            });
            return view;
        }
    }
}
