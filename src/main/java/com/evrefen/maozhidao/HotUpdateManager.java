/*
 * Decides which web bundle the app loads and installs downloaded bundles for the next start. The
 * chosen bundle is fixed per manager instance by getWebBaseUrl. downloadAndApply unpacks into a
 * .tmp directory on a background thread, checks that the entry page is present, and renames the
 * directory into place. Only after the rename does it record the version in SharedPreferences,
 * which selectBundle reads on a later selection. If the stored bundle has lost its entry page, the
 * built-in assets are used instead.
 */
package com.evrefen.maozhidao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * HotUpdateManager —— Web 包热更新
 * - getWebBaseUrl(): 选择要加载的 Web 包（已安装的热更新包，或内置的 assets/www）
 * - downloadAndApply(): 下载 zip，解压到 files/www_<版本>/，含 login.html 时记为下次启动加载的版本
 */
public class HotUpdateManager {

    private static final String TAG = "MzdHotUpdate";
    private static final String PREFS_NAME = "mzd_hot_update";
    private static final String KEY_WEB_VERSION = "web_version";
    private static final String ENTRY_PAGE = "login.html";

    /** 内置 Web 包 */
    static final String BUILTIN_BASE_URL = "file:///android_asset/www/";
    /**
     * The version reported whenever the built-in bundle is used.
     */
    static final String BUILTIN_VERSION = "1.0.0";

    /** 当前 Web 包信息 */
    public static class UpdateInfo {
        public final String baseUrl;
        public final String version;

        UpdateInfo(String baseUrl, String version) {
            this.baseUrl = baseUrl;
            this.version = version;
        }
    }

    /** 热更新结果回调（在下载线程调用） */
    public interface UpdateCallback {
        void onResult(boolean success, String message);
    }

    private final Context context;
    /** 本次启动选定的 Web 包（新下载的包下次启动才生效） */
    private UpdateInfo current;

    public HotUpdateManager(Context context) {
        // The application context is kept so the manager holds no Activity reference.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private File bundleDir(String version) {
        return new File(context.getFilesDir(), "www_" + version);
    }

    /**
     * 获取 Web 包根地址：已安装且完整的热更新包优先，否则用内置包
     */
    public UpdateInfo getWebBaseUrl() {
        // The selection is cached on the first call. An update downloaded in the same run changes
        // only the stored preference, so it shows up when a new HotUpdateManager makes its own
        // selection.
        if (current == null) current = selectBundle();
        return current;
    }

    private UpdateInfo selectBundle() {
        // A version is stored only after a bundle was fully installed. The entry-page check below
        // still guards against a directory that has since been damaged.
        String version = prefs().getString(KEY_WEB_VERSION, null);
        if (version != null) {
            File dir = bundleDir(version);
            if (new File(dir, ENTRY_PAGE).isFile()) {
                Log.i(TAG, "使用热更新包: " + version);
                return new UpdateInfo("file://" + dir.getAbsolutePath() + "/", version);
            }
            Log.w(TAG, "热更新包不完整，回退内置包: " + version);
        }
        return new UpdateInfo(BUILTIN_BASE_URL, BUILTIN_VERSION);
    }

    /**
     * 下载并安装热更新包（后台线程），下次启动生效；失败时保留当前包
     */
    public void downloadAndApply(String zipUrl, String version, UpdateCallback callback) {
        new Thread(() -> {
            File dir = bundleDir(version);
            // For version 2 this is www_2.tmp next to www_2. Unpacking here means a failed
            // download never touches an installed bundle.
            File tmpDir = new File(dir.getPath() + ".tmp");
            try {
                // Clears anything left by an earlier failed attempt for the same version.
                deleteRecursive(tmpDir);
                HttpURLConnection conn = (HttpURLConnection) new URL(zipUrl).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                try {
                    // Any status other than 200 aborts. A 404, for example, ends up in the failure
                    // message as "HTTP 404".
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code);
                    }
                    unzip(conn.getInputStream(), tmpDir);
                } finally {
                    // The connection is released whether the unzip succeeds or throws.
                    conn.disconnect();
                }
                // The entry page is checked before anything is replaced, so an incomplete package
                // leaves the current bundle in use.
                if (!new File(tmpDir, ENTRY_PAGE).isFile()) {
                    throw new IOException("更新包缺少 " + ENTRY_PAGE);
                }
                // Any existing directory for the same version is removed so the renamed directory
                // can take its place.
                deleteRecursive(dir);
                if (!tmpDir.renameTo(dir)) {
                    throw new IOException("无法安装到 " + dir);
                }
                // The version is recorded only after the rename succeeds, so selectBundle never
                // points at a half-installed directory. apply() writes asynchronously.
                prefs().edit().putString(KEY_WEB_VERSION, version).apply();
                Log.i(TAG, "热更新完成，下次启动生效: " + version);
                // Both outcomes reach the callback on this download thread, not on the UI thread.
                callback.onResult(true, version);
            } catch (Exception e) {
                Log.w(TAG, "热更新失败: " + zipUrl, e);
                // Any exception, including a rejected zip entry, removes the partial .tmp
                // directory. The stored version stays unchanged, so the previous bundle remains
                // selected.
                deleteRecursive(tmpDir);
                callback.onResult(false, "热更新失败: " + e.getMessage());
            }
        }, "MzdHotUpdate").start();
    }

    private static void unzip(InputStream in, File dir) throws IOException {
        // The separator is appended so that a sibling whose name shares the prefix, such as
        // www_2.tmp2, does not pass the startsWith check.
        String root = dir.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry such as ../x resolves outside the directory and aborts the whole unzip.
                // Files already written are removed by the caller's catch.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("非法路径: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Entries may arrive without their own directory entries, so parent folders are
                // created on demand.
                out.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one file.
                    while ((n = zip.read(buffer)) > 0) {
                        fos.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    private static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion. The
        // delete result is ignored, so deleting a missing path does nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }
}
