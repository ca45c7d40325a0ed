package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;
import com.lormevio.util.NumberUtils;

/**
 * 公积金贷款额度测算：按账户余额和月缴存额估算可贷额度，结果保存给贷款指南显示
 */
public class LoanCalcActivity extends BaseActivity {

    public enum CalcType {
        LoanCalc
    }

    /** 余额倍数与单笔贷款上限（元） */
    private static final int BALANCE_MULTIPLE = 15;
    private static final double MAX_LOAN = 1200000;
    /** 五年以上公积金贷款年利率 */
    private static final double YEAR_RATE = 0.031;

    private EditText balanceEdit;
    private EditText depositEdit;
    private EditText yearsEdit;
    private TextView resultText;

    public static Intent getStartIntent(Context context, CalcType type) {
        Intent intent = new Intent(context, LoanCalcActivity.class);
        intent.putExtra("PARAM_CALC_TYPE", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_calc);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_loan_calc_title);
        setSupportActionBar(toolbar);
        balanceEdit = (EditText) findViewById(R.id.calc_balance);
        depositEdit = (EditText) findViewById(R.id.calc_monthly_deposit);
        yearsEdit = (EditText) findViewById(R.id.calc_years);
        resultText = (TextView) findViewById(R.id.calc_result);
        registerClickListeners(new int[]{R.id.calc_submit});
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.calc_submit) {
            return;
        }
        float balance = NumberUtils.parseFloat(balanceEdit.getText().toString(), -1);
        float deposit = NumberUtils.parseFloat(depositEdit.getText().toString(), -1);
        int years = NumberUtils.parseIntOrDefault(yearsEdit.getText().toString(), 0);
        if (balance < 0 || deposit < 0 || years < 1 || years > 30) {
            showToast(R.string.gjj_loan_calc_input_error);
            return;
        }
        long amount = estimate(balance, deposit, years);
        String result = String.valueOf(amount);
        AppUtils.setLocalValue("LOCAL_LOAN_CALC_RESULT_KEY_" + AppUtils.getCityCode(), result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UPDATE_LOAN_GUIDE_VIRSUAL_STATE"));
        resultText.setText(amount == 0 ? getString(R.string.gjj_loan_guide_money_insufficient)
                : getString(R.string.gjj_loan_guide_can_loan_money_desc, result));
    }

    /**
     * 可贷额度（元，取整到千元）：不超过余额的 15 倍、上限，以及月供不超过月收入一半所能贷到的金额
     * （月收入按月缴存额为收入的 24% 推算，等额本息）。无余额或无缴存时为 0。
     */
    static long estimate(double balance, double monthlyDeposit, int years) {
        if (balance <= 0 || monthlyDeposit <= 0) {
            return 0;
        }
        double monthlyPay = monthlyDeposit / 0.24 / 2;
        double r = YEAR_RATE / 12;
        int n = years * 12;
        double byIncome = monthlyPay * (Math.pow(1 + r, n) - 1) / (r * Math.pow(1 + r, n));
        double amount = Math.min(Math.min(balance * BALANCE_MULTIPLE, MAX_LOAN), byIncome);
        return (long) Math.floor(amount / 1000) * 1000;
    }
}
