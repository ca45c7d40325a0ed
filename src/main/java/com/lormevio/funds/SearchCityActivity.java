/*
 * Lets the user filter a city list passed in through the intent and pick one, then sends the
 * choice to the screen the search was opened for. handleIntent stores the list and two mode flags,
 * and initViews uses the flags to choose the hint text. SearchTextWatcher passes each edit to
 * CityAdapter.search, and onCityClick routes the chosen city. Both destinations receive it as the
 * CITY_SELECT extra, and this screen then finishes.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.data.SupportCity;
import com.lormevio.fundnj.R;
import com.lormevio.listadapter.CityAdapter;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.StringUtils;

import java.util.ArrayList;

public class SearchCityActivity extends BaseActivity implements CityAdapter.OnCityClickListener {
    /**
     * 拉起城市搜索列表页面标识
     */
    private int fromType;
    private ListView resultList;
    private EditText searchInput;
    private TextView cancelView;
    private ImageView clearButton;
    private CityAdapter cityAdapter;
    private TextView emptyView;
    /**
     * Full candidate list from the CITY_LIST extra; every search filters this same list.
     */
    private ArrayList<SupportCity.ListEntity> cityList;
    /**
     * 0 puts the first business name in the hint and any other value puts the second; only used
     * when fromType is 1.
     */
    private int businessType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_city);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        initViews();
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // initViews reads fromType and businessType, so these extras must be read before it runs;
        // a missing int extra gives 0, the home-screen mode.
        cityList = (ArrayList<SupportCity.ListEntity>) intent.getSerializableExtra("CITY_LIST");
        fromType = intent.getIntExtra("CITY_SEARCH_FROM", 0);
        businessType = intent.getIntExtra("PARAM_DEFAULT_BUSINESS_TYPE", 0);
    }

    private void initViews() {
        cancelView = (TextView) findViewById(R.id.tv_search_cancel);
        cancelView.setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.iv_clear_text);
        clearButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.et_search_city);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        String businessName = businessType == 0 ? "公积金" : "社保";
        String searchHint = getString(R.string.city_orgs_search_hint, businessName);
        // With fromType 1, the hint names the business through the city_orgs_search_hint format;
        // otherwise the generic city hint is used.
        searchInput.setHint(fromType == 1 ? searchHint : getString(R.string.city_search_hint));
        resultList = (ListView) findViewById(R.id.lv_search_result);
        cityAdapter = new CityAdapter(this, R.layout.list_simple_item);
        cityAdapter.setOnCityClickListener(this);
        resultList.setAdapter(cityAdapter);
        emptyView = (TextView) findViewById(R.id.tv_search_city_empty);
        // setEmptyView lets the list show this view when the adapter is empty, but it is hidden
        // here so nothing shows before the first search.
        resultList.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_search_cancel:
                // The keyboard is hidden before the screen closes.
                CollectionUtils.hideSoftInput(cancelView);
                this.finish();
                break;
            case R.id.iv_clear_text:
                // Clearing the text fires onTextChanged, which hides the clear button and empties
                // the results.
                searchInput.setText("");
                break;
        }
    }

    @Override
    public void onCityClick(SupportCity.ListEntity city) {
        // fromType 0 goes to the home screen and 1 goes to adding an account; any other value
        // ignores the click, and the screen stays open.
        switch (fromType) {
            case 0:
                openHomeWithCity(city);
                break;
            case 1:
                openAddAccount(city);
                break;
        }
    }

    private void openHomeWithCity(SupportCity.ListEntity selectedCity) {
        Intent intent = new Intent(this, FundHomeActivity.class);
        intent.putExtra("CITY_SELECT", selectedCity);
        startActivity(intent);
        this.finish();
    }

    private void openAddAccount(SupportCity.ListEntity selectedCity) {
        Intent intent = new Intent(this, AddAccountActivity.class);
        // Sets CITY_SEARCH_FROM to 1 on the outgoing intent, the same key this screen reads for
        // its own mode.
        intent.putExtra("CITY_SEARCH_FROM", 1);
        intent.putExtra("CITY_SELECT", selectedCity);
        startActivity(intent);
        this.finish();
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Emptiness is checked on the raw text, but the search uses the trimmed text. Empty
            // input clears the results and hides the empty view instead of searching.
            if (StringUtils.isEmpty(s.toString())) {
                clearButton.setVisibility(View.GONE);
                cityAdapter.clearResults();
                emptyView.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
                cityAdapter.search(cityList, s.toString().trim());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
