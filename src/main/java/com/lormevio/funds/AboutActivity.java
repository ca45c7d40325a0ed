/*
 * Shows the about screen: it inflates the layout, sets up the toolbar as the action bar with the
 * about title, and fills the version text with ScreenUtils' version name through the
 * current_version format string.
 */
package com.lormevio.funds;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.fundnj.R;
import com.lormevio.util.ScreenUtils;

/**
 * 关于：应用名称与版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_about_title);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.about_version)).setText(
                getString(R.string.current_version, ScreenUtils.getInstance().getVersionName()));
    }
}
