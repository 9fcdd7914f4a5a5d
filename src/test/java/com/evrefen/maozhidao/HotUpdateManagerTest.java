package com.evrefen.maozhidao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HotUpdateManagerTest extends AppTestBase {

    private HttpServer server;

    /**
     * Serves a zip with one entry under the given name and sets the content length to its exact
     * size.
     */
    private static void serveZip(HttpExchange exchange, String entryName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write("<html>v2</html>".getBytes(StandardCharsets.UTF_8));
        }
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes.toByteArray());
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port on loopback.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/web-2.zip", exchange -> serveZip(exchange, "login.html"));
        // This package has no login.html, so it triggers the entry-page check.
        server.createContext("/no-login.zip", exchange -> serveZip(exchange, "index.html"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void hotUpdate(String path, String callbackId) {
        String zipUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
            + server.getAddress().getPort() + path;
        // The zip URL is encoded so that its ':' and '/' survive as a single query parameter. The
        // version is always 2.
        navigate("mzd://hotUpdate?url=" + Uri.encode(zipUrl) + "&version=2&callback=" + callbackId);
    }

    private String webVersion() {
        return ((JSBridgeHandler) shadowWebView.getJavascriptInterface("jsBridge")).getWebVersion();
    }

    @Test
    public void updateIsLoadedAtNextLaunch() throws Exception {
        hotUpdate("/web-2.zip", "hu_1");
        // The answer comes from the download thread, so the test waits for it. The success message
        // is the version, '2'.
        assertEquals(answer("hu_1", true, "'2'"), awaitScript("'hu_1'"));
        // The running instance still reports the bundle it selected at start.
        assertEquals(HotUpdateManager.BUILTIN_VERSION, webVersion());

        // A relaunch builds a new manager, which reads the stored version 2.
        launch();
        String bundle = "file://" + new File(activity.getFilesDir(), "www_2").getAbsolutePath() + "/";
        // Only the prefix is compared, because the loaded URL carries a _t query value.
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith(bundle + "login.html?_t="));
        assertEquals("2", webVersion());
    }

    @Test
    public void failedUpdateKeepsBuiltInBundle() throws Exception {
        // /missing.zip has no handler, so the server answers with an error status and the download
        // fails with an HTTP message.
        hotUpdate("/missing.zip", "hu_2");
        assertTrue(awaitScript("'hu_2'").contains("('hu_2',false,'热更新失败: "));
        hotUpdate("/no-login.zip", "hu_3");
        // The exact message shows that the package was rejected by the entry-page check.
        assertTrue(awaitScript("'hu_3'").contains("('hu_3',false,'热更新失败: 更新包缺少 login.html')"));

        launch();
        // Neither attempt stored a version, so the relaunch loads the built-in assets.
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("file:///android_asset/www/login.html?_t="));
        assertEquals(HotUpdateManager.BUILTIN_VERSION, webVersion());
    }
}
