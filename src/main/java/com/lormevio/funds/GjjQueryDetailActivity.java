/*
 * Detail screen that pages through accounts parsed from a JSON list in the Intent, one
 * GjjDetailFragment per account. Each fragment gets only a position and the business type as
 * arguments. A fragment-lifecycle callback supplies its records, grouped by year, once its view
 * exists. Business type 1 selects the social security title, and any other value selects the fund
 * title.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.lormevio.data.GjjHisData;
import com.lormevio.data.GjjQueryData;
import com.lormevio.fundnj.R;
import com.lormevio.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 缴存明细：每个账户一页，记录按年份分组
 */
public class GjjQueryDetailActivity extends BaseActivity {
    private List<GjjQueryData> accounts;
    private int businessType;

    public static Intent newIntent(Context context, String listJson, int businessType) {
        Intent intent = new Intent(context, GjjQueryDetailActivity.class);
        intent.putExtra("PARAM_ACCOUNT_LIST", listJson);
        intent.putExtra("PARAM_BUSINESS_TYPE", businessType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gjj_query_detail);
        businessType = getIntent().getIntExtra("PARAM_BUSINESS_TYPE", 0);
        accounts = JsonUtils.parseList(getIntent().getStringExtra("PARAM_ACCOUNT_LIST"), GjjQueryData.class);
        // A missing extra or a failed parse leaves an empty list, giving an empty pager instead of
        // a null dereference.
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(businessType == 1 ? R.string.gjj_detail_title_ss : R.string.gjj_detail_title_gjj));
        setSupportActionBar(toolbar);
        final ViewPager pager = (ViewPager) findViewById(R.id.detail_pager);
        // A state pager can destroy and recreate pages. Data is not stored in the fragment; it is
        // pushed again each time a page's view is created.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                GjjDetailFragment fragment = new GjjDetailFragment();
                fragment.setArguments(GjjDetailFragment.createArguments(position, businessType));
                return fragment;
            }

            @Override
            public int getCount() {
                return accounts.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return accounts.get(position).getTitle();
            }
        });
        // Passing false watches only fragments of this manager, not nested children. The data is
        // pushed once the fragment's view exists, so showData can fill its views.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, android.view.View v, Bundle savedInstanceState) {
                if (f instanceof GjjDetailFragment) {
                    // Assumes the POS argument is a valid index into accounts.
                    int pos = f.getArguments().getInt("POS");
                    ((GjjDetailFragment) f).showData(groupByYear(accounts.get(pos).getRecords()));
                }
            }
        }, false);
    }

    /**
     * 按记录日期的年份分组，保持原有顺序
     */
    static LinkedHashMap<String, ArrayList<GjjHisData>> groupByYear(List<GjjHisData> records) {
        // LinkedHashMap keeps groups in the order years first appear. For example, records from
        // years A, B, A give group A with 2 records followed by group B with 1.
        LinkedHashMap<String, ArrayList<GjjHisData>> groups = new LinkedHashMap<>();
        if (records != null) {
            for (GjjHisData record : records) {
                String date = record.getCdate();
                // The key is the first four characters of cdate followed by 年. A null date or one
                // shorter than four characters gives "--年", so all such records share one group.
                String year = (date != null && date.length() >= 4 ? date.substring(0, 4) : "--") + "年";
                ArrayList<GjjHisData> group = groups.get(year);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(year, group);
                }
                group.add(record);
            }
        }
        return groups;
    }
}
