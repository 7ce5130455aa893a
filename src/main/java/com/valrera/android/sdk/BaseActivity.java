/*
 * Base for the SDK's screens. onCreate sets the subclass's layout, then calls initView and then
 * initData. The loading dialog and toast helpers post their work to the UI thread, so network
 * callbacks, which arrive on a background thread, can call them directly. The class implements
 * XSHttp only to name RequestHandler by its simple name.
 */
package com.valrera.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.valrera.android.xsbusi.service.XSHttp;

import java.util.Map;

/**
 * The SDK's screens: the layout, then initView and initData. showLoading, hideLoading and showToast
 * may be called from any thread.
 */
public abstract class BaseActivity extends Activity implements XSHttp {
    /**
     * Made on the first showLoading and reused for every later one; only the UI thread touches it.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is in place before initView runs, so view lookups there find their views.
        setContentView(getLayoutResId());
        initView();
        initData();
    }

    protected abstract int getLayoutResId();

    protected void initView() {
    }

    protected abstract void initData();

    protected void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no new dialog shown on its window.
                if (isFinishing()) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(BaseActivity.this);
                    loadingDialog.setMessage("加载中...");
                    // Not cancelable: back cannot close it; only hideLoading does.
                    loadingDialog.setCancelable(false);
                }
                loadingDialog.show();
            }
        });
    }

    protected void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    protected void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected <T> void postRequest(String action, Map<String, Object> data, RequestHandler<T> handler) {
        XSHttp.post(action, data, handler);
    }

    @Override
    protected void onDestroy() {
        // onDestroy runs on the UI thread, where runOnUiThread runs the dismiss at once, so the
        // dialog is gone before the activity is destroyed.
        hideLoading();
        super.onDestroy();
    }
}
