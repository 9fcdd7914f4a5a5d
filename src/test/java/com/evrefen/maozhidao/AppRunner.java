/*
 * Runs MainActivity under Robolectric from a command line and prints what the app does for each
 * link given as an argument. main passes the links through a system property because Robolectric
 * loads the test class again in its own class loader. run stands in for the WebView by firing page
 * callbacks, and drains start-up activity launches. Each link is then delivered either as a
 * deep-link intent or as a navigation. After a link, run waits for any hot-update thread to finish
 * and idles the main looper before printing the launched activity and the last script.
 */
package com.evrefen.maozhidao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * 启动入口：在 Robolectric（代替设备）下运行 MainActivity，使用真实 manifest 与 assets；
 * 代替 WebView 完成页面加载回调，每个参数作为一个链接交给应用：
 * mzd://alipay-auth... 作为 deep link 送达运行中的 Activity，其余交给 shouldOverrideUrlLoading。
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    public static void main(String[] args) {
        // Robolectric 在自己的 ClassLoader 中重新加载本类，参数经系统属性传入
        System.setProperty("mzd.links", String.join("\n", args));
        Result result = new JUnitCore().run(AppRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only when the run produced no failures.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** 页面导航请求 */
    static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, no redirect and no headers, which is enough for
        // shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** 代替 WebView 完成当前页面的加载回调 */
    static void finishPage(WebView webView) {
        ShadowWebView shadowWebView = shadowOf(webView);
        // Fires the callbacks for the URL the activity last loaded, started before finished, in
        // the order a real WebView uses.
        String url = shadowWebView.getLastLoadedUrl();
        shadowWebView.getWebViewClient().onPageStarted(webView, url, null);
        shadowWebView.getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // If the content is not a WebView, the activity showed a text view instead, so its text is
        // printed and the run stops.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (!(content instanceof WebView)) {
            System.out.println(((TextView) content).getText());
            return;
        }
        WebView webView = (WebView) content;
        ShadowWebView shadowWebView = shadowOf(webView);
        ShadowActivity shadowActivity = shadowOf(activity);
        System.out.println("加载页面: " + shadowWebView.getLastLoadedUrl());
        ShadowActivity.PermissionsRequest permissions = shadowActivity.getLastRequestedPermission();
        System.out.println("请求权限: " + (permissions == null ? "无" : Arrays.toString(permissions.requestedPermissions)));
        finishPage(webView);
        // Idling runs tasks posted during page finish, such as scripts queued through
        // WebView.post.
        shadowOf(Looper.getMainLooper()).idle();
        // Empties the queue of started activities so that each link later reports only the
        // activity it caused.
        while (shadowActivity.getNextStartedActivity() != null) {
            // 跳过启动时的权限请求
        }

        String links = System.getProperty("mzd.links", "");
        // An empty property means no links. Splitting "" would yield one empty link instead.
        for (String link : links.isEmpty() ? new String[0] : links.split("\n")) {
            System.out.println("链接: " + link);
            if (link.startsWith("mzd://alipay-auth")) {
                // The Alipay return link is delivered as a new intent to the running activity, as
                // a deep link would be.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } else {
                shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request(link));
            }
            // 等待热更新下载线程结束
            while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "MzdHotUpdate".equals(t.getName()))) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Only one started activity is printed per link.
            Intent started = shadowActivity.getNextStartedActivity();
            if (started != null) {
                System.out.println("  启动 Activity: " + started.getAction() + " " + started.getData());
            }
            // Only the last script is shown; earlier scripts from the same link are not printed.
            System.out.println("  最后执行的脚本: " + shadowWebView.getLastEvaluatedJavascript());
        }
        controller.pause().stop().destroy();
    }
}
