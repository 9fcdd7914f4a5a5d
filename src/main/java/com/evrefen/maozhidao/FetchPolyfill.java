/*
 * Provides the JS that reroutes the page's /api/ fetches to the configured server. It also
 * provides escapeJs, which every caller here uses to build single-quoted JS string literals.
 */
package com.evrefen.maozhidao;

/**
 * FetchPolyfill —— fetch API 注入
 * 页面运行在 file:// 下，相对路径 /api/... 的 fetch 会指向 file:///api/...，
 * 这里包装 window.fetch，把这类请求转发到页面上设置的服务器地址
 * （window.APP_CONFIG.SERVER_URL 或 window.CLIENT_SERVER_URL）。
 */
public class FetchPolyfill {

    private FetchPolyfill() {
    }

    /**
     * 获取 fetch polyfill 脚本（页面可能多次 finish，用标记防止重复包装）
     */
    public static String getPolyfillScript() {
        return "(function(){"
            + "if(window.__mzd_fetch_patched||!window.fetch)return;"
            + "window.__mzd_fetch_patched=true;"
            + "var _fetch=window.fetch;"
            + "window.fetch=function(input,init){"
            + "  var url=(typeof input==='string')?input:(input&&input.url);"
            + "  var path=null;"
            + "  if(typeof url==='string'){"
            + "    if(url.indexOf('/api/')===0)path=url;"
            + "    else if(url.indexOf('file:///api/')===0)path=url.substring(7);"
            + "  }"
            + "  if(path===null)return _fetch.apply(window,arguments);"
            + "  var base=(window.APP_CONFIG&&window.APP_CONFIG.SERVER_URL)||window.CLIENT_SERVER_URL||'';"
            + "  var target=base+path;"
            + "  if(typeof input!=='string')target=new Request(target,input);"
            + "  return _fetch.call(window,target,init);"
            + "};"
            + "})();";
    }

    /**
     * 转义字符串，用于拼接到单引号 JS 字符串中
     */
    public static String escapeJs(String value) {
        // Null becomes an empty string, so a null value is sent to the page as ''.
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 count as line terminators inside JS string literals in older
                // engines, so they are written as escapes.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
