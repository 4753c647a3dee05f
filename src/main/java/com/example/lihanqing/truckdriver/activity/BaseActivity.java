/*
 * Base for the app's screens that adds a progress dialog, kept in one field so that
 * dismissLoadingDialog closes the dialog shown last.
 */
package com.example.lihanqing.truckdriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;

public class BaseActivity extends Activity {
    private ProgressDialog loadingDialog;

    /**
     * 显示加载对话框
     */
    public void showLoadingDialog(String tips) {
        loadingDialog = ProgressDialog.show(this, null, tips);
    }

    /**
     * 隐藏加载对话框
     */
    public void dismissLoadingDialog() {
        // Does nothing if no dialog was ever shown or it is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
