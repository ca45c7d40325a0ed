/*
 * Drives the housing calculators and loan forms as a user would: text is typed into fields,
 * buttons are clicked, and the figures or errors shown are compared with fixed values. Screen
 * changes are followed by reading the started Intent with nextScreen and launching the next screen
 * from it, since launched activities do not chain by themselves. Loan calculator tests first wait
 * until the rate data fetched at start is stored under GET_RATEDATA_FROM_NET.
 */
package com.lormevio.funds;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CalculatorsTest extends AppTestBase {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void homeEntryOpensTheLoanCalculatorWhichComputesBothRepaymentTypes() throws Exception {
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        waitFor(() -> findText(home.getWindow().getDecorView(), "房贷计算器") != null);
        ((View) findText(home.getWindow().getDecorView(), "房贷计算器").getParent()).performClick();
        Intent intent = nextScreen(home);
        assertEquals(LoanCalculatorActivity.class.getName(), intent.getComponent().getClassName());

        final LoanCalculatorActivity calc = launch(LoanCalculatorActivity.class, intent);
        // Waits for the rate data fetched at start to be stored before any calculation is
        // submitted.
        waitFor(() -> !AppUtils.getLocalValue("GET_RATEDATA_FROM_NET").isEmpty());
        type(calc, R.id.gjj_amount_edit, "100");
        type(calc, R.id.gjj_years_edit, "31");
        calc.findViewById(R.id.loan_gjj_resubmit).performClick();
        // 31 years is over the limit, and the error is set on the years field itself.
        assertEquals("贷款年限不能大于30年！", ((EditText) calc.findViewById(R.id.gjj_years_edit)).getError().toString());

        type(calc, R.id.gjj_years_edit, "20");
        calc.findViewById(R.id.loan_gjj_resubmit).performClick();
        // These figures fit an amount of 100 × 10,000 = 1,000,000 at 3.1% a year over 240 months
        // with equal monthly payments: 5596.17 a month, 1343080.55 in all.
        assertEquals("1343080.55", text(calc, R.id.gjj_replayment_amount));
        assertEquals("240", text(calc, R.id.gjj_replayment_month));
        assertEquals("5596.17", text(calc, R.id.gjj_replayment_first));

        calc.findViewById(R.id.gjj_replayment_layout).performClick();
        Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = ((android.support.v7.app.AlertDialog) picker).getListView();
        // Row 1 of the repayment picker gives equal principal. The first month is 1,000,000 / 240
        // + 1,000,000 × 0.031 / 12 = 4166.67 + 2583.33 = 6750.00, and the interest is 2583.33 ×
        // 241 / 2 = 311291.67.
        items.performItemClick(items.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        calc.findViewById(R.id.loan_gjj_resubmit).performClick();
        assertEquals("6750.00", text(calc, R.id.gjj_replayment_first));
        assertEquals("311291.67", text(calc, R.id.gjj_replayment_interest));
    }

    @Test
    public void newHouseTaxKeepsEveryYuanOfADecimalPrice() throws Exception {
        final NewHouseCalculatorActivity calc = launch(NewHouseCalculatorActivity.class, null);
        calc.findViewById(R.id.tv_calc).performClick();
        // Submitting the empty form is refused, with the area hint shown as a toast.
        assertEquals(calc.getString(R.string.hint_et_house_area), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        type(calc, R.id.et_house_area, "80");
        type(calc, R.id.et_house_price, "123.45");
        calc.findViewById(R.id.tv_calc).performClick();
        Intent result = nextScreen(calc);
        NewHouseCalculatorResultActivity shown = launch(NewHouseCalculatorResultActivity.class, result);
        // 12345 is 1% of 123.45 × 10,000 = 1,234,500 yuan, so the decimal part of the price must
        // survive the calculation.
        assertEquals("契税：12345元", text(shown, R.id.tv_deed_tax));
    }

    @Test
    public void loanGuideEstimateIsStoredAndShown() throws Exception {
        final LoanGuideActivity guide = launch(LoanGuideActivity.class, null);
        waitFor(() -> findText(guide.getWindow().getDecorView(), "所需材料") != null);
        assertEquals(guide.getString(R.string.gjj_loan_guide_money_first), text(guide, R.id.iv_loan_money));
        guide.findViewById(R.id.loan_guide_resubmit).performClick();
        LoanCalcActivity estimate = launch(LoanCalcActivity.class, nextScreen(guide));
        type(estimate, R.id.calc_balance, "50000");
        type(estimate, R.id.calc_monthly_deposit, "2400");
        type(estimate, R.id.calc_years, "30");
        estimate.findViewById(R.id.calc_submit).performClick();
        // The estimate is stored under this key. The guide screen, still open, later picks it up
        // and shows it.
        assertEquals("750000", AppUtils.getLocalValue("LOCAL_LOAN_CALC_RESULT_KEY_010"));
        waitFor(() -> text(guide, R.id.iv_loan_money).equals("预计可贷 750000 元"));
    }

    @Test
    public void loanDetailFormChecksThenSubmitsAndConfirms() throws Exception {
        // The form submits with the stored session, so a login is set up first.
        loginAs("13800138000");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LoanFillDetailInfoActivity.class)
                .putExtra("LOAN_APPLY_ID", "A100");
        final LoanFillDetailInfoActivity form = launch(LoanFillDetailInfoActivity.class, start);
        // With nothing filled in, the first check to fail is the city, shown as a toast.
        form.findViewById(R.id.tv_next_step).performClick();
        assertEquals(form.getString(R.string.hint_loan_choose_city),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.form_address).performClick();
        Intent area = nextScreen(form);
        // The area picker's result is handed back by hand as province and city extras, since
        // Robolectric does not deliver results between activities launched this way.
        shadowOf(form).receiveResult(area, android.app.Activity.RESULT_OK,
                new Intent().putExtra("BANK_PROVINCE", "浙江省").putExtra("BANK_CITY", "杭州市"));
        type(form, R.id.et_detail_address, "西湖区文三路1号");
        int[] ids = {R.id.form_marital_status, R.id.form_level_education, R.id.form_school_graduation,
                R.id.form_first_relationship, R.id.form_first_name, R.id.form_first_phone_number,
                R.id.form_second_relationship, R.id.form_second_name, R.id.form_second_phone_number};
        // Every value is valid except the second contact's phone, 12345, so the next submit stops
        // at the phone check.
        String[] values = {"已婚", "本科", "浙江大学", "配偶", "林小红", "13700137000", "同事", "王五", "12345"};
        for (int i = 0; i < ids.length; i++) {
            ((com.lormevio.ui.customview.FormInputView) form.findViewById(ids[i])).setContent(values[i]);
        }
        form.findViewById(R.id.tv_next_step).performClick();
        assertEquals(form.getString(R.string.hint_wrong_phone_number),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        ((com.lormevio.ui.customview.FormInputView) form.findViewById(R.id.form_second_phone_number)).setContent("13600136000");
        form.findViewById(R.id.tv_next_step).performClick();
        final Dialog[] confirm = new Dialog[1];
        // The confirm dialog appears only after the submit request is answered, and that request
        // carries the city picked above.
        waitFor(() -> (confirm[0] = shownDialogWith(form.getString(R.string.loan_confirm))) != null);
        assertEquals("杭州市", server.lastRequest("/loan/submit.go").get("clocCity"));
        ((android.support.v7.app.AlertDialog) confirm[0]).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextScreen(form)) != null);
        assertEquals(LoanOrderListActivity.class.getName(), next[0].getComponent().getClassName());
        assertNotNull(server.lastRequest("/loan/confirm.go"));
    }

    /** Picks item i of the list dialog shown last (the repayment, rate and house-type pickers). */
    private static void pick(int i) {
        ListView items = ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the calculator without an intent, waits for the rate data, then switches to the given
     * tab.
     */
    private LoanCalculatorActivity openCalculatorOnTab(int tab) throws Exception {
        final LoanCalculatorActivity calc = launch(LoanCalculatorActivity.class, null);
        waitFor(() -> !AppUtils.getLocalValue("GET_RATEDATA_FROM_NET").isEmpty());
        calc.findViewById(tab).performClick();
        return calc;
    }

    @Test
    public void commercialLoanWithPresetRateThenCustomRateAboveTenRefused() throws Exception {
        LoanCalculatorActivity calc = openCalculatorOnTab(R.id.loan_tab_business);
        type(calc, R.id.business_amount_edit, "100");
        type(calc, R.id.business_years_edit, "20");
        calc.findViewById(R.id.loan_business_resubmit).performClick();
        // The preselected rate is shown by name. Its figures fit 3.5% a year on 1,000,000 over 240
        // months: 5799.60 a month.
        assertEquals("2026年LPR", text(calc, R.id.business_rate));
        assertEquals("1391903.32", text(calc, R.id.business_replayment_amount));
        assertEquals("5799.60", text(calc, R.id.business_replayment_first));

        calc.findViewById(R.id.business_rate_layout).performClick();
        // Option 2 of the rate picker lets a rate be typed. 11 is over the limit of 10 and is
        // refused on the field.
        pick(2);
        type(calc, R.id.business_rate, "11");
        calc.findViewById(R.id.loan_business_resubmit).performClick();
        assertEquals("贷款利率不能大于10！", ((EditText) calc.findViewById(R.id.business_rate)).getError().toString());
        type(calc, R.id.business_rate, "4.9");
        calc.findViewById(R.id.loan_business_resubmit).performClick();
        // 4.9% a year on 1,000,000 over 240 months gives 6544.44 a month.
        assertEquals("6544.44", text(calc, R.id.business_replayment_first));
    }

    @Test
    public void combinedLoanAddsBothPartsAndRefusesADecimalAmount() throws Exception {
        LoanCalculatorActivity calc = openCalculatorOnTab(R.id.loan_tab_mix);
        type(calc, R.id.mix_gjj_amount_edit, "1.5");
        type(calc, R.id.mix_gjj_years_edit, "20");
        type(calc, R.id.mix_business_amount_edit, "50");
        type(calc, R.id.mix_business_years_edit, "20");
        calc.findViewById(R.id.loan_mix_resubmit).performClick();
        // The fund-loan amount must be a whole number, so 1.5 is refused on that field with a
        // format error.
        assertEquals("格式错误！", ((EditText) calc.findViewById(R.id.mix_gjj_amount_edit)).getError().toString());

        type(calc, R.id.mix_gjj_amount_edit, "50");
        calc.findViewById(R.id.loan_mix_resubmit).performClick();
        // The total is the sum of the two halves: 1343080.55 / 2 + 1391903.32 / 2 = 671540.28 +
        // 695951.66 = 1367491.94. The interest is that total minus 1,000,000, and the first month
        // is (5596.17 + 5799.60) / 2, rounded to 5697.88.
        assertEquals("1367491.94", text(calc, R.id.mix_replayment_amount));
        assertEquals("367491.94", text(calc, R.id.mix_replayment_interest));
        assertEquals("5697.88", text(calc, R.id.mix_replayment_first));
    }

    @Test
    public void newHouseTaxOverNinetySquareMetresDependsOnFirstOrSecondHome() throws Exception {
        final NewHouseCalculatorActivity calc = launch(NewHouseCalculatorActivity.class, null);
        type(calc, R.id.et_house_area, "100");
        type(calc, R.id.et_house_price, "200");
        calc.findViewById(R.id.panel_buyer_house_type).performClick();
        // Above 90 m² the house-type picker decides the rate. Row 0 gives 30000, which is 1.5% of
        // 200 × 10,000 = 2,000,000; row 1 gives 40000, which is 2%.
        pick(0);
        calc.findViewById(R.id.tv_calc).performClick();
        assertEquals("契税：30000元", text(launch(NewHouseCalculatorResultActivity.class, nextScreen(calc)), R.id.tv_deed_tax));

        calc.findViewById(R.id.panel_buyer_house_type).performClick();
        pick(1);
        calc.findViewById(R.id.tv_calc).performClick();
        assertEquals("契税：40000元", text(launch(NewHouseCalculatorResultActivity.class, nextScreen(calc)), R.id.tv_deed_tax));
    }
}
