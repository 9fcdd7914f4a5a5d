/*
 * Runs the produced JavaScript in the Rhino engine to check that escapeJs output reads back
 * unchanged and that the fetch wrapper rewrites only API URLs, even when injected twice.
 */
package com.evrefen.maozhidao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class FetchPolyfillTest {

    private static String eval(String js) {
        // enter binds a context to this thread, and exit in the finally releases it even when
        // evaluation throws.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            return Context.toString(cx.evaluateString(scope, js, "test", 1, null));
        } finally {
            Context.exit();
        }
    }

    @Test
    public void escapeJsRoundTripsThroughSingleQuotedLiteral() {
        String value = "it's \"q\" \\ back\nline\r\u2028end";
        // The value is escaped, wrapped in quotes, evaluated, and compared with the original.
        assertEquals(value, eval("'" + FetchPolyfill.escapeJs(value) + "'"));
        assertEquals("", FetchPolyfill.escapeJs(null));
    }

    @Test
    public void polyfillSendsApiFetchesToServerOncePerFetch() {
        // window is aliased to the global object. The stub fetch records each URL together with
        // its init method. The polyfill is injected twice, so the marker must make the second
        // injection a no-op.
        String js = "var window=this;var sent=[];"
            + "window.fetch=function(url,init){sent.push(url+(init?'|'+init.method:''));};"
            + "window.APP_CONFIG={SERVER_URL:'https://api.service.example'};"
            + FetchPolyfill.getPolyfillScript() + FetchPolyfill.getPolyfillScript()
            + "fetch('/api/x',{method:'POST'});fetch('https://other.example/x');fetch('file:///api/y');"
            + "sent.join(',')";
        assertEquals("https://api.service.example/api/x|POST,https://other.example/x,"
            + "https://api.service.example/api/y", eval(js));
    }
}
