/*
 * Base dialog for login steps. It provides a network check, a progress dialog created on first
 * use, and a toast helper, each of which checks the fragment's Context before acting on it.
 */
package com.lormevio.funds;

import android.app.ProgressDialog;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.fundnj.R;

/**
 * 登录步骤对话框的基类
 */
public class BaseLoginFragment extends DialogFragment {
    private ProgressDialog progressDialog;

    public boolean checkNetwork() {
        // Having no Context is treated the same as having no network, and the method returns
        // false.
        if (getContext() == null || !BaseActivity.isNetworkAvailable(getContext())) {
            showToast(getString(R.string.gjj_network_unavailable));
            return false;
        }
        return true;
    }

    public void showProgress() {
        if (getContext() == null) {
            return;
        }
        // The dialog is created once and then reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.gjj_loading));
        }
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String msg) {
        if (getContext() != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
