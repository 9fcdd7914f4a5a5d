/*
 * Starts WeChat or Alipay login for the web page and sends the outcome back to it through
 * JSBridgeHandler.answer. All state is static, so the activity that starts a login and the one
 * that receives its result share the same webView and pending callback. For WeChat, the page's
 * callback ID travels inside the request's state and comes back in the response that
 * WXEntryActivity passes to onWechatResp. For Alipay, the ID waits in pendingAlipayCallbackId
 * until the deep link reaches onAlipayAuthSuccess. If no page is waiting at that point, the code
 * is kept in pendingAlipayAuthCode. clearPending drops all three.
 */
package com.evrefen.maozhidao;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * AuthHelper —— 第三方登录（微信/支付宝）
 * 结果回调 h5: window.__mzd_auth_result(callbackId, success, code 或错误信息)
 */
public class AuthHelper {

    private static final String TAG = "MzdAuth";

    /** 微信开放平台 AppID */
    public static final String WECHAT_APP_ID = "wx0000000000000000";
    /** 支付宝开放平台 AppID */
    public static final String ALIPAY_APP_ID = "2021000000000000";
    /** 支付宝授权完成后回跳本应用的地址（MainActivity 的 intent-filter 接收） */
    private static final String ALIPAY_REDIRECT_URI = "mzd://alipay-auth";

    /**
     * Created by initWechat and never reset. Every method that uses it calls initWechat first, so
     * it is set before use.
     */
    private static IWXAPI wxApi;
    /** 接收授权结果的 WebView */
    private static WebView webView;
    /** 等待支付宝授权结果的 h5 回调 ID */
    private static String pendingAlipayCallbackId;
    /** 暂存的支付宝授权码（无页面等待时保存，下次页面加载完成后由 MainActivity 注入） */
    public static String pendingAlipayAuthCode;

    private AuthHelper() {
    }

    /**
     * 初始化并注册微信 SDK（只做一次）
     */
    public static void initWechat(Context context) {
        // Registration runs at most once per process, because nothing clears wxApi once it is set.
        if (wxApi != null) return;
        // The application context is used so the static API does not keep an Activity alive.
        wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), WECHAT_APP_ID, true);
        boolean registered = wxApi.registerApp(WECHAT_APP_ID);
        Log.i(TAG, "微信 SDK 注册: " + registered);
    }

    /**
     * Only the target view is swapped, and pending callbacks stay as they are. Passing null makes
     * later answers be dropped, because answer returns early on a null view.
     */
    public static void updateWebView(WebView view) {
        webView = view;
    }

    /**
     * 发起微信授权，state 携带 h5 回调 ID
     */
    public static void startWechatAuth(Activity activity, WebView view, String callbackId) {
        // The view is stored before the install check so that even the immediate failure answer
        // reaches this page.
        webView = view;
        initWechat(activity);
        if (!wxApi.isWXAppInstalled()) {
            Log.w(TAG, "未安装微信");
            sendResult(callbackId, false, "未安装微信");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Because the callback ID rides in state, onWechatResp can address the answer without
        // keeping any WeChat-side bookkeeping here.
        req.state = callbackId;
        // When sendReq returns true nothing is answered yet; the answer comes later through
        // onWechatResp.
        if (!wxApi.sendReq(req)) {
            Log.w(TAG, "微信授权请求发送失败");
            sendResult(callbackId, false, "微信授权请求发送失败");
        }
    }

    /**
     * WXEntryActivity 把微信的回调 Intent 交给 SDK 解析
     */
    public static boolean handleWechatIntent(Context context, Intent intent, IWXAPIEventHandler handler) {
        initWechat(context);
        return wxApi.handleIntent(intent, handler);
    }

    /**
     * 微信授权结果
     */
    public static void onWechatResp(BaseResp resp) {
        // Responses that are not auth responses are ignored and get no answer.
        if (!(resp instanceof SendAuth.Resp)) return;
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        Log.i(TAG, "微信授权结果 errCode=" + resp.errCode);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // On success the data is the auth code. For example, the code WX'CODE reaches the
                // page as the literal 'WX\'CODE'.
                sendResult(authResp.state, true, authResp.code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                sendResult(authResp.state, false, "用户取消授权");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                sendResult(authResp.state, false, "用户拒绝授权");
                break;
            default:
                sendResult(authResp.state, false, "微信授权失败: " + resp.errCode);
        }
    }

    /**
     * 打开支付宝授权，结果以 mzd://alipay-auth?auth_code=... 回到 MainActivity
     */
    public static void startAlipayAuth(Activity activity, WebView view, String callbackId) {
        webView = view;
        // Only the latest Alipay callback ID is kept. A second start replaces the first.
        pendingAlipayCallbackId = callbackId;
        String authUrl = "https://openauth.alipay.com/oauth2/publicAppAuthorize.htm"
            + "?app_id=" + ALIPAY_APP_ID
            + "&scope=auth_user"
            + "&redirect_uri=" + Uri.encode(ALIPAY_REDIRECT_URI);
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + Uri.encode(authUrl)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "无法打开支付宝授权", e);
            // The ID is cleared so that a later deep link is stored as a pending code instead of
            // answering this failed request.
            pendingAlipayCallbackId = null;
            sendResult(callbackId, false, "未安装支付宝");
        }
    }

    /**
     * 支付宝授权成功（deep link 回调）
     */
    public static void onAlipayAuthSuccess(WebView view, String authCode) {
        // A null view keeps the previously stored WebView.
        if (view != null) webView = view;
        String callbackId = pendingAlipayCallbackId;
        // An answer needs both a view and a waiting ID. Without either, the code is stored for a
        // later page to pick up.
        if (webView != null && callbackId != null) {
            // The ID is cleared before answering, so each waiting request is answered at most
            // once.
            pendingAlipayCallbackId = null;
            sendResult(callbackId, true, authCode);
        } else {
            Log.i(TAG, "暂无页面等待，暂存支付宝授权码");
            pendingAlipayAuthCode = authCode;
        }
    }

    /**
     * 清除等待中的回调、暂存的授权码和 WebView
     */
    public static void clearPending() {
        pendingAlipayCallbackId = null;
        pendingAlipayAuthCode = null;
        webView = null;
    }

    private static void sendResult(String callbackId, boolean success, String data) {
        // The data is escaped and wrapped in single quotes because answer inserts the value as a
        // raw JS literal. A null value becomes ''.
        JSBridgeHandler.answer(webView, callbackId, success, "'" + FetchPolyfill.escapeJs(data) + "'");
    }
}
