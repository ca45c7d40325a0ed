package com.lormevio.funds;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lormevio.adapter.IntroPagerAdapter;
import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;
import com.lormevio.util.ScreenUtils;

/**
 * 引导页：每个版本首次启动时显示三页介绍，之后直接进入首页
 */
public class IntroActivity extends BaseActivity {
    private View enterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("true".equals(AppUtils.getLocalValue(introKey()))) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_intro);
        final ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        final IntroPagerAdapter adapter = new IntroPagerAdapter(getLayoutInflater());
        pager.setAdapter(adapter);
        enterButton = findViewById(R.id.intro_enter);
        enterButton.setOnClickListener(this);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                enterButton.setVisibility(position == adapter.getCount() - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private static String introKey() {
        return "INTRO_SHOWN_" + ScreenUtils.getInstance().getVersionName();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.intro_enter) {
            AppUtils.setLocalValue(introKey(), "true");
            openHome();
        }
    }

    private void openHome() {
        openActivity(FundHomeActivity.class);
        finish();
    }
}
