/*
 * Holds loan rates: provident-fund rates for terms up to and over five years as strings, and a
 * list of commercial-loan items, each pairing a date with a rate.
 */
package com.lormevio.data;

import com.lormevio.ui.guide.GuideButton;

import java.util.List;

/**
 * 贷款利率：公积金五年以下 / 以上，商业贷款各期利率
 */
public class LoanCalculatorRateData {
    private String lessfive;
    private String morefive;
    private List<LoanCalculatorRateItem> businessloan;

    public String getLessfive() { return lessfive; }
    public String getMorefive() { return morefive; }
    public List<LoanCalculatorRateItem> getBusinessloan() { return businessloan; }

    public static class LoanCalculatorRateItem implements GuideButton {
        private String date;
        private String rate;

        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }
        public String getRate() { return rate; }

        /**
         * As a GuideButton, the item's display content is its date, not its rate.
         */
        @Override
        public String getItemContent() {
            return date;
        }
    }
}
