/*
 * Tests the WeChat bridge and WXEntryActivity against the stub OpenSDK, which sends requests as
 * Intents to the WeChat package and reads answers from Intent extras. A test sends through the
 * bridge and checks the extras of the Intent that was started. For answers, it builds
 * WXEntryActivity with the extras WeChat would send. Login answers pass through WxAuthResult's
 * static fields and reach the page as a window.__wxAuth call when MainActivity resumes, so each
 * test clears those fields first.
 */
package com.garvetix.huanyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garvetix.huanyu.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WechatTest {
  private static final String APP_ID = "wx0123456789abcdef";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private PageWebView page;
  private WechatShareBridge bridge;

  @Before public void launch() {
    // These fields are static and outlive a test, so a stale pending answer, expected state or ID
    // would leak into the next one.
    WxAuthResult.pending = null;
    WxAuthResult.expectedState = null;
    WxAuthResult.appId = null;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    page = PageWebView.of(activity);
    bridge = (WechatShareBridge) page.getJavascriptInterface("AndroidWechat");
  }

  private void installWeChat() {
    PackageInfo info = new PackageInfo();
    info.packageName = IWXAPI.WECHAT_PACKAGE;
    // Once the package manager knows this package, the stub's isWXAppInstalled finds it and
    // sendReq starts its Intents.
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  private Intent sentToWeChat() {
    ShadowLooper.idleMainLooper();
    // Idles first so that anything the bridge posted runs. Returns null when nothing has been
    // started since the last read.
    return shadowOf(activity.getApplication()).getNextStartedActivity();
  }

  /** WeChat's answer to a login, as it starts WXEntryActivity. */
  private void answerLogin(int errCode, String code, String state) {
    // The stub's handleIntent needs KEY_ERR_CODE, and it builds a login answer only when the kind
    // is auth_resp.
    Intent answer = new Intent().putExtra(IWXAPI.KEY_KIND, "auth_resp").putExtra(IWXAPI.KEY_ERR_CODE, errCode)
        .putExtra(IWXAPI.KEY_CODE, code).putExtra(IWXAPI.KEY_STATE, state);
    // WXEntryActivity must hand the answer on and finish within onCreate.
    assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
  }

  /** What the page's window.__wxAuth got when MainActivity came back to the front. */
  private String wxAuthOnResume() {
    int before = page.scriptsWith("window.__wxAuth(").size();
    // A pause and resume is what makes MainActivity pass a pending login answer to the page.
    controller.pause().resume();
    ShadowLooper.idleMainLooper();
    List<String> calls = page.scriptsWith("window.__wxAuth(");
    // null means that resuming added no __wxAuth call.
    return calls.size() == before ? null : calls.get(calls.size() - 1);
  }

  @Test public void initChecksTheAppIdAndAvailableNeedsWeChat() {
    // null, wx with 15 hex digits, and 16 characters ending in the non-hex g are all refused, and
    // a refused ID leaves the bridge unavailable.
    assertFalse(bridge.init(null));
    assertFalse(bridge.init("wx0123456789abcde"));
    assertFalse(bridge.init("wx0123456789abcdeg"));
    assertFalse(bridge.available());
    // Surrounding spaces are trimmed before the ID is stored.
    assertTrue(bridge.init("  " + APP_ID + " "));
    assertEquals(APP_ID, WxAuthResult.appId);
    // A valid ID is not enough: available also needs the WeChat package to be installed.
    assertFalse(bridge.available());
    installWeChat();
    assertTrue(bridge.available());
  }

  @Test public void loginWithoutWeChatFailsWithAToast() {
    bridge.init(APP_ID);
    // Without WeChat, login returns false, shows a toast and starts nothing.
    assertFalse(bridge.login("s1"));
    ShadowLooper.idleMainLooper();
    assertEquals("微信未安装或未配置，请改用邮箱登录", ShadowToast.getTextOfLatestToast());
    assertNull(sentToWeChat());
  }

  @Test public void loginAnswersReachThePageOnce() {
    installWeChat();
    bridge.init(APP_ID);
    assertTrue(bridge.login("s1"));
    Intent req = sentToWeChat();
    assertEquals(IWXAPI.WECHAT_PACKAGE, req.getPackage());
    assertEquals("auth", req.getStringExtra(IWXAPI.KEY_KIND));
    assertEquals("snsapi_userinfo", req.getStringExtra(IWXAPI.KEY_SCOPE));
    assertEquals("s1", req.getStringExtra(IWXAPI.KEY_STATE));
    assertEquals(APP_ID, req.getStringExtra(IWXAPI.KEY_APP_ID));

    answerLogin(0, "code1", "s1");
    // A matching answer clears the expected state.
    assertNull(WxAuthResult.expectedState);
    // The JSON is escaped because it reaches window.__wxAuth as a quoted string.
    assertTrue(wxAuthOnResume().contains("{\\\"ok\\\":true,\\\"code\\\":\\\"code1\\\",\\\"state\\\":\\\"s1\\\"}"));
    // The answer is delivered only once, so a second resume sends nothing.
    assertNull(wxAuthOnResume());

    // Each answer carries the state "other" instead of the s2 that was sent. Even so, -2 and -4
    // come out as cancelled and denied, so the error code is checked first. Only 0 with the wrong
    // state gives state_mismatch.
    String[][] cases = {{"-2", "cancelled"}, {"-4", "denied"}, {"0", "state_mismatch"}};
    for (String[] c : cases) {
      bridge.login("s2");
      answerLogin(Integer.parseInt(c[0]), "code2", "other");
      assertTrue(c[1], wxAuthOnResume().contains("{\\\"ok\\\":false,\\\"err\\\":\\\"" + c[1] + "\\\"}"));
    }
  }

  @Test public void shareSendsTextToFriendsAndACardToMoments() {
    installWeChat();
    bridge.init(APP_ID);
    bridge.share("公元前221年，秦统一六国。", 0);
    Intent text = sentToWeChat();
    assertEquals(0, text.getIntExtra(IWXAPI.KEY_SCENE, -1));
    assertEquals("公元前221年，秦统一六国。", text.getStringExtra(IWXAPI.KEY_TEXT));
    // A chat share carries the text itself, with the app name as its title.
    assertEquals("寰宇同辰", text.getStringExtra(IWXAPI.KEY_TITLE));

    bridge.share("一\n二\n三", 1);
    Intent card = sentToWeChat();
    assertEquals(1, card.getIntExtra(IWXAPI.KEY_SCENE, -1));
    byte[] image = card.getByteArrayExtra(IWXAPI.KEY_IMAGE);
    Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
    assertEquals(720, bmp.getWidth());
    // The card has 118 px above and below the text plus 42 px per line, so three lines give 118 +
    // 126 + 118 = 362 px.
    assertEquals(118 + 3 * 42 + 118, bmp.getHeight());
    byte[] thumb = card.getByteArrayExtra(IWXAPI.KEY_THUMB);
    // The thumbnail is 180 px wide and fits within 32 KB.
    assertTrue(thumb.length <= 32 * 1024);
    assertEquals(180, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

    // A long text is cut at 22 lines, with one more line for the clipped notice.
    StringBuilder longText = new StringBuilder();
    for (int i = 0; i < 40; i++) longText.append("第").append(i).append("行\n");
    bridge.share(longText.toString(), 1);
    image = sentToWeChat().getByteArrayExtra(IWXAPI.KEY_IMAGE);
    // 40 lines are cut to 22 plus the notice line: 118 + 23 × 42 + 118 = 1202 px.
    assertEquals(118 + 23 * 42 + 118, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());
  }

  @Test public void shareAnswersToastAndClose() {
    // Share answers come with the kind resp, so they arrive as a plain BaseResp and give a toast
    // instead of a login result.
    String[][] cases = {{"-2", "已取消分享"}, {"-1", "分享未发送，请重试"}};
    for (String[] c : cases) {
      Intent answer = new Intent().putExtra(IWXAPI.KEY_KIND, "resp")
          .putExtra(IWXAPI.KEY_ERR_CODE, Integer.parseInt(c[0]));
      assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
      assertEquals(c[1], ShadowToast.getTextOfLatestToast());
    }
  }
}
