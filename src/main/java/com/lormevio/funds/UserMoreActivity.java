/*
 * Screen for app-level extras: it shows the installed version next to the newest version known
 * from local storage, opens an about page and opens the app's store listing. It also checks the
 * server for an upgrade on request. That check is throttled by lastCheckTime and skipped while
 * DownloadManager is already downloading. UpgradeDialog opens only when the server's version is
 * newer than the installed one.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.common.DownloadManager;
import com.lormevio.data.RequestMsg;
import com.lormevio.data.UpgradInfo;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.dialog.UpgradeDialog;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.ScreenUtils;
import com.lormevio.util.StringUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONObject;

public class UserMoreActivity extends BaseActivity implements View.OnClickListener {
    private TextView versionText, serverVersionText;
    /**
     * Time in milliseconds of the last completed update check. It is 0 at start, so the first
     * check always passes the 3-second throttle.
     */
    private long lastCheckTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_more);
        initToolbar();
        bindViews();
        showVersionInfo();
        registerClickListeners(new int[]{R.id.usercenter_version_layout, R.id.tv_score, R.id.tv_about_us});
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_user_center_more);
        setSupportActionBar(toolbar);
    }

    private void bindViews() {
        versionText = (TextView) findViewById(R.id.gjj_user_center_version);
        serverVersionText = (TextView) findViewById(R.id.gjj_version_server);
    }

    /**
     * The label announces a new version only when isNewerVersion reports the value stored under
     * UPGRADE_VERSION as newer than the installed one; otherwise it reads as already current.
     */
    private void showVersionInfo() {
        String version = ScreenUtils.getInstance().getVersionName();
        versionText.setText(getString(R.string.current_version, version));

        String serverVersion = AppUtils.getLocalValue("UPGRADE_VERSION");
        if(ScreenUtils.isNewerVersion(version, serverVersion)) {
            serverVersionText.setText(getString(R.string.new_version, serverVersion));
        } else {
            serverVersionText.setText("已是最新版本");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_about_us:
                Intent intent = new Intent();
                intent.setClass(UserMoreActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_score:
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=com.lormevio.fundnj"));
                    startActivity(marketIntent);
                } catch (Exception e) {
                    showToast( "未安装应用市场!");
                }
                break;
            case R.id.usercenter_version_layout:
                checkForUpdate();
                break;
            default:
                break;

        }
    }

    private void checkForUpdate() {
        // ignore clicks within 3 seconds of the last check
        if (System.currentTimeMillis() - lastCheckTime < 3000) {
            return;
        }
        // A second download would duplicate the one in progress, so the check stops here with a
        // toast.
        DownloadManager downloadManager = DownloadManager.getInstance(this);
        if (downloadManager.isDownloading()) {
            showToast("app正在后台更新...");
            return;
        }
        showLoading();
        FormEncodingBuilder params = new FormEncodingBuilder();
        // Sends the current skin type as the only form field.
        params.add("skin",LormevioFund.getSkinType() + "");
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getUpgradeUrl(), params,
                new ResponseCallback() {
                    @Override
                    public void onResponse(RequestMsg respMsg) {
                        hideLoading();
                        // The throttle clock restarts when the reply arrives, not when the request
                        // is sent, so clicks while a request is still pending are not held back by
                        // it.
                        lastCheckTime = System.currentTimeMillis();
                        // The decision rests on the payload alone: a missing result, results
                        // object or app version each gives the same up-to-date hint.
                        JSONObject result = respMsg.getResult();
                        if (result == null) {
                            showToast(R.string.gjj_user_center_upgrade_hint);
                            return;
                        }

                        JSONObject results = result.optJSONObject("results");
                        if (results == null) {
                            showToast(R.string.gjj_user_center_upgrade_hint);
                            return;
                        }
                        UpgradInfo upgradInfo = new UpgradInfo();
                        upgradInfo.fromJson(results.optJSONObject("app"));
                        if (StringUtils.isEmpty(upgradInfo.getmAppVersion())) {
                            showToast(R.string.gjj_user_center_upgrade_hint);
                        } else {
                            // The server version is trimmed before the comparison, and only one
                            // that isNewerVersion reports as newer opens the dialog.
                            String commitNo = upgradInfo.getmAppVersion().trim();
                            String version = ScreenUtils.getInstance().getVersionName();
                            if (ScreenUtils.isNewerVersion(version, commitNo)) {
                                UpgradeDialog upgradeDialog = new UpgradeDialog(UserMoreActivity.this, upgradInfo);
                                upgradeDialog.showDialog();
                            } else {
                                showToast(R.string.gjj_user_center_upgrade_hint);
                            }
                        }

                    }
                });
    }
}
