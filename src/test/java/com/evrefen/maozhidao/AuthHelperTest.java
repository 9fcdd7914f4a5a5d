/*
 * Checks the login paths end to end through the page bridge: the immediate failure when WeChat is
 * unavailable, the mapping of WeChat responses to answers, the Alipay launch and deep-link answer,
 * and storing an Alipay code until the next page finishes.
 */
package com.evrefen.maozhidao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evrefen.maozhidao.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthHelperTest extends AppTestBase {

    @Test
    public void wechatNotInstalledAnswersFailure() {
        // The test expects isWXAppInstalled to be false here, so the failure answer is written
        // synchronously.
        assertTrue(navigate("mzd://auth-wechat?cb=auth_1"));
        assertEquals(answer("auth_1", false, "'未安装微信'"), lastScript());
    }

    @Test
    public void wechatResponseAnswersCallback() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The quote checks escaping: WX'CODE must arrive as 'WX\'CODE'.
        resp.code = "WX'CODE";
        resp.state = "auth_2";
        entry.onResp(resp);
        idle();
        assertEquals(answer("auth_2", true, "'WX\\'CODE'"), lastScript());
        // onResp must finish the entry activity after answering.
        assertTrue(entry.isFinishing());

        // The same response object is reused with only errCode and state changed.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.state = "auth_3";
        entry.onResp(resp);
        idle();
        assertEquals(answer("auth_3", false, "'用户取消授权'"), lastScript());
    }

    @Test
    public void alipayDeepLinkAnswersWaitingCallback() {
        assertTrue(navigate("mzd://auth-alipay?cb=auth_4"));
        // Robolectric records the Alipay intent instead of launching anything.
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, auth.getAction());
        assertEquals("alipays", auth.getData().getScheme());
        // getQueryParameter decodes the outer link once, giving the inner auth URL, whose own
        // parameters then decode again.
        Uri authPage = Uri.parse(auth.getData().getQueryParameter("url"));
        assertEquals(AuthHelper.ALIPAY_APP_ID, authPage.getQueryParameter("app_id"));
        assertEquals("mzd://alipay-auth", authPage.getQueryParameter("redirect_uri"));

        // The deep link arrives while auth_4 is still waiting, so it is answered directly.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mzd://alipay-auth?auth_code=AC1")));
        idle();
        assertEquals(answer("auth_4", true, "'AC1'"), lastScript());
    }

    @Test
    public void alipayCodeWithNothingWaitingIsInjectedAtNextPageFinish() {
        // On a fresh launch no callback is waiting, so the code is stored instead of answered.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mzd://alipay-auth?auth_code=AC2")));
        idle();
        finishPage();
        assertTrue(shadowWebView.scripts.contains("window.__mzd_pending_alipay_code='AC2';"
            + "if(window.__mzd_alipay_code_ready)window.__mzd_alipay_code_ready();"));
        // The test expects the stored code to be cleared after it has been injected, so it is
        // delivered only once.
        assertNull(AuthHelper.pendingAlipayAuthCode);
    }
}
