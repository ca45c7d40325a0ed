/*
 * Template for form screens. onCreate sets the subclass layout, titles the toolbar found in it
 * (the layout must contain R.id.toolbar), then calls onParseIntent and finally initViews. This
 * order means the views exist and Intent values are read before initViews runs.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.fundnj.R;

/**
 * 表单页面基类：布局、标题、Intent 参数、初始化视图
 */
public abstract class BaseFormActivity extends BaseActivity {

    public abstract int getLayoutId();

    protected abstract int getTitleRes();

    protected void onParseIntent(Intent intent) {
    }

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleRes());
        setSupportActionBar(toolbar);
        onParseIntent(getIntent());
        initViews();
    }
}
