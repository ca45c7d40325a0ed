package com.lormevio.nets;

import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.util.AppUtils;
import com.lormevio.funds.LormevioFund;

/**
 * Picks the home-screen entry from the skin type and tells whether a tab event points at the
 * loan page.
 */
public class HomeEntryFactory {

    /**
     * A null event falls back to the stored title, which defaults to "贷款". So with nothing stored,
     * a null event counts as the loan page. Only an exact match with "贷款" returns true.
     */
    public static boolean isLoanPage(HomeTabEvent event){

        String title = null;
        if (null == event) {
            title = AppUtils.getLocalValueOrDefault("LOAN_PAGE_INFO_TITLE", "贷款");
        } else {
            title = event.getTitle();
        }

        return "贷款".equals(title) ;
    }

    /**
     * Skin types 0 and 2 open the loan calculator (type 1), and 1 and 3 open the new-home page
     * (type 0). Any other skin type returns null, so callers must handle null.
     */
    public static GjjHomeEntryItemData buildHomeEntry() {
        GjjHomeEntryItemData data = new GjjHomeEntryItemData();
        if(LormevioFund.getSkinType() == 0) { // 房贷计算器
            data.setType(1);
            data.setLogincheck(0);
            data.setTitle("房贷计算器");
            data.setImg("res://gjj_calculator");
            data.setTarget("intent:#Intent;component=pkg/com.lormevio.funds.LoanCalculatorActivity;end");
        }else if (LormevioFund.getSkinType() == 1) {
            data.setType(0);
            data.setLogincheck(0);
            data.setTitle("找新房");
            data.setImg("res://gjj_estate_inquiry_2");
            data.setTarget("http://m.haowu.com?refereeID=YOUR_REFEREE_ID");
        }else if(LormevioFund.getSkinType() == 2){
            data.setType(1);
            data.setLogincheck(0);
            data.setTitle("房贷计算器");
            data.setImg("res://gjj_calculator_2");
            data.setTarget("intent:#Intent;component=pkg/com.lormevio.funds.LoanCalculatorActivity;end");
        } else if(LormevioFund.getSkinType() == 3){
            data.setType(0);
            data.setLogincheck(0);
            data.setTitle("找新房");
            data.setImg("res://gjj_estate_inquiry_4");
            data.setTarget("http://m.haowu.com?refereeID=YOUR_REFEREE_ID");
        }else{
            return null;
        }
        return data;
    }
}
