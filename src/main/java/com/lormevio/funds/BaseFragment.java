/*
 * Base for fragments. It registers on the shared bus in onCreate and unregisters in onDestroy,
 * keeps the attached Context, and offers toast, network, login and click-listener helpers. Most
 * helpers that need a Context check getContext() first and do nothing when the fragment is
 * detached.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lormevio.common.BusProvider;
import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;

/**
 * Fragment 基类：总线注册与常用提示
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Both fields are set to the same Context in onAttach and are not cleared in this class.
     */
    protected Context mContext;
    protected Context context;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        mContext = ctx;
        context = ctx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy keeps subscriptions alive across
        // view recreation, not just while a view exists.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    public void showToast(String msg) {
        if (getContext() != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        if (getContext() != null) {
            showToast(getString(resId));
        }
    }

    /**
     * Uses the same fallback as the activity version: an empty desc shows the text of defaultRes.
     */
    public void showToast(String desc, int defaultRes) {
        if (getContext() != null) {
            showToast(TextUtils.isEmpty(desc) ? getString(defaultRes) : desc);
        }
    }

    public void showErrorToast(String desc, int defaultRes) {
        showToast(desc, defaultRes);
    }

    public boolean isNetworkAvailable() {
        // A detached fragment reports no network.
        return getContext() != null && BaseActivity.isNetworkAvailable(getContext());
    }

    public boolean checkNetwork() {
        if (!isNetworkAvailable()) {
            showToast(R.string.gjj_network_unavailable);
            return false;
        }
        return true;
    }

    public boolean isLoggedIn() {
        return AppUtils.isLoggedIn(getContext());
    }

    public void openActivity(Class<?> clazz) {
        startActivity(new Intent(getContext(), clazz));
    }

    /**
     * Looks the ids up under root, such as the view inflated in onCreateView, and skips any that
     * are missing.
     */
    protected void setClickListener(View root, int[] ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Null views are skipped.
     */
    protected void setClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }
}
