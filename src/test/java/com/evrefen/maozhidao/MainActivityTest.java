/*
 * Exercises the main activity under Robolectric: the start-up URL and permission request, and the
 * crash screen shown when start-up throws. It also covers scripts injected when a page finishes,
 * asset serving and link routing in the WebView client, window insets, the back key, memory
 * trimming and destroy, and the Chrome client callbacks. The activity, its WebView and shadow, and
 * helpers such as navigate, finishPage, lastScript and launch come from the shared test base, so
 * each test starts from an already launched activity. Several tests supply values the page would
 * return by calling the WebView's last evaluate callback by hand.
 */
package com.evrefen.maozhidao;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launchLoadsLoginPageAndAsksPermissions() {
        // The start URL is login.html in the bundled www assets, with a numeric _t value and the
        // safe-area top and bottom insets as query parameters.
        assertTrue(shadowWebView.getLastLoadedUrl(), shadowWebView.getLastLoadedUrl()
            .matches("file:///android_asset/www/login\\.html\\?_t=\\d+&safeTop=\\d+&safeBottom=\\d+"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .contains(ACCESS_FINE_LOCATION));
        // Reporting the location permission as denied makes the activity show a toast saying some
        // permissions were refused and can be enabled in system settings.
        activity.onRequestPermissionsResult(1000, new String[]{ACCESS_FINE_LOCATION},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("部分权限被拒绝，可在系统设置中开启", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void throwDuringStartShowsCrashText() {
        // 损坏的热更新记录让启动抛出异常
        activity.getSharedPreferences("mzd_hot_update", Context.MODE_PRIVATE)
            .edit().putInt("web_version", 2).commit();
        // Relaunching after writing the record makes start-up read it; the resulting
        // ClassCastException leaves a plain TextView as the content view.
        launch();
        TextView crash = (TextView) content;
        assertTrue(crash.getText().toString().startsWith("CRASH:\nClassCastException"));
        // The crash text starts with CRASH:, a newline and the exception's simple class name, and
        // is drawn in opaque red (ARGB 0xFFFF0000).
        assertEquals(0xFFFF0000, crash.getCurrentTextColor());
        // 崩溃页上按返回键直接退出
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageFinishInjectsBridgeConfigAndPolyfill() {
        // Clearing the recorded scripts first means only what finishPage injects is checked.
        shadowWebView.scripts.clear();
        finishPage();
        String all = String.join("\n", shadowWebView.scripts);
        assertTrue(all.contains("window.__mzd_bridge_init=true;"));
        assertTrue(all.contains("plus.oauth={};"));
        assertTrue(all.contains("window.APP_CONFIG.SERVER_URL='https://api.service.example';window.APP_CONFIG.IS_NATIVE=true;"));
        assertTrue(all.contains("s.setProperty('--safe-top'"));
        // The fetch polyfill must be evaluated as one whole script, because contains here compares
        // list entries, not substrings.
        assertTrue(shadowWebView.scripts.contains(FetchPolyfill.getPolyfillScript()));
    }

    @Test
    public void bundledFilesAreServedFromAssets() throws Exception {
        WebViewClient client = shadowWebView.getWebViewClient();
        WebResourceResponse html = client.shouldInterceptRequest(webView, AppRunner.request("file:///login.html"));
        assertEquals("text/html", html.getMimeType());
        assertTrue(new String(html.getData().readAllBytes(), UTF_8).contains("微信登录"));
        assertEquals("text/css",
            client.shouldInterceptRequest(webView, AppRunner.request("file:///login.css")).getMimeType());
        assertNull(client.shouldInterceptRequest(webView, AppRunner.request("file:///missing.js")));
        assertNull(client.shouldInterceptRequest(webView, AppRunner.request("file:///android_asset/www/login.html")));
    }

    @Test
    public void linksAreRouted() {
        assertTrue(navigate("intent://alipay-auth?auth_code=X#Intent;scheme=mzd;package=com.evrefen.maozhidao;end"));
        Intent deepLink = shadowOf(activity).getNextStartedActivity();
        assertEquals("mzd://alipay-auth?auth_code=X", deepLink.getDataString());
        assertEquals("com.evrefen.maozhidao", deepLink.getPackage());

        assertTrue(navigate("file:///api/x"));
        assertEquals("https://api.service.example/api/x", shadowWebView.getLastLoadedUrl());

        // The login host and the app's own server return false, so the WebView loads them in
        // place.
        assertFalse(navigate("https://open.weixin.qq.com/connect"));
        assertFalse(navigate("https://api.service.example/page"));

        // Any other host is consumed and opened with an ACTION_VIEW intent outside the app.
        assertTrue(navigate("https://other.example/page"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page", browser.getDataString());
    }

    @Test
    public void keyboardInsetsSetCssVariables() {
        WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .build();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        // Inset pixels are divided by density and rounded, then passed as the keyboard and
        // navigation heights; at density 2.0 the call would end with (300,24).
        float density = activity.getResources().getDisplayMetrics().density;
        String script = lastScript();
        assertTrue(script.contains("s.setProperty('--kbh',k+'px');s.setProperty('--navh',n+'px');"));
        assertTrue(script, script.endsWith("})(" + Math.round(600 / density) + "," + Math.round(48 / density) + ");"));
    }

    @Test
    public void backKeyAsksPageThenGoesBackOrFinishes() {
        // The page's answer arrives JSON-quoted; a value of 2 means the page handled back itself,
        // so the WebView takes no history step.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"2\"");
        assertEquals(0, shadowWebView.getGoBackInvocations());

        // An answer of 0 while history is available goes back one step in the WebView.
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, shadowWebView.getGoBackInvocations());

        // With no history, the first 0 shows the policy overlay instead of finishing; only the
        // next 0 answer, followed by idle(), finishes the activity.
        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(lastScript().contains("policyOverlay"));
        assertFalse(activity.isFinishing());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trimMemoryTellsPageAndDestroyClearsPendingAuth() {
        // The trim level is passed as its numeric value, 60 for TRIM_MEMORY_MODERATE, to an
        // optional page hook.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertEquals("if(window.__onTrimMemory)window.__onTrimMemory(60);", lastScript());

        // Destroying the activity also destroys the WebView and clears the static pending auth
        // code set here.
        AuthHelper.pendingAlipayAuthCode = "CODE";
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(shadowWebView.wasDestroyCalled());
        assertNull(AuthHelper.pendingAlipayAuthCode);
    }

    @Test
    public void chromeGrantsGeolocationConfirmsAlertAndLogsErrors() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        boolean[] granted = {false};
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);

        boolean[] confirmed = {false};
        // Alerts are confirmed at once, and onJsAlert reports them as handled.
        assertTrue(chrome.onJsAlert(webView, "file:///", "hi", new JsResult(r -> confirmed[0] = r.getResult())));
        assertTrue(confirmed[0]);

        // An error console message is logged under the MzdMain tag, with the message text at the
        // end.
        chrome.onConsoleMessage(new ConsoleMessage("boom", "login.html", 1, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(ShadowLog.getLogsForTag("MzdMain").stream().anyMatch(l -> l.msg.endsWith("boom")));
    }
}
