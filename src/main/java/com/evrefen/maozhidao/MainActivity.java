package com.evrefen.maozhidao;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MainActivity —— 纯 WebView 容器
 * UI 由 HTML/CSS/JS 渲染,Native 只提供 Shell 能力。
 * 拆分后的模块:
 * - JSBridgeHandler: JS Bridge、页面交互处理
 * - AuthHelper: 第三方登录(微信/支付宝)
 * - FetchPolyfill: fetch API 注入
 * - HotUpdateManager: 热更新
 */
public class MainActivity extends Activity {

    private static final String TAG = "MzdMain";
    /**
     * Request code for the runtime permission dialog; it is kept apart from 1001, which both
     * file-chooser paths use and onActivityResult matches on.
     */
    private static final int REQUEST_ALL_PERMISSIONS = 1000;

    /**
     * Stays null when onCreate fails before the WebView is built, and is set back to null in
     * onDestroy; onBackPressed and onTrimMemory check it for that reason.
     */
    private WebView webView;
    /**
     * Shared with the file-chooser callbacks, which store the pending ValueCallback here until
     * onActivityResult delivers the result.
     */
    private JSBridgeHandler jsBridgeHandler;
    private HotUpdateManager hotUpdateManager;
    /**
     * Read only inside the posted runnable in loadAppPage, so it must be set before that runnable
     * runs; onCreate assigns it before the WebView is created.
     */
    private HotUpdateManager.UpdateInfo updateInfo;

    // WindowInsets 缓存（由 InsetsListener 保存,供后续 getNavBarHeight 使用）
    private static int sNavBarPx = -1;
    /**
     * -1 means no insets callback has run yet; getNavBarHeight and getNavBarHeightPx treat any
     * value >= 0, including 0, as final and skip their fallbacks. Because the fields are static
     * they outlive this activity instance.
     */
    private static int sNavBarDp = -1;

