package com.evrefen.maozhidao;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * JSBridgeHandler —— JS Bridge、页面交互处理
 * - handleMzUrl: 处理 h5 发起的 mzd://action?参数 调用
 * - jsBridge 接口: getWebVersion
 * - 保存文件选择器回调，等待 onActivityResult
 * 结果统一回调: window.__mzd_auth_result(callbackId, success, value)
 */
public class JSBridgeHandler {

    private static final String TAG = "MzdBridge";

    private final MainActivity activity;
    private final WebView webView;
    private final HotUpdateManager hotUpdateManager;
    /** 当前加载的 Web 包版本 */
    private final String webVersion;

    /**
     * The new-style and legacy chooser callbacks are held separately, and each stays set until
     * replaced through its setter.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private ValueCallback<Uri> fileChooserCallbackLegacy;

    public JSBridgeHandler(MainActivity activity, WebView webView, HotUpdateManager hotUpdateManager) {
        this.activity = activity;
        this.webView = webView;
        this.hotUpdateManager = hotUpdateManager;
        // Fixed at construction from the manager's cached selection, so a bundle downloaded later
        // in this run is not reported.
        this.webVersion = hotUpdateManager.getWebBaseUrl().version;
    }

    /**
     * 处理 mzd:// 调用（登录以外）
     */
    public void handleMzUrl(String url) {
        Uri uri = Uri.parse(url);
        String action = uri.getHost();
        // A missing callback parameter gives null, and answer then sends nothing, but the action
        // still runs.
        String callbackId = uri.getQueryParameter("callback");
        Log.d(TAG, "handleMzUrl: " + url);
        if (action == null) {
            Log.w(TAG, "无效的 bridge 调用: " + url);
            return;
        }
        switch (action) {
            case "checkPermission":
                boolean granted = isPermissionGranted(uri.getQueryParameter("type"));
                // The boolean is passed unquoted, so the page receives a JS true or false, while
                // hotUpdate answers a quoted string.
                answer(webView, callbackId, true, String.valueOf(granted));
                break;
            case "isGpsEnabled":
                answer(webView, callbackId, true, String.valueOf(activity.isLocationServiceEnabled()));
                break;
            case "openSettings":
                openAppSettings();
                break;
            case "setStatusBarStyle":
                // Only dark=1 selects the dark style; any other value, or none, gives false.
                boolean dark = "1".equals(uri.getQueryParameter("dark"));
                activity.runOnUiThread(() -> activity.applyStatusBarStyle(dark));
                break;
            case "hotUpdate":
                // A missing url or version is passed on unchanged. A null url makes new URL throw
                // inside the download thread, which produces a failure answer. The callback runs
                // on that thread, and answer posts the script back to the WebView.
                hotUpdateManager.downloadAndApply(uri.getQueryParameter("url"),
                    uri.getQueryParameter("version"),
                    (success, message) -> answer(webView, callbackId, success,
                        "'" + FetchPolyfill.escapeJs(message) + "'"));
                break;
            default:
                Log.w(TAG, "未知的 bridge 调用: " + url);
        }
    }

    /**
     * 检查权限：location（默认）/ storage / notification
     */
    private boolean isPermissionGranted(String type) {
        String permission;
        // READ_MEDIA_IMAGES is checked from Android 13 on, and READ_EXTERNAL_STORAGE before that.
        if ("storage".equals(type)) {
            permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        } else if ("notification".equals(type)) {
            // Android 13 以下通知无需运行时权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
            permission = Manifest.permission.POST_NOTIFICATIONS;
        } else {
            // Any other type, including null or an unknown name, checks fine location.
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 打开本应用的系统设置页
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null));
        // NEW_TASK lets the settings screen open as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "打开系统设置失败", e);
        }
    }

    /**
     * 在 UI 线程回调 h5: window.__mzd_auth_result(callbackId, success, jsValue)
     * jsValue 为 JS 字面量（字符串需已转义并带引号）
     */
    static void answer(WebView webView, String callbackId, boolean success, String jsValue) {
        // Without a view or an ID the answer is dropped silently.
        if (webView == null || callbackId == null) return;
        // Only callbackId is escaped and quoted here. jsValue is inserted as-is, so callers must
        // pass a complete JS literal. The guard makes the call a no-op on pages that define no
        // handler.
        String js = "if(window.__mzd_auth_result)window.__mzd_auth_result('"
            + FetchPolyfill.escapeJs(callbackId) + "'," + success + "," + jsValue + ");";
        // Posting makes evaluateJavascript run on the view's UI thread, even when answer is called
        // from the hot-update download thread.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /** h5 获取当前 Web 包版本 */
    @JavascriptInterface
    public String getWebVersion() {
        // Returns the version fixed when this handler was built.
        return webVersion;
    }

    // ========== 文件选择回调 ==========

    public ValueCallback<Uri[]> getFileChooserCallback() {
        return fileChooserCallback;
    }

    public void setFileChooserCallback(ValueCallback<Uri[]> callback) {
        this.fileChooserCallback = callback;
    }

    public ValueCallback<Uri> getFileChooserCallbackLegacy() {
        return fileChooserCallbackLegacy;
    }

    public void setFileChooserCallbackLegacy(ValueCallback<Uri> callback) {
        this.fileChooserCallbackLegacy = callback;
    }
}
