/*
 * A shared base for the Robolectric tests. It launches MainActivity before each test, records
 * every script evaluated by the WebView through a custom shadow, and offers helpers that navigate,
 * finish a page or wait for a background answer. It also builds the exact script text that
 * JSBridgeHandler.answer produces.
 */
package com.evrefen.maozhidao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** 启动 MainActivity，记录 WebView 执行的全部脚本 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Grows for the lifetime of one WebView and is never cleared.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** Activity 的内容视图：WebView，启动崩溃时为 TextView */
    View content;
    WebView webView;
    RecordingWebView shadowWebView;

    @Before
    public void launch() {
        // Tests call launch again to simulate the next app start, so the previous activity is shut
        // down first.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // When the content is not a WebView, the webView and shadow fields keep their previous
        // values.
        if (content instanceof WebView) {
            webView = (WebView) content;
            shadowWebView = Shadow.extract(webView);
        }
    }

    @After
    public void destroy() {
        if (controller != null) controller.pause().stop().destroy();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 页面导航到 url，返回 shouldOverrideUrlLoading 的结果 */
    boolean navigate(String url) {
        boolean handled = shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, AppRunner.request(url));
        // Idling runs the scripts posted by answer before the result is returned.
        idle();
        return handled;
    }

    /** WebView 加载完当前页面：依次回调 onPageStarted / onPageFinished */
    void finishPage() {
        AppRunner.finishPage(webView);
        idle();
    }

    String lastScript() {
        return shadowWebView.getLastEvaluatedJavascript();
    }

    /** 等待后台线程回调的脚本 */
    String awaitScript(String fragment) throws InterruptedException {
        // Waits up to 500 rounds of 20 ms, about 10 seconds. Each round idles so that posts from
        // the download thread get evaluated.
        for (int i = 0; i < 500; i++) {
            idle();
            for (String script : shadowWebView.scripts) {
                // Returns the earliest matching script in evaluation order.
                if (script.contains(fragment)) return script;
            }
            Thread.sleep(20);
        }
        fail("no script with " + fragment);
        return null;
    }

    /**
     * callbackId is not escaped here, so test IDs must contain no characters that escapeJs would
     * change.
     */
    static String answer(String callbackId, boolean success, String jsValue) {
        return "if(window.__mzd_auth_result)window.__mzd_auth_result('" + callbackId + "'," + success + "," + jsValue + ");";
    }
}
