/*
 * Builds and shows an upgrade prompt from an UpgradInfo: the title includes the version from the
 * info, and the message is its content. The confirm button installs an APK that is already
 * downloaded, or else downloads it first and installs it when the download callback runs.
 */
package com.lormevio.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lormevio.common.UpgradeHelper;
import com.lormevio.data.UpgradInfo;
import com.lormevio.fundnj.R;

/**
 * 升级提示：强制升级（type 1）不能取消
 */
public class UpgradeDialog {
    private final Context context;
    private final UpgradInfo info;

    public UpgradeDialog(Context context, UpgradInfo info) {
        this.context = context;
        this.info = info;
    }

    public void showDialog() {
        // Type 1 means forced: the dialog cannot be cancelled and gets no later button; every
        // other type allows both.
        boolean forced = info.getmType() == 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.gjj_upgrade_title, info.getmAppVersion()))
                .setMessage(info.getmContent())
                .setCancelable(!forced)
                .setPositiveButton(R.string.gjj_upgrade_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context is captured for installApk, which may run later
                        // from the download callback, after this dialog is gone.
                        final Context app = context.getApplicationContext();
                        if (UpgradeHelper.isApkReady()) {
                            UpgradeHelper.installApk(app);
                        } else {
                            UpgradeHelper.downloadApk(context, info, new Runnable() {
                                @Override
                                public void run() {
                                    UpgradeHelper.installApk(app);
                                }
                            });
                        }
                    }
                });
        if (!forced) {
            builder.setNegativeButton(R.string.gjj_upgrade_later, null);
        }
        builder.show();
    }
}