    private static final String SERVER_URL = "https://api.service.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole startup sequence sits in one try block, so any exception replaces the UI with
        // a scrollable red crash report instead of closing the app.
        try {
            // 预初始化微信 SDK
            AuthHelper.initWechat(this);

            // 初始化热更新管理器
            hotUpdateManager = new HotUpdateManager(this);
            // The returned UpdateInfo supplies baseUrl, which decides whether login.html is loaded
            // from a hot-update location or from packaged assets.
            updateInfo = hotUpdateManager.getWebBaseUrl();

            // 创建 WebView
            webView = new WebView(this);
            // The WebView becomes the content view before the status bar and insets are
            // configured, so the decor view that setupWindowInsetsListener attaches to already
            // exists.
            setContentView(webView);

            // 将 WebView 交给 AuthHelper
            AuthHelper.updateWebView(webView);

            // 配置状态栏
            configureStatusBar();
            // 提前注册 WindowInsets 监听,缓存导航栏高度
            setupWindowInsetsListener();

            // 配置 WebView
            configureWebView();
            // 监听软键盘高度变化（API 30+ 用 InsetsListener,低版本用 GlobalLayout）
            setupKeyboardListener();

            // 初始化 JS Bridge
            jsBridgeHandler = new JSBridgeHandler(this, webView, hotUpdateManager);
            // The interface is registered before loadAppPage queues the first load, so the very
            // first page can already reach window.jsBridge; onDestroy removes it by the same name.
            webView.addJavascriptInterface(jsBridgeHandler, "jsBridge");

            // 加载页面
            loadAppPage();

            // 请求所有权限（位置/存储/通知）
            requestAllPermissions();

        } catch (Exception e) {
            // The crash path logs the full stack, shows a long toast and then builds the on-screen
            // report from the exception class, message and stack text.
            Log.e(TAG, "启动崩溃", e);
            String stack = Log.getStackTraceString(e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            TextView tv = new TextView(this);
            tv.setText("CRASH:\n" + e.getClass().getSimpleName() + "\n" + e.getMessage() + "\n---\n" + stack);
            tv.setTextSize(11f);
            tv.setTextColor(0xFFFF0000);
            tv.setPadding(32, 64, 32, 32);
            tv.setMovementMethod(ScrollingMovementMethod.getInstance());
            // This replaces whatever content view was set earlier; if the failure happened after
            // the WebView was created, the webView field still points at a view that is no longer
            // shown.
            setContentView(tv);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the new intent, so the onResume that follows sees it.
        // handleIntentUrl clears the data after processing, so that onResume call does not process
        // the same callback a second time.
        setIntent(intent);
        handleIntentUrl(intent);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground: it reapplies the window flags and the default
        // light status-bar style, and checks the current intent for an auth callback that arrived
        // while the app was in the background.
        super.onResume();
        // 恢复状态栏配置
        configureStatusBar();
        // 处理 intent URL（支付宝授权回调等）
        handleIntentUrl(getIntent());
    }

    /**
     * 处理 Intent 中的 URL（支付宝授权回调）
     */
    private void handleIntentUrl(Intent intent) {
        // Null intent, null data and any URI without the callback prefix all return without
        // changing the intent.
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        String url = data.toString();
        if (url == null || !url.startsWith("mzd://alipay-auth")) return;

        String authCode = data.getQueryParameter("auth_code");
        if (authCode != null && !authCode.isEmpty()) {
            // An absent or empty auth_code is not forwarded, but the intent data is still cleared
            // below.
            AuthHelper.onAlipayAuthSuccess(webView, authCode);
        }
        // Clearing the data is what stops onResume from reporting the same auth code again each
        // time the activity comes back.
        intent.setData(null); // 避免重复处理
    }

    /**
     * 配置状态栏: 透明背景,内容延伸到系统栏后面
     */
    private void configureStatusBar() {
        // 设置状态栏背景为透明（让 WebView 内容延伸到状态栏后面）
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        );
        // A transparent status bar together with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the page
        // draw under the bar; the page then keeps its content clear using the --safe-top value
        // from injectStatusBar.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // Android R (API 30+) 让内容绘制到系统栏区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // On API 30+ this replaces the SYSTEM_UI_FLAG_LAYOUT_* flags that
                // applyStatusBarStyle sets on older versions. Failures are only logged.
                getWindow().setDecorFitsSystemWindows(false);
            } catch (Exception e) {
                Log.w(TAG, "configureStatusBar R+ failed", e);
            }
        }
        // Resets to dark icons each time it is called, including from onResume, so a dark style
        // set earlier through applyStatusBarStyle(true) is replaced until it is applied again.
        applyStatusBarStyle(false);
    }

    /**
     * 动态切换浅/深色模式
     */
    public void applyStatusBarStyle(boolean isDarkMode) {
        // Public so other code can switch the style at runtime. On API 30+
        // setSystemBarsAppearance(value, mask) with mask APPEARANCE_LIGHT_STATUS_BARS changes only
        // that bit: value 0 clears it (light icons), and value equal to the mask sets it (dark
        // icons).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController insetsController =
                    getWindow().getInsetsController();
                if (insetsController != null) {
                    // isDarkMode describes the page background: a dark page needs light icons, so
                    // the LIGHT_STATUS_BARS appearance is cleared.
                    if (isDarkMode) {
                        // 深色模式：白色图标（深色背景用）
                        insetsController.setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        );
                    } else {
                        // 浅色模式：深色图标（浅色背景用）
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        );
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "applyStatusBarStyle R+ failed", e);
            }
        } else {
            // On older versions the layout flags are rebuilt on every call, so the fullscreen
            // layout survives switching styles; only the LIGHT_STATUS_BAR bit depends on
            // isDarkMode.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!isDarkMode) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * 配置 WebView
     */
    private void configureWebView() {
        // Must run before setupKeyboardListener and before the page loads, because the clients set
        // here perform every injection and every navigation check.
        WebSettings settings = webView.getSettings();

        // JavaScript
        settings.setJavaScriptEnabled(true);

        // DOM Storage
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // 文件访问
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // 页面加载
        settings.setLoadWithOverviewMode(true);
        // Wide viewport with overview mode lets the page's own viewport meta tag control scaling,
        // while zoom is disabled entirely.
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // 混合内容（禁止 HTTPS 页面加载 HTTP 资源）
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 媒体播放（允许自动播放）
        settings.setMediaPlaybackRequiresUserGesture(false);

        // 缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 定位
        settings.setGeolocationEnabled(true);
        try {
            // Places the WebView geolocation store under the app's private files directory; a
            // failure only logs and leaves the other settings in place.
            settings.setGeolocationDatabasePath(getFilesDir().getAbsolutePath() + "/webview_geolocation");
        } catch (Exception e) {
            Log.w(TAG, "Failed to set geolocation database path", e);
        }

        // 安全策略
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turning form-data saving off is limited to API 26 and above by this check.
            settings.setSaveFormData(false);
        }

        // WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The server address is set as early as possible so scripts that run during load
                // can read it. The bridge is injected here and again in onPageFinished; the
                // __mzd_bridge_init guard makes the second call do nothing within the same
                // document.
                super.onPageStarted(view, url, favicon);
                // 页面开始加载时立即注入服务器地址
                view.evaluateJavascript(
                    "window.CLIENT_SERVER_URL='" + SERVER_URL + "';" +
                    "window.APP_CONFIG=(window.APP_CONFIG||{});" +
                    "window.APP_CONFIG.SERVER_URL='" + SERVER_URL + "';",
                    null);
                // onPageStarted 时注入 JS Bridge
                injectJSBridge();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Order after load: safe-area variables, fetch polyfill, bridge (a no-op if it is
                // already present), APP_CONFIG including IS_NATIVE=true, then any pending auth
                // code. The config is repeated here because the page's own scripts may have
                // replaced window.APP_CONFIG during load.
                injectStatusBar();
                // 注入 fetch API polyfill
                view.evaluateJavascript(FetchPolyfill.getPolyfillScript(), null);
                // 确保 JS Bridge 已注入
                injectJSBridge();
                // 注入 APP_CONFIG
                view.evaluateJavascript(
                    "window.CLIENT_SERVER_URL='" + SERVER_URL + "';" +
                    "window.APP_CONFIG=(window.APP_CONFIG||{});" +
                    "window.APP_CONFIG.SERVER_URL='" + SERVER_URL + "';" +
                    "window.APP_CONFIG.IS_NATIVE=true;", null);
                // 检查是否有待处理的支付宝授权码
                retryPendingAlipayAuth();
                // 500ms 后重新获取 navBar 值，有值则重新注入
                view.postDelayed(() -> {
                    // The insets callback may only run after the page has finished loading.
                    // Example: if the cache becomes 48 within 500 ms, --safe-bottom is rewritten
                    // to 48px; a result of 0 leaves the first injection as it was.
                    int latestNavDp = getNavBarHeight();
                    Log.d(TAG, "onPageFinished delayed recheck: navBar=" + latestNavDp + "dp");
                    if (latestNavDp > 0) {
                        injectStatusBar();
                    }
                }, 500);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every branch that returns true consumes the navigation; only allowed http(s)
                // hosts and unmatched schemes fall through to the default WebView handling.
                String url = request.getUrl().toString();

                // intent:// scheme proxy → 解析为目标 deep link URL
                if (url.startsWith("intent://")) {
                    try {
                        int schemeEnd = url.indexOf("#Intent;");
                        if (schemeEnd > 0) {
                            String intentPart = url.substring(schemeEnd + 8);
                            String scheme = "mzd";
                            String targetPkg = "com.evrefen.maozhidao";
                            for (String param : intentPart.split(";")) {
                                if (param.startsWith("scheme=")) scheme = param.substring(7);
                                if (param.startsWith("package=")) targetPkg = param.substring(8);
                            }
                            String hostAndPath = url.substring("intent://".length(), schemeEnd);
                            String targetUrl = scheme + "://" + hostAndPath;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                            intent.setPackage(targetPkg);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "intent:// parse failed: " + url, e);
                    }
                }
                // These URLs come from the injected JS helpers that set location.href. The two
                // auth actions carry their JS callback id in cb, which the auth flow later passes
                // to __mzd_auth_result.
                if (url.startsWith("mzd://")) {
                    if (url.startsWith("mzd://auth-wechat")) {
                        Uri uri = Uri.parse(url);
                        String callbackId = uri.getQueryParameter("cb");
                        AuthHelper.startWechatAuth(MainActivity.this, view, callbackId);
                        return true;
                    }
                    if (url.startsWith("mzd://auth-alipay")) {
                        Uri uri = Uri.parse(url);
                        String callbackId = uri.getQueryParameter("cb");
                        AuthHelper.startAlipayAuth(MainActivity.this, view, callbackId);
                        return true;
                    }
                    if (jsBridgeHandler != null) {
                        jsBridgeHandler.handleMzUrl(url);
                    }
                    return true;
                }

                // file:// URL 中以 /api/ 开头的基路径请求拦截并转发到服务器
                if (url.startsWith("file:///api/")) {
                    String serverUrl = SERVER_URL + url.substring("file://".length());
                    Log.d(TAG, "Redirect API: " + url + " → " + serverUrl);
                    view.loadUrl(serverUrl);
                    return true;
                }

                // 微信/支付宝授权跳转: 允许在 WebView 中完成
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // External links are opened in the system browser, except this app's server
                    // and the login provider hosts, which stay in the WebView.
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    if (host != null) {
                        // 允许的域名列表（微信/支付宝授权需要）
                        String[] allowedHosts = {
                            "weixin.qq.com",
                            "wechat.com",
                            "alipay.com",
                            "alipaydev.com"
                        };
                        // 我们的服务器需完全匹配
                        boolean allowed = host.equals(Uri.parse(SERVER_URL).getHost());
                        // Suffix matching needs the leading dot: m.alipay.com and alipay.com
                        // match, but xalipay.com does not. Only the server host must match
                        // exactly.
                        for (String allow : allowedHosts) {
                            if (host.equals(allow) || host.endsWith("." + allow)) {
                                allowed = true;
                                break;
                            }
                        }
                        if (allowed) {
                            // Deferring to the default handler keeps the navigation inside the
                            // WebView.
                            return super.shouldOverrideUrlLoading(view, request);
                        } else {
                            // 其他外部链接用系统浏览器打开
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.w(TAG, "Open browser failed: " + url, e);
                            }
                            return true;
                        }
                    }
                    // An http(s) URL without a host is consumed and nothing is opened.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // 拦截非 android_asset 的 file:/// 请求，从 assets/www 读取
                if (url.startsWith("file:///") && !url.contains("android_asset")) {
                    String path = request.getUrl().getPath();
                    if (path == null) return super.shouldInterceptRequest(view, request);

                    // 只拦截常见资源类型
                    if (path.endsWith(".html") || path.endsWith(".css") || path.endsWith(".js") ||
                        path.endsWith(".svg") || path.endsWith(".png") || path.endsWith(".jpg") ||
                        path.endsWith(".jpeg") || path.endsWith(".gif") || path.endsWith(".webp") ||
                        path.endsWith(".json")) {

                        try {
                            InputStream stream = getAssets().open("www" + path);
                            // text/html is the starting value and is overwritten for every other
                            // allowed extension, so it only stays for .html.
                            String mimeType = "text/html";
                            if (path.endsWith(".css")) mimeType = "text/css";
                            else if (path.endsWith(".js")) mimeType = "application/javascript";
                            else if (path.endsWith(".svg")) mimeType = "image/svg+xml";
                            else if (path.endsWith(".png")) mimeType = "image/png";
                            else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) mimeType = "image/jpeg";
                            else if (path.endsWith(".gif")) mimeType = "image/gif";
                            else if (path.endsWith(".webp")) mimeType = "image/webp";
                            else if (path.endsWith(".json")) mimeType = "application/json";

                            // The stream is handed to the WebView, which reads it for the response
                            // body; the UTF-8 encoding is declared for every type, images
                            // included.
                            return new WebResourceResponse(mimeType, "UTF-8", stream);
                        } catch (Exception e) {
                            Log.w(TAG, "Asset not found: www" + path, e);
                        }
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }
        });

        // WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // 只在 WARNING/ERROR 级别记录到 native log
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING
                    || consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    // Returning true below marks every console message as handled, so only
                    // warnings and errors reach logcat, through this line.
                    Log.w(TAG, "WebView Console[" + consoleMessage.messageLevel() + "]: "
                        + consoleMessage.message());
                }
                return true;
            }

            /**
             * 直接确认 JS alert()，不显示弹窗
             */
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert counts as confirmed at once, so script execution continues and the
                // user never sees the message.
                result.confirm();
                return true;
            }

            /**
             * JS 调用 navigator.geolocation 时触发，自动授予定位权限
             */
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // invoke(origin, true, false) allows this origin without remembering the choice,
                // so the callback runs again on the next request. Real location data still needs
                // the runtime location permission requested at startup.
                Log.d(TAG, "Geolocation request from: " + origin);
                // 自动授予定位权限（WebView 内的 JS 定位属于应用内行为）
                callback.invoke(origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {

                    // The callback is stored before any picker starts, so onActivityResult can
                    // find it under request code 1001; every failure path below clears it and
                    // answers null so the page's file input is not left waiting.
                    Log.d(TAG, "onShowFileChooser called, acceptTypes=" +
                        Arrays.toString(fileChooserParams.getAcceptTypes()));

                    // 保存回调，等待 onActivityResult 返回结果
                    jsBridgeHandler.setFileChooserCallback(filePathCallback);

                    // 解析 accept 类型
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    // Only the first accept type is checked: ["image/png","application/pdf"]
                    // counts as image-only, and ["application/pdf","image/png"] goes to the
                    // document picker.
                    boolean isImageOnly = acceptTypes != null && acceptTypes.length > 0
                        && acceptTypes[0] != null && acceptTypes[0].startsWith("image/");

                    Intent intent;
                    // 检查是否允许多选
                    boolean allowMultiple = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                    // Image picker choice: multiple on API 33+ uses the system photo picker, a
                    // single image uses ACTION_PICK on the media store, and multiple on older
                    // versions uses GET_CONTENT with EXTRA_ALLOW_MULTIPLE.
                    if (isImageOnly) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && allowMultiple) {
                            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                        } else if (!allowMultiple) {
                            // 单选图片 → 在相册里打开
                            intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        } else {
                            // 多选图片 → 用 GET_CONTENT 支持多选
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // 非图片或多类型 → 用文档选择器
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        String mime = (acceptTypes == null || acceptTypes.length == 0
                            || acceptTypes[0] == null || acceptTypes[0].isEmpty()
                            || "*/*".equals(acceptTypes[0])) ? "*/*" : acceptTypes[0];
                        intent.setType(mime);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        if (allowMultiple) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The persistable grant lets onActivityResult call
                        // takePersistableUriPermission on document URIs; providers that do not
                        // offer it only cause a logged warning there.
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    }

                    try {
                        // 1001 is the request code that onActivityResult checks before it delivers
                        // results.
                        startActivityForResult(intent, 1001);
                    } catch (Exception e) {
                        Log.e(TAG, "文件选择器启动失败, fallback to document picker", e);
                        // 回退到通用 document picker
                        Intent fallbackIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        // The fallback always asks for images, whatever accept types the page
                        // gave.
                        fallbackIntent.setType("image/*");
                        fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivityForResult(fallbackIntent, 1001);
                        } catch (Exception e2) {
                            Log.e(TAG, "回退文件选择器也失败", e2);
                            // The stored callback is cleared before answering null, so a later
                            // onActivityResult cannot deliver to a callback that has already been
                            // answered.
                            jsBridgeHandler.setFileChooserCallback(null);
                            filePathCallback.onReceiveValue(null);
                        }
                    }
                return true;
            }

            // Android < 5.0 兼容 openFileChooser(ValueCallback<Uri>, String, String)
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                Log.d(TAG, "openFileChooser called, acceptType=" + acceptType);
                jsBridgeHandler.setFileChooserCallbackLegacy(filePathCallback);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                String actualType = (acceptType != null && acceptType.startsWith("image/")) ? "image/*"
                    : (acceptType == null || acceptType.isEmpty()) ? "*/*" : acceptType;
                intent.setType(actualType);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try {
                    // The picker goes through a chooser dialog; its result arrives under the same
                    // request code 1001 and reaches the legacy callback in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "选择图片"), 1001);
                } catch (Exception e) {
                    Log.e(TAG, "文件选择器启动失败(legacy)", e);
                    jsBridgeHandler.setFileChooserCallbackLegacy(null);
                    filePathCallback.onReceiveValue(null);
                }
            }
        });

        // 调试模式
        try {
            // Remote WebView debugging is switched on only for builds marked debuggable in the
            // manifest.
            if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to set debug mode", e);
        }
    }

    /**
     * 监听软键盘显示/隐藏，通知 HTML 端更新布局
     * API 30+ 用 WindowInsetsListener，Android 11 以下用 ViewTreeObserver
     */
    private void setupKeyboardListener() {
        // On API 30+ the keyboard height comes from the IME insets in setupWindowInsetsListener,
        // so this layout listener is added only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }
        // lastKbHeight lives in the anonymous listener, so each registration keeps its own last
        // reported value, starting at 0.
        final View rootView = getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                private int lastKbHeight = 0;
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenH = rootView.getHeight();
                    // A root height of 0 during early layout would make the ratio test
                    // meaningless, so the pass is skipped.
                    if (screenH <= 0) return;
                    // Example: screenH 2400 and visible bottom 1500 give kbH 900, which is above
                    // 240 (10%) and counts as a keyboard. A 100 px gap from a nav bar is reset to
                    // 0. Changes of 20 px or less are ignored to avoid repeated injections.
                    int kbH = screenH - r.bottom;
                    // 小于屏高 10% 视为键盘未弹出
                    if (!(kbH > screenH * 0.1)) kbH = 0;
                    if (Math.abs(kbH - lastKbHeight) > 20) {
                        lastKbHeight = kbH;
                        applyKeyboardInset(kbH);
                    }
                }
            });
    }

    /** 键盘高度变化时注入 JS — 同时更新 --kbh（键盘高度）和 --navh（导航栏高度） */
    private void applyKeyboardInset(int kbH) {
        // The px height becomes dp before it goes to CSS: 900 px at density 3.0 gives --kbh 300px.
        // The nav height is resent with it because the layout uses both.
        final int kbDp = Math.round(kbH / getResources().getDisplayMetrics().density);
        final int navDp = getNavBarHeight();
        // Besides setting the two variables, the script toggles the kb-active class, calls
        // updateLayoutHeights if the page defines it, and when the keyboard is open scrolls the
        // plaza and chat lists to the bottom on the next frame so the newest message stays
        // visible.
        String js = "(function(k,n){"
                  + "var s=document.documentElement.style;"
                  + "s.setProperty('--kbh',k+'px');"
                  + "s.setProperty('--navh',n+'px');"
                  + "document.documentElement.classList.toggle('kb-active',k>0);"
                  + "if(window.updateLayoutHeights)window.updateLayoutHeights();"
                  + "if(k>0){"
                  + "  requestAnimationFrame(function(){"
                  + "    var pm=document.getElementById('plazaMessages');"
                  + "    if(pm)pm.scrollTop=pm.scrollHeight-pm.clientHeight;"
                  + "    var cm=document.getElementById('chatMessages');"
                  + "    if(cm)cm.scrollTop=cm.scrollHeight-cm.clientHeight;"
                  + "  });"
                  + "}"
                  + "})(" + kbDp + "," + navDp + ");";
        // No result callback is used, so a page without these elements or functions simply skips
        // those steps.
        webView.evaluateJavascript(js, null);
    }

    /**
     * 加载登录页面，附带安全区域参数
     */
    private void loadAppPage() {
        // Posting delays the load until the view is attached, giving the insets listener a chance
        // to fill the nav-bar cache before safeBottom is read.
        webView.post(() -> {
            int statusBarH = getStatusBarHeight();
            int navBarH = getNavBarHeight();
            // Example URL: <baseUrl>login.html?_t=<now ms>&safeTop=24&safeBottom=48. The timestamp
            // makes each launch URL different, and both insets are in dp.
            String url = updateInfo.baseUrl + "login.html"
                + "?_t=" + System.currentTimeMillis()
                + "&safeTop=" + statusBarH
                + "&safeBottom=" + navBarH;
            webView.loadUrl(url);
        });
    }

    /**
     * 注入安全区域
     *
     * --kbh 由键盘监听（applyKeyboardInset）单独更新
     */
    private void injectStatusBar() {
        // Safe-area values are in dp written as CSS px. --top-offset adds a fixed 46 to the status
        // bar height: a 24 dp status bar gives --top-offset 70px.
        int statusBarH = getStatusBarHeight();
        int navBarH = getNavBarHeight();
        String js = "(function(){"
                  + "var s=document.documentElement.style;"
                  + "s.setProperty('--safe-top','" + statusBarH + "px');"
                  + "s.setProperty('--safe-bottom','" + navBarH + "px');"
                  + "s.setProperty('--top-offset','" + (statusBarH + 46) + "px');"
                  + "if(typeof updateLayoutHeights==='function')updateLayoutHeights();"
                  + "})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * 注入 JS Bridge 供 h5 调用 native 能力
     */
    private void injectJSBridge() {
        String authJs = "(function(){"
            + "if(window.__mzd_bridge_init)return;"
            + "window.__mzd_bridge_init=true;"
            + "window.__mzd_auth_callbacks={};"
            + "var _authCbId=0;"
            + "window.__mzd_wechat_auth=function(callback){"
            + "  var id='auth_'+ ++_authCbId;"
            + "  window.__mzd_auth_callbacks[id]=callback;"
            + "  location.href='mzd://auth-wechat?cb='+id;"
            + "};"
            + "window.__mzd_alipay_auth=function(callback){"
            + "  var id='auth_'+ ++_authCbId;"
            + "  window.__mzd_auth_callbacks[id]=callback;"
            + "  location.href='mzd://auth-alipay?cb='+id;"
            + "};"
            + "window.__mzd_auth_result=function(callbackId,success,data){"
            + "  var cb=window.__mzd_auth_callbacks[callbackId];"
            + "  if(cb){delete window.__mzd_auth_callbacks[callbackId];"
            + "    if(success){cb({code:data});}else{cb(null,data);}"
            + "  }"
            + "};"
            + "window.plus=window.plus||{};"
            + "plus.oauth={};"
            + "plus.oauth.getServices=function(success,error){"
            + "  try{"
            + "    var services=[{"
            + "      id:'weixin',name:'微信',description:'微信登录',"
            + "      authResult:null,"
            + "      authorize:function(succ,err){"
            + "        window.__mzd_wechat_auth(function(result,errMsg){"
            + "          if(result&&result.code){this.authResult={code:result.code};succ(this.authResult);}"
            + "          else{err&&err({code:-1,message:errMsg||'授权失败'});}"
            + "        }.bind(this));"
            + "      }.bind(this),"
            + "      logout:function(succ,err){if(succ)succ();}"
            + "    },{"
            + "      id:'alipay',name:'支付宝',description:'支付宝登录',"
            + "      authResult:null,"
            + "      authorize:function(succ,err){"
            + "        window.__mzd_alipay_auth(function(result,errMsg){"
            + "          if(result&&result.code){this.authResult={code:result.code};succ(this.authResult);}"
            + "          else{err&&err({code:-1,message:errMsg||'授权失败'});}"
            + "        }.bind(this));"
            + "      }.bind(this),"
            + "      logout:function(succ,err){if(succ)succ();}"
            + "    }];"
            + "    success(services);"
            + "  }catch(e){if(error)error(e);}"
            + "};"
            // 通用 bridge 调用方法，自动编码参数防止特殊字符注入
            + "window.__mzd_call=function(action,params){"
            + "  var qs='';"
            + "  for(var k in params){"
            + "    qs+=(qs?'&':'')+encodeURIComponent(k)+'='+encodeURIComponent(params[k]);"
            + "  }"
            + "  location.href='mzd://'+action+'?'+qs;"
            + "};"
            + "window.__mzd_has_permission=function(type,callback){"
            + "  var id='perm_'+ ++_authCbId;"
            + "  window.__mzd_auth_callbacks[id]=callback||function(){};"
            + "  location.href='mzd://checkPermission?callback='+id+'&type='+(type||'location');"
            + "};"
            + "window.__mzd_open_settings=function(){"
            + "  location.href='mzd://openSettings';"
            + "};"
            + "window.__mzd_is_gps_enabled=function(callback){"
            + "  var id='gps_'+ ++_authCbId;"
            + "  window.__mzd_auth_callbacks[id]=callback||function(){};"
            + "  location.href='mzd://isGpsEnabled?callback='+id;"
            + "};"
            + "})();";
        // Because of the __mzd_bridge_init flag, repeated calls within one document keep the
        // existing callback map; a new document starts with a fresh window and gets the helpers
        // again.
        webView.evaluateJavascript(authJs, null);
    }

    /**
     * 检查并注入待处理的支付宝授权码
     */
    private void retryPendingAlipayAuth() {
        // AuthHelper.pendingAlipayAuthCode is a static value kept for a code that arrived before
        // the page could take it; it is checked after each page finishes loading.
        String code = AuthHelper.pendingAlipayAuthCode;
        if (code != null && !code.isEmpty()) {
            Log.i(TAG, "检测到待处理的支付宝授权，注入到 WebView");
            // The static value is cleared before injecting, so the next page load does not deliver
            // the same code again.
            AuthHelper.pendingAlipayAuthCode = null; // 只注入一次
            // 通过 post 在 UI 线程注入
            String safeCode = FetchPolyfill.escapeJs(code);
            webView.post(() -> {
                webView.evaluateJavascript(
                    "window.__mzd_pending_alipay_code='" + safeCode + "';" +
                    "if(window.__mzd_alipay_code_ready)window.__mzd_alipay_code_ready();",
                    null);
            });
        }
    }

    // ========== 系统 UI 高度查询 ==========

    /**
     * 获取状态栏高度（px）
     */
    private int getStatusBarHeightPx() {
        // Reads the platform dimen status_bar_height; if it cannot be found the result is 0, which
        // makes --safe-top 0px.
        int resourceId = getResources().getIdentifier(
            "status_bar_height", "dimen", "android");
        return (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private int getStatusBarHeight() {
        float density = getResources().getDisplayMetrics().density;
        // Example: 72 px at density 3.0 gives 24 dp, the unit used for safeTop and --safe-top.
        return Math.round(getStatusBarHeightPx() / density);
    }

    /**
     * 判断是否为平板设备
     */
    private boolean isTablet() {
        // A device counts as a tablet when its smallest width is at least 600 dp, or otherwise
        // when its screen size class is LARGE or XLARGE.
        Configuration config = getResources().getConfiguration();
        if (config.smallestScreenWidthDp >= 600) return true;
        int screenLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE
            || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * 在 onCreate 阶段注册 WindowInsets 监听器，缓存导航栏高度
     */
    private void setupWindowInsetsListener() {
        try {
            // The listener fills the static nav-bar cache every time insets are dispatched, and on
            // API 30+ it also pushes keyboard height changes to the page.
            View decorView = getWindow().getDecorView();
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    float density = getResources().getDisplayMetrics().density;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets navInsets = insets.getInsets(
                            WindowInsets.Type.navigationBars());
                        // The first non-zero side wins, in the order bottom, right, left, top, so
                        // a side nav bar in landscape is also measured; 0 is stored when there is
                        // none.
                        MainActivity.sNavBarPx = navInsets.bottom > 0 ? navInsets.bottom
                            : (navInsets.right > 0 ? navInsets.right
                            : (navInsets.left > 0 ? navInsets.left : navInsets.top));
                        MainActivity.sNavBarDp = Math.round(MainActivity.sNavBarPx / density);

                        // 同时处理键盘 insets（Android 11+ 用 Type.ime()）
                        int imeH = insets.getInsets(WindowInsets.Type.ime()).bottom;
                        // The full IME height in px goes to applyKeyboardInset, which converts it
                        // to dp; 0 clears kb-active when the keyboard closes.
                        applyKeyboardInset(imeH > 0 ? imeH : 0);
                    } else {
                        MainActivity.sNavBarPx = Math.max(
                            insets.getSystemWindowInsetBottom(), 0);
                    }
                    // This line sets the dp cache for both API paths. Example: 144 px at density
                    // 3.0 gives 48 dp.
                    MainActivity.sNavBarDp = Math.round(MainActivity.sNavBarPx / density);

                    Log.d(TAG, "InsetsCallback v" + Build.VERSION.SDK_INT
                          + ": navBarPx=" + sNavBarPx + " navBarDp=" + sNavBarDp);
                    // Passing the insets on to the view's own handler keeps normal inset handling
                    // for the decor view.
                    return v.onApplyWindowInsets(insets);
                }
            });
            // 请求重新分发 insets
            decorView.requestApplyInsets();

            // 额外保障：API 30 以下主动从 root WindowInsets 获取
            decorView.post(() -> {
                WindowInsets insets = decorView.getRootWindowInsets();
                // On older versions the insets are read once more after layout, in case the
                // listener had not run yet; on API 30+ the listener alone updates the cache.
                if (insets != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    MainActivity.sNavBarPx = Math.max(
                        insets.getSystemWindowInsetBottom(), 0);
                    float density = getResources().getDisplayMetrics().density;
                    MainActivity.sNavBarDp = Math.round(sNavBarPx / density);
                    Log.d(TAG, "Proactive cache via post: navBar=" + sNavBarPx
                          + "px / " + sNavBarDp + "dp");
                }
            });

            Log.d(TAG, "InsetsListener registered on decorView (API "
                  + Build.VERSION.SDK_INT + ")");
        } catch (Exception e) {
            Log.w(TAG, "setupWindowInsetsListener failed", e);
        }
    }

    /**
     * 获取导航栏高度（dp）
     * 依次尝试多种方案获取
     */
    private int getNavBarHeight() {
        // Falls back in this order: cached insets, platform nav-bar dimens, the system Resources
        // dimen, real minus usable display size, then live root insets, else 0. Each result is
        // rounded to dp.
        float density = getResources().getDisplayMetrics().density;

        // 方案0: 优先使用 InsetsListener 缓存的值
        if (MainActivity.sNavBarDp >= 0) {
            Log.d(TAG, "getNavBarHeight: cached=" + MainActivity.sNavBarDp + "dp");
            // Once the listener has run, its value wins even when it is 0, for example with
            // gesture navigation, so the resource dimens below are not used.
            return MainActivity.sNavBarDp;
        }

        // 方案1: 遍历多个 resource name 查找导航栏高度/宽度
        String[] navResourceNames = {
            "navigation_bar_height",
            "navigation_bar_height_landscape",
            "navigation_bar_width"
        };
        // Each name is tried in turn and the first positive size is returned, even a landscape
        // height or a width used for a portrait layout.
        for (String resourceName : navResourceNames) {
            try {
                int resourceId = getResources().getIdentifier(resourceName, "dimen", "android");
                if (resourceId > 0) {
                    int valuePx = getResources().getDimensionPixelSize(resourceId);
                    if (valuePx > 0) {
                        float dp = valuePx / density;
                        Log.d(TAG, "getNavBarHeight: resource " + resourceName + "=" + valuePx + "px -> " + Math.round(dp) + "dp");
                        return Math.round(dp);
                    }
                }
            } catch (Exception e) { /* skip */ }
        }

        // 方案1b: 尝试从系统命名空间读取
        try {
            // Resources.getSystem() reads the same dimen from the system resources rather than the
            // activity's resources.
            int resourceId = Resources.getSystem().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int valuePx = Resources.getSystem().getDimensionPixelSize(resourceId);
                if (valuePx > 0) {
                    float dp = valuePx / density;
                    Log.d(TAG, "getNavBarHeight: sys resource=" + valuePx + "px -> " + Math.round(dp) + "dp");
                    return Math.round(dp);
                }
            }
        } catch (Exception e) { /* skip */ }

        // 方案2: 对比 display 实际维度和可用维度
        try {
            // getRealMetrics includes the system bars and getMetrics excludes areas such as the
            // nav bar. Example: 2400 real and 2256 usable heights give 144 px, which is 48 dp at
            // density 3.0.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            display.getMetrics(metrics);

            int hDiff = realMetrics.heightPixels - metrics.heightPixels;
            if (hDiff > 0) {
                float dp = hDiff / density;
                Log.d(TAG, "getNavBarHeight: display h diff=" + hDiff + "px -> " + Math.round(dp) + "dp");
                return Math.round(dp);
            }
            // 横屏时导航栏可能在侧边
            int wDiff = realMetrics.widthPixels - metrics.widthPixels;
            // A width difference is checked only when heights match, which covers a nav bar on the
            // side in landscape.
            if (wDiff > 0) {
                float dp = wDiff / density;
                Log.d(TAG, "getNavBarHeight: display w diff=" + wDiff + "px -> " + Math.round(dp) + "dp");
                return Math.round(dp);
            }
        } catch (Exception e) {
            Log.w(TAG, "getNavBarHeight display diff failed", e);
        }

        // 方案3: 尝试从 WindowInsets 获取
        try {
            // Root insets exist only once the decor view is attached; before that this step is
            // skipped.
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                int valuePx = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets navInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                    // 取第一个有值的（可能底部/右侧/左侧）
                    valuePx = navInsets.bottom > 0 ? navInsets.bottom
                            : (navInsets.right > 0 ? navInsets.right
                            : (navInsets.left > 0 ? navInsets.left : navInsets.top));
                    // 如果 navBar insets 为 0,尝试 ignoring visibility 的值（即使导航栏隐藏也可能有值）
                    if (valuePx == 0) {
                        Insets hiddenNav = insets.getInsetsIgnoringVisibility(
                            WindowInsets.Type.navigationBars());
                        // Only the bottom side of the visibility-ignoring insets is used here, so
                        // a hidden nav bar still reserves its height.
                        if (hiddenNav.bottom > 0) valuePx = hiddenNav.bottom;
                    }
                } else {
                    valuePx = insets.getSystemWindowInsetBottom();
                }
                if (valuePx > 0) {
                    float dp = valuePx / density;
                    Log.d(TAG, "getNavBarHeight: WindowInsets=" + valuePx + "px -> " + Math.round(dp) + "dp");
                    return Math.round(dp);
                }
            }
        } catch (Exception e) { /* skip */ }

        // 0 means no method found a nav bar, and callers then set --navh and --safe-bottom to 0px.
        return 0;
    }

    /** 获取导航栏高度原始像素值 — 优先使用 InsetsListener 缓存 */
    private int getNavBarHeightPx() {
        // A cached px value of 0 or more is returned directly; otherwise the dp result is turned
        // back into px, for example 48 dp at density 3.0 gives 144 px.
        if (MainActivity.sNavBarPx >= 0) return MainActivity.sNavBarPx;
        // fallback: dp → px
        float density = getResources().getDisplayMetrics().density;
        return Math.round(getNavBarHeight() * density);
    }

    /** 从系统资源读取导航栏高度（px） */
    private int getPhysicalNavBarPx() {
        // Reads only the platform navigation_bar_height dimen, and returns 0 when it is missing or
        // not positive.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int val = getResources().getDimensionPixelSize(resourceId);
            if (val > 0) return val;
        }
        return 0;
    }

    // ========== 权限管理 ==========

    /**
     * 获取当前 Android 版本需要的权限列表
     */
    private String[] getRequiredPermissions() {
        // Example sizes: on API 33+ the list holds fine location, coarse location, media images
        // and notifications (4); below that, fine, coarse and external storage (3).
        List<String> perms = new ArrayList<>();
        // 定位
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // 存储
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // 通知 (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        return perms.toArray(new String[0]);
    }

    /**
     * 请求所有必要权限
     */
    private void requestAllPermissions() {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String[] perms = getRequiredPermissions();
        List<String> needRequest = new ArrayList<>();
        for (String p : perms) {
            // Only permissions not yet granted are requested, so when everything is granted no
            // dialog appears.
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(p);
            }
        }
        if (!needRequest.isEmpty()) {
            Log.i(TAG, "请求权限: " + needRequest);
            // A single request carries all missing permissions; the answer comes back in
            // onRequestPermissionsResult under REQUEST_ALL_PERMISSIONS.
            requestPermissions(needRequest.toArray(new String[0]), REQUEST_ALL_PERMISSIONS);
        } else {
            Log.i(TAG, "所有权限已授予");
        }
    }

    /**
     * 检查 GPS 或网络定位服务是否已开启
     */
    boolean isLocationServiceEnabled() {
        // Package-private. It returns true when either the GPS or the network provider is enabled,
        // and false when the location service is not available.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes pass through untouched; for this one, each denied entry is logged by
        // name before the single summary toast.
        if (requestCode == REQUEST_ALL_PERMISSIONS) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "权限被拒绝: " + permissions[i]);
                    allGranted = false;
                }
            }
            if (allGranted) {
                Log.i(TAG, "所有权限已授予");
                Toast.makeText(this, "权限已授予", Toast.LENGTH_SHORT).show();
            } else {
                Log.w(TAG, "部分权限被拒绝");
                Toast.makeText(this, "部分权限被拒绝，可在系统设置中开启", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 启动失败（崩溃页）时没有 WebView，直接退出
        if (webView == null) {
            // The crash screen has no WebView, so back simply closes the activity.
            finish();
            return;
        }
        // 让 H5 层处理返回键
        webView.evaluateJavascript(
            "(function() {" +
                "if (document.querySelector('.chat-image-viewer')) {" +
                "  document.querySelector('.chat-image-viewer').remove(); return '3';" +
                "}" +
                "if (document.querySelector('.plaza-img-viewer')) {" +
                "  document.querySelector('.plaza-img-viewer').remove(); return '3';" +
                "}" +
                "if (document.querySelector('.pet-img-viewer')) {" +
                "  document.querySelector('.pet-img-viewer').remove(); return '3';" +
                "}" +
                "var co=document.getElementById('chatOverlay');" +
                "if(co&&co.classList.contains('show')){" +
                "  if(window._closeChat)window._closeChat(true);else{co.classList.remove('show');document.body.classList.remove('chat-open');}return '1';" +
                "}" +
                // 优先让 H5 层处理返回键
                "if(window.__onAppBack){window.__onAppBack();return '2';}" +
                // fallback: 调用 H5 层注册的 Shell 退出处理器
                "if(window.__shellExitHandler){window.__shellExitHandler();return '2';}" +
                "return '0';" +
            "})()",
            value -> {
                // evaluateJavascript hands back the result JSON-encoded, so the string '0' arrives
                // as "\"0\"" with quotes. Result 3 means an image viewer was closed, 1 means chat
                // was closed, and 2 means the page handled back itself; only 0 falls through to
                // native handling.
                if ("\"0\"".equals(value)) {
                    // WebView history comes first; the activity can only close once there is no
                    // page to go back to.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // 检查 policy overlay / 注册弹窗是否打开
                        webView.evaluateJavascript(
                            "(function(){var o=document.getElementById('policyOverlay');if(o&&o.classList.contains('show')){o.classList.remove('show');document.body.style.overflow='';return '1';}" +
                            "var r=document.getElementById('registerModal');if(r&&r.classList.contains('show')){r.classList.remove('show');return '1';}return '0';})()",
                            policyVal -> {
                                // The activity finishes only when neither the policy overlay nor
                                // the register modal was open; if one was, closing it uses up this
                                // back press.
                                if (!"\"1\"".equals(policyVal)) {
                                    runOnUiThread(this::finish);
                                }
                            });
                    }
                }
            });
    }

    // ========== 文件选择回调 ==========

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            Log.d(TAG, "onActivityResult requestCode=1001, resultCode=" + resultCode
                + (resultCode == RESULT_OK ? " (OK)" : " (CANCELED)")
                + ", data=" + (data != null ? data.getData() : "null"));
        }

        // Only results for request code 1001 are handled here, and nothing is done when the bridge
        // failed to initialize.
        if (requestCode != 1001 || jsBridgeHandler == null) return;

        // 新版 onShowFileChooser 回调
        ValueCallback<Uri[]> filePathCallback = jsBridgeHandler.getFileChooserCallback();
        Log.d(TAG, "fileChooser callback=" + (filePathCallback != null ? "SET" : "NULL"));
        // A cancelled or empty result delivers null, which tells the WebView the selection was
        // cancelled.
        if (filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 优先从 ClipData 取多选结果
                ClipData clipData = data.getClipData();
                // Multi-select pickers return ClipData, even with a single item. Each URI tries
                // for persistable read access, and a failure there only logs and keeps the URI.
                if (clipData != null) {
                    Log.d(TAG, "ClipData found, count=" + clipData.getItemCount());
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                        Log.d(TAG, "  URI[" + i + "]=" + results[i]);
                        try {
                            getContentResolver().takePersistableUriPermission(results[i],
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception e) {
                            Log.w(TAG, "takePersistableUriPermission failed: " + e.getMessage());
                        }
                    }
                }
                // 没有 ClipData 则从 data.getData() 取单选
                if (results == null && data.getData() != null) {
                    // The single URI from getData() is used only when no ClipData was present.
                    Uri uri = data.getData();
                    Log.d(TAG, "Single URI=" + uri);
                    results = new Uri[]{ uri };
                    try {
                        getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        Log.w(TAG, "takePersistableUriPermission failed: " + e.getMessage());
                    }
                }
            }
            Log.d(TAG, "Calling fileChooser callback.onReceiveValue, results=" + (results != null ? "count=" + results.length : "null"));
            filePathCallback.onReceiveValue(results);
            // The callback is cleared after use, so a later 1001 result cannot call it a second
            // time.
            jsBridgeHandler.setFileChooserCallback(null);
        }

        // 旧版 openFileChooser 回调（Android < 5.0）
        ValueCallback<Uri> legacyCallback = jsBridgeHandler.getFileChooserCallbackLegacy();
        if (legacyCallback != null) {
            // The legacy callback gets the single data URI, or null on cancel or missing data, and
            // is then cleared the same way.
            Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
            Log.d(TAG, "Calling legacy callback, result=" + result);
            legacyCallback.onReceiveValue(result);
            jsBridgeHandler.setFileChooserCallbackLegacy(null);
        }
    }

    // ========== 生命周期 ==========

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 通知 H5 内存紧张，让 JS 侧做内存释放
        if (webView != null) {
            try {
                // The page gets the raw trim level and can free its own memory first; a missing
                // __onTrimMemory handler makes the call do nothing.
                webView.evaluateJavascript("if(window.__onTrimMemory)window.__onTrimMemory(" + level + ");", null);
            } catch (Exception e) {
                Log.w(TAG, "onTrimMemory callback failed", e);
            }
        }
        // 低内存时释放 WebView 缓存
        if (level >= TRIM_MEMORY_MODERATE) {
            // Levels from TRIM_MEMORY_MODERATE upward, including the COMPLETE level, also free the
            // WebView's memory.
            if (webView != null) {
                webView.freeMemory();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The interface is removed and the history cleared before destroy, and the field is
            // then nulled so later callbacks see the WebView as gone.
            webView.removeJavascriptInterface("jsBridge");
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        // Pending auth state in AuthHelper is cleared before super.onDestroy, so a later activity
        // does not pick up this one's pending auth.
        AuthHelper.clearPending();
        super.onDestroy();
    }
}
