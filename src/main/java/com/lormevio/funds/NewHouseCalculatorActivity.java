/*
 * Collects a floor area, a price and whether the home is a first purchase, then computes a tax and
 * opens the result screen with it. The picker dialog writes the chosen label into mHouseTypeTv,
 * and calcClick later compares that text with the first-house string to pick the rate. calcClick
 * runs validateInput, parses both fields again and calls computeTax, whose result goes to
 * NewHouseCalculatorResultActivity.createIntent.
 */
package com.lormevio.funds;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lormevio.fundnj.R;
import com.lormevio.ui.guide.GuideButtonClickListener;
import com.lormevio.ui.dialog.SelectorDialog;
import com.lormevio.util.NumberUtils;

import java.util.Arrays;

public class NewHouseCalculatorActivity extends BaseActivity {
    @BindView(R.id.et_house_area)
    EditText mHouseAreaEt;
    @BindView(R.id.et_house_price)
    EditText mHousePriceEt;
    @BindView(R.id.tv_house_type)
    TextView mHouseTypeTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_house_calc);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Binding must follow setContentView, because the bound views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);
        setupToolbar();
    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.activity_title_new_house));
        setSupportActionBar(toolbar);
    }

    @OnClick(R.id.panel_buyer_house_type)
    public void houseTypeClick(){
        showHouseTypePicker();
    }

    private void showHouseTypePicker() {
        SelectorDialog dialog = new SelectorDialog<>(this);

        // The listener below reads only each item's label, so the ids "0" and "1" play no part in
        // the result.
        dialog.setItems(Arrays.asList(
                new SelectorDialog.Item("0", getString(R.string.first_house)),
                new SelectorDialog.Item("1", getString(R.string.not_first_house))));
        dialog.setTitle(getString(R.string.if_first_house));
        dialog.setOnItemClickListener(new GuideButtonClickListener<SelectorDialog.Item>() {
            @Override
            public void onButtonClick(View view, SelectorDialog.Item data) {
                mHouseTypeTv.setText(data.getLabel());
            }
        });
        dialog.show();
    }

    @OnClick(R.id.tv_calc)
    public void calcClick(){
        if (validateInput()){
            float houseArea = NumberUtils.parseFloat(mHouseAreaEt.getText().toString().trim(), 0.0F);
            float housePrice = NumberUtils.parseFloat(mHousePriceEt.getText().toString().trim(), 0.0F);
            // Until a choice is made, this depends on the text the layout gives mHouseTypeTv, and
            // any text other than the first-house label counts as not first.
            boolean firstHouse = getString(R.string.first_house).equals(mHouseTypeTv.getText());
            // price is entered in units of 10,000 and rounded to whole yuan, so a float such as
            // 123.45 does not lose a yuan
            double tax = computeTax(Math.round(housePrice * 10000.0), houseArea, firstHouse);
            startActivity(NewHouseCalculatorResultActivity.createIntent(this, tax));
        }
    }

    /**
     * Text that cannot be parsed falls back to 0, so it fails the same check as an empty or
     * negative value. Area is checked first, and only one message is shown per attempt.
     */
    private boolean validateInput(){
        float houseArea = NumberUtils.parseFloat(mHouseAreaEt.getText().toString().trim(), 0.0F);
        if (houseArea <= 0.0d){
            showMessage(R.string.hint_et_house_area);
        }else {

            float housePrice = NumberUtils.parseFloat(mHousePriceEt.getText().toString().trim(), 0.0F);
            if (housePrice <= 0.0d){
                showMessage(R.string.hint_et_house_price);
            }else {

                return true;

            }

        }
        return false;
    }

    /**
     * Multiplies the price by a rate chosen from area and house type. Under 90 the rate is 1%
     * either way; from 90 up it is 1.5% for a first home and 2% otherwise. Example: price
     * 1,000,000, area 100, first home gives 15,000.
     */
    private double computeTax(double price, double area, boolean isFirstHouse){
        double current = 0;

        if (area < 90.0d){
            current = price * 0.01;
        }else{
            if (isFirstHouse){
                current = 0.015 * price;
            }else {
                current = 0.02 * price;
            }
        }
        return current;
    }
}
