package com.lormevio.funds;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.lormevio.adapter.IntroPagerAdapter;
import com.lormevio.fundnj.R;

/**
 * 引导页：三页介绍图
 */
public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        pager.setAdapter(new IntroPagerAdapter(getLayoutInflater()));
    }
}
