/*
 * Shows tax results for a new home, followed by a fixed table of rates. createIntent packs one
 * double under the key that parseIntent reads into houseArea. onCreate binds views, and
 * populateResults formats that number into the total and deed-tax lines and then fills mFormView.
 * The stamp-tax line uses a fixed string with no number.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lormevio.fundnj.R;
import com.lormevio.ui.customview.FormView;
import com.lormevio.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewHouseCalculatorResultActivity extends BaseActivity {
    @BindView(R.id.tv_total_tax)
    TextView mTotalTax;

    @BindView(R.id.tv_deed_tax)
    TextView mDeedTaxTv;

    @BindView(R.id.tv_stamp_tax)
    TextView mStampTaxTv;

    @BindView(R.id.form_view)
    FormView mFormView;

    /**
     * Set only in parseIntent, from the extra written by createIntent, and 0.0 when that extra is
     * absent. The calculator screen passes its computed tax here.
     */
    private double houseArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_house_calc_result);
        ButterKnife.bind(this);
        setupToolbar();
        setupPlaceholder();
        populateResults();
    }

    @Override
    protected void parseIntent(Intent intent) {
        super.parseIntent(intent);
        // The key must match the one in createIntent, or the default 0.0 is read.
        houseArea = intent.getDoubleExtra("INTENT_KEY_HOUSE_AREA", 0.0);
    }

    public static Intent createIntent(Context context, double houseArea) {
        Intent intent = new Intent(context, NewHouseCalculatorResultActivity.class);
        intent.putExtra("INTENT_KEY_HOUSE_AREA", houseArea);
        return intent;
    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.activity_title_new_house));
        setSupportActionBar(toolbar);
    }

    private void setupPlaceholder(){

    }

    /**
     * The figure is cast to int before formatting, so the fraction is dropped: 15000.75 shows as
     * 15000. The arrays given to buildSpannable are parallel: two substrings, two colors and two
     * sizes.
     */
    private void populateResults(){
        //total tax
        SpannableStringBuilder spannable = StringUtils.buildSpannable(
                this, getString(R.string.total_tax_cost_suf, (int) houseArea),
                new String[]{getString(R.string.gjj_money_unit), getString(R.string.total_tax_cost)},
                new int[]{R.color.black_2c2c2c, R.color.gray_777777},
                new int[]{R.dimen.gjj_ts_big,R.dimen.gjj_ts_small});
        mTotalTax.setText(spannable);
        //deed tax
        String str = getString(R.string.total_tax_deed_suf, (int) houseArea);
        mDeedTaxTv.setText(StringUtils.buildSpannable(
                this, str,
                getString(R.string.tax_deed), R.color.blue_3591fc,
                R.dimen.gjj_ts_small));
        mStampTaxTv.setText(StringUtils.buildSpannable(
                this, getString(R.string.no_levy_tax_stamp),
                getString(R.string.tax_stamp), R.color.blue_3591fc,
                R.dimen.gjj_ts_small));
        //table
        int headBg = ContextCompat.getColor(this, R.color.gray_fbfbfb);
        List<FormView.Row> rows = new ArrayList<>();
        // Header cells and every other body row use headBg, which gives the table alternating
        // stripes.
        rows.add(new FormView.Row(Arrays.asList(
                new FormView.Cell("购房情况", headBg),
                new FormView.Cell("建筑面积", headBg),
                new FormView.Cell("税率", headBg)
        )));
        // The first cell carries 1.0F and 3.0F, and the two rows after it begin with an empty cell
        // given 0.0F, 0.0F; the 3 matches the three first-home rows grouped under it.
        rows.add(new FormView.Row(Arrays.asList(
                new FormView.Cell("首套房", 1.0F, 3.0F),
                new FormView.Cell("90平以下"),
                new FormView.Cell("1%")
        )));
        rows.add(new FormView.Row(Arrays.asList(
                new FormView.Cell("", 0.0F, 0.0F),
                new FormView.Cell("90(含)-144平", headBg),
                new FormView.Cell("1.5%", headBg)
        )));
        rows.add(new FormView.Row(Arrays.asList(
                new FormView.Cell("", 0.0F, 0.0F),
                new FormView.Cell("144平以上"),
                new FormView.Cell("1.5%")
        )));
        // Second homes are grouped the same way, with 2.0F matching their two rows. These rates
        // agree with computeTax in the calculator: 1% under 90, then 1.5% for a first home and 2%
        // otherwise.
        rows.add(new FormView.Row(Arrays.asList(
                new FormView.Cell("二套房", 1.0F, 2.0F),
                new FormView.Cell("90平以下", headBg),
                new FormView.Cell("1%", headBg)
        )));
        rows.add(new FormView.Row(Arrays.asList(
                new FormView.Cell("", 0.0F, 0.0F),
                new FormView.Cell("90平(含)以上"),
                new FormView.Cell("2%")
        )));
        mFormView.setData(rows);
    }
}
