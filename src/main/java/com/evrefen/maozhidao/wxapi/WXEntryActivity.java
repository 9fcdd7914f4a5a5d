/*
 * Receives WeChat SDK callbacks as an Activity, passes them to AuthHelper for parsing and
 * answering, and finishes itself once the work is done or the intent cannot be handled.
 */
package com.evrefen.maozhidao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evrefen.maozhidao.AuthHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调入口：微信 SDK 把授权结果投递到 {包名}.wxapi.WXEntryActivity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "MzdWXEntry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        try {
            // When the SDK cannot handle the intent, nothing more will arrive, so the activity
            // closes right away; a parse exception is treated the same way.
            if (!AuthHelper.handleWechatIntent(this, intent, this)) {
                finish();
            }
        } catch (Exception e) {
            Log.w(TAG, "微信回调解析失败", e);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not served; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The result is forwarded before finishing, while AuthHelper still holds the page's
        // WebView.
        AuthHelper.onWechatResp(resp);
        finish();
    }
}
