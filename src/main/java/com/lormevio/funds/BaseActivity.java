/*
 * Base for the app's activities. onCreate hands the launch Intent to the parseIntent and
 * handleIntent hooks and registers the activity on the shared bus; onDestroy dismisses the loading
 * dialog and unregisters it. Subclasses also get toast helpers that ignore empty text, a single
 * reusable loading dialog, and a network check. Many public helpers are aliases that forward to
 * showToast or to the loading dialog methods.
 */
package com.lormevio.funds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lormevio.common.BusProvider;
import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;

/**
 * 所有页面的基类：总线注册、Intent 解析钩子、提示与加载框
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created on first show and reused afterwards. onDestroy dismisses it so a showing dialog does
     * not outlive the window.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both hooks see the Intent that launched the activity, not one delivered later through
        // onNewIntent. They run before bus registration and before the rest of a subclass's
        // onCreate.
        parseIntent(getIntent());
        handleIntent(getIntent());
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        // Pairs with the register call in onCreate. It runs before super.onDestroy.
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    protected void parseIntent(Intent intent) {
    }

    protected void handleIntent(Intent intent) {
    }

    @Override
    public void onClick(View v) {
    }

    public void openActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    /**
     * Ids not found in the current content view are skipped silently, so this must be called after
     * setContentView.
     */
    protected void registerClickListeners(int[] ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    public void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * 有描述时提示描述，否则提示默认文案
     */
    public void showToast(String desc, int defaultRes) {
        // An empty desc falls back to the text of defaultRes. For example, desc "timeout" is shown
        // as is, while desc "" shows the default string.
        showToast(TextUtils.isEmpty(desc) ? getString(defaultRes) : desc);
    }

    public void showErrorToast(String desc, int defaultRes) {
        showToast(desc, defaultRes);
    }

    public void showError(String desc, int defaultRes) {
        showToast(desc, defaultRes);
    }

    public void showToastOrDefault(String desc, int defaultRes) {
        showToast(desc, defaultRes);
    }

    public void showErrorTip(String desc, int defaultRes) {
        showToast(desc, defaultRes);
    }

    public void showErrorTip(String desc, String defaultMsg) {
        showToast(TextUtils.isEmpty(desc) ? defaultMsg : desc);
    }

    public void showToastRes(int resId) {
        showToast(resId);
    }

    public void showMessage(int resId) {
        showToast(resId);
    }

    public void showLoadingDialog() {
        showLoadingDialog(true);
    }

    /**
     * Does nothing once the activity is finishing or destroyed, because a dialog cannot be shown
     * on a window that is going away. When the dialog is reused, only its cancelable flag is
     * updated.
     */
    public void showLoadingDialog(boolean cancelable) {
        if (isActivityFinished()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.gjj_loading));
        }
        loadingDialog.setCancelable(cancelable);
        // A second call while the dialog is already showing leaves it as it is.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void hideLoadingDialog() {
        dismissLoadingDialog();
    }

    public void showLoading() {
        showLoadingDialog();
    }

    public void hideLoading() {
        dismissLoadingDialog();
    }

    protected void showProgress() {
        showLoadingDialog();
    }

    protected void hideProgress() {
        dismissLoadingDialog();
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable(this);
    }

    /**
     * Static so that the fragment base classes can share it. A missing connectivity service or no
     * active network both count as offline.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 无网络时提示并返回 false
     */
    public boolean checkNetwork() {
        // Shows the no-network toast and returns false, so callers can simply return early.
        if (!isNetworkAvailable()) {
            showToast(R.string.gjj_network_unavailable);
            return false;
        }
        return true;
    }

    public boolean isActivityFinished() {
        return isFinishing() || isDestroyed();
    }

    public boolean isGuideEnabled() {
        return true;
    }

    public boolean needLoadData() {
        return true;
    }

    public boolean isUserLoggedIn() {
        return AppUtils.isLoggedIn(this);
    }
}
