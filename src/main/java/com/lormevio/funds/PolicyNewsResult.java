package com.lormevio.funds;

import com.lormevio.data.PolicyNewsData;

import java.util.ArrayList;

/**
 * 公告列表接口的返回
 */
public class PolicyNewsResult {
    private Base results;

    public Base getData() {
        return results;
    }

    public static class Base {
        private ArrayList<PolicyNewsData> data;

        public ArrayList<PolicyNewsData> getArticles() {
            return data;
        }
    }
}
