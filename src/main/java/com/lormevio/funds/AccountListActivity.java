/*
 * Lists the user's bound accounts and lets them switch to one. onCreate reads an optional
 * business-type filter from the Intent, connects a ListView to an adapter over the accounts list
 * and loads accounts with a form POST. The callback clears and refills that list with accounts
 * matching the filter, then refreshes the adapter. Tapping a row stores its business type in
 * preferences, posts a BusEvent, opens GjjQueryActivity for that account and closes this screen,
 * while the add button opens AddAccountActivity for the current city.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.busevents.BusEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.GjjDefaultUserData;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 已绑定的账户：点击切换当前账户；记录当前选中的业务类型（0 公积金，1 社保，-1 未选）
 */
public class AccountListActivity extends BaseActivity {
    /**
     * Preference key for the business type of the account last switched to.
     */
    private static final String SELECTED_BUSINESS_TYPE = "SELECTED_BUSINESS_TYPE";

    /**
     * Filled only by loadAccounts' callback and read by the adapter; it is final, so it is cleared
     * and refilled, never replaced.
     */
    private final List<GjjDefaultUserData.AccountInfoEntity> accounts = new ArrayList<>();
    private AccountAdapter adapter;
    /**
     * Filter taken from the Intent: -1 shows every account, any other value only accounts of that
     * type.
     */
    private int businessType;

    /**
     * Reads the stored type from PrefUtils, returning -1 when none has been saved.
     */
    public static int getSelectedBusinessType(Context context) {
        return PrefUtils.getInt(SELECTED_BUSINESS_TYPE, -1);
    }

    /**
     * switchTo calls this on every pick, so getSelectedBusinessType returns the type of the
     * account last chosen.
     */
    public static void setSelectedBusinessType(Context context, int businessType) {
        PrefUtils.putInt(SELECTED_BUSINESS_TYPE, businessType);
    }

    /**
     * Opens the list filtered by businessType; pass -1 to show all accounts.
     */
    public static void openAccountList(Context context, int businessType) {
        Intent intent = new Intent(context, AccountListActivity.class);
        intent.putExtra("PARAM_DEFAULT_BUSINESS_TYPE", businessType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);
        // A missing extra defaults to -1, the no-filter case.
        businessType = getIntent().getIntExtra("PARAM_DEFAULT_BUSINESS_TYPE", -1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_account_list_title);
        setSupportActionBar(toolbar);
        ListView list = (ListView) findViewById(R.id.account_list);
        // The empty view shows whenever the adapter has no rows, including before the first
        // response arrives and after a failed load.
        list.setEmptyView(findViewById(R.id.account_list_empty));
        adapter = new AccountAdapter();
        list.setAdapter(adapter);
        // Only the add button goes through onClick; rows get their own listeners in getView.
        registerClickListeners(new int[]{R.id.account_add});
        loadAccounts();
    }

    private void loadAccounts() {
        showLoadingDialog();
        // Posts with no form fields; the loading dialog stays up until the callback dismisses it.
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getDefaultUserDataUrl(), null, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                dismissLoadingDialog();
                // Cleared before the code is checked, so a failed reload shows an empty list
                // rather than old accounts.
                accounts.clear();
                if (msg.getCode() == 1 && msg.getResult() != null) {
                    // The accounts come from the response's results object, which is turned into
                    // text and mapped to GjjDefaultUserData.
                    GjjDefaultUserData data = JsonUtils.fromJson(
                            String.valueOf(msg.getResult().optJSONObject("results")), GjjDefaultUserData.class);
                    if (data != null && data.getAccountList() != null) {
                        for (GjjDefaultUserData.AccountInfoEntity account : data.getAccountList()) {
                            // For example, filter 1 keeps only accounts whose type is 1, while -1
                            // keeps them all.
                            if (businessType == -1 || account.getBusinessType() == businessType) {
                                accounts.add(account);
                            }
                        }
                    }
                } else if (msg.getCode() != 9009) {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                }
                // Runs on every outcome, so the list view matches the cleared or refilled
                // accounts.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_add) {
            // Opens the social-security tab first only when this list is filtered to type 1,
            // otherwise the provident-fund tab; -1 enforces no type, so both tabs stay available.
            startActivity(AddAccountActivity.newIntent(this, AppUtils.getCityCode(),
                    businessType == 1 ? 1 : 0, -1));
        }
    }

    /**
     * Saves the type, posts the switch on the bus with type, account and address code, opens the
     * query screen for that account, then finishes so Back does not return to this list.
     */
    private void switchTo(GjjDefaultUserData.AccountInfoEntity account) {
        setSelectedBusinessType(this, account.getBusinessType());
        BusProvider.getBus().post(new BusEvent(account.getBusinessType(), account.getCaccount(), account.getCaddressCode()));
        startActivity(GjjQueryActivity.newAccountIntent(this, account.getCaccount(), account.getCaddressCode(),
                account.getBusinessType()));
        finish();
    }

    private class AccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public GjjDefaultUserData.AccountInfoEntity getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given and inflates a row only for a new view.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(AccountListActivity.this).inflate(R.layout.list_account_item, parent, false);
            // Final so the listener below captures this row's account; the listener is set again
            // on every bind, so a recycled view always switches to its current account. The title
            // shows 社保 for type 1 and 公积金 for any other type.
            final GjjDefaultUserData.AccountInfoEntity account = accounts.get(position);
            ((TextView) view.findViewById(R.id.account_item_title)).setText(
                    (account.getBusinessType() == 1 ? "社保" : "公积金") + " · " + account.getCaddressName());
            ((TextView) view.findViewById(R.id.account_item_detail)).setText(
                    account.getCrealName() + "  " + account.getCaccount());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTo(account);
                }
            });
            return view;
        }
    }
}
