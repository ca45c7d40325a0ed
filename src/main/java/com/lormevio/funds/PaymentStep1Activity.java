package com.lormevio.funds;

/**
 * 在线缴存第一步：缴存服务页面（网页）
 */
public class PaymentStep1Activity extends WebActivity {

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        getIntent().putExtra(WEBPAGE_TITLE, "在线缴存");
        getIntent().putExtra(WEBPAGE_URL, com.lormevio.util.ApiConfig.SERVER_URL + "payment/step1.html");
        super.onCreate(savedInstanceState);
    }
}
