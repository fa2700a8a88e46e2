package com.garvetix.huanyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private PageWebView page;

  private void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    page = PageWebView.of(activity);
    ShadowLooper.idleMainLooper();
  }

  private void launch() { launch(new Intent(Intent.ACTION_MAIN)); }

  private ShadowTextToSpeech ttsReady() {
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    ShadowLooper.idleMainLooper();
    return tts;
  }

  @Test public void launchLoadsThePageWithTheBridgesAndTheProducts() throws Exception {
    launch();
    assertEquals("file:///android_asset/index.html?appcn=1", page.getLastLoadedUrl());
    for (String name : new String[] {"AndroidTTS", "AndroidShare", "AndroidWechat", "AndroidAliPay"}) {
      assertNotNull(name, page.getJavascriptInterface(name));
    }
    assertNull(page.getWebChromeClient());
    assertEquals(1, page.scriptsWith("window.__billing(\"{\\\"type\\\":\\\"ready\\\"}\")").size());
    assertEquals(1, page.scriptsWith("\\\"id\\\":\\\"huanyu_pro_monthly\\\"").size());

    // The page it loads ships in the app's assets and answers what the native side calls.
    try (InputStream in = activity.getAssets().open("index.html")) {
      String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      for (String hook : new String[] {"window.__syncSpeakBtns", "window.__ttsEnd", "window.__billing",
          "window.__wxAuth", "window.handleBack", "imechange"}) {
        assertTrue(hook, html.contains(hook));
      }
    }

    launch(new Intent(Intent.ACTION_MAIN).putExtra("debug", true));
    assertEquals("file:///android_asset/index.html?appcn=1&debug=1", page.getLastLoadedUrl());
    assertNotNull(page.getWebChromeClient());
  }

  @Config(qualifiers = "xhdpi")
  @Test public void insetsReachThePageInDp() {
    launch();
    WebView web = PageWebView.webView(activity);
    Insets status = Insets.of(0, 48, 0, 0), nav = Insets.of(0, 0, 0, 96);
    web.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), status)
        .setInsets(WindowInsets.Type.navigationBars(), nav).build());
    ShadowLooper.idleMainLooper();
    String last = page.scripts.get(page.scripts.size() - 1);
    assertTrue(last, last.contains("window.__IME_H__=0;"));
    assertTrue(last, last.contains("'--status-h','24px'") && last.contains("'--nav-h','48px'"));
    assertTrue(last, last.contains("'--safe-top','24px'") && last.contains("'--safe-bottom','48px'"));

    web.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), status)
        .setInsets(WindowInsets.Type.navigationBars(), nav)
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600)).build());
    ShadowLooper.idleMainLooper();
    last = page.scripts.get(page.scripts.size() - 1);
    assertTrue(last, last.contains("window.__IME_H__=252;") && last.contains("imechange"));
  }

  @Test public void webLinksOpenInTheBrowserAndLocalPagesLoadInPlace() {
    launch();
    WebView web = PageWebView.webView(activity);
    assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org/a")));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/a", view.getDataString());

    assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, request("file:///android_asset/index.html")));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void readAloudQueuesThePartsAndTellsThePage() {
    launch();
    MainActivity.TtsBridge bridge = (MainActivity.TtsBridge) page.getJavascriptInterface("AndroidTTS");
    // Not ready yet: the page is told at once that speech ended.
    bridge.speakSeq("秦统一六国");
    ShadowLooper.idleMainLooper();
    assertEquals(1, page.scriptsWith("window.__ttsEnd()").size());
    assertFalse(bridge.available());

    ShadowTextToSpeech tts = ttsReady();
    assertTrue(bridge.available());
    assertFalse(page.scriptsWith("window.__ttsReady=true").isEmpty());

    bridge.speakSeq("");
    ShadowLooper.idleMainLooper();
    assertEquals(2, page.scriptsWith("window.__ttsEnd()").size());

    bridge.speakSeq("第一段\u0001 \u0001第二段\u0001第三段\u0001 ");
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("第一段", "第二段", "第三段"), tts.getSpokenTextList());
    assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
    // Only the last part spoken, huanyu_end, ends the reading.
    assertEquals(3, page.scriptsWith("window.__ttsEnd()").size());
  }

  @Test public void shareCopiesTheTextAndSendsItToWeChat() {
    launch();
    MainActivity.ShareBridge bridge = (MainActivity.ShareBridge) page.getJavascriptInterface("AndroidShare");
    bridge.share(null, 0);
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(activity).getNextStartedActivity());

    bridge.share("公元前221年", 0);
    ShadowLooper.idleMainLooper();
    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("公元前221年", cm.getPrimaryClip().getItemAt(0).getText().toString());
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("com.tencent.mm", send.getPackage());
    assertEquals("公元前221年", send.getStringExtra(Intent.EXTRA_TEXT));
    assertNull(send.getComponent());

    bridge.share("公元前221年", 1);
    ShadowLooper.idleMainLooper();
    assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI",
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // Neither WeChat nor any share target: the text stays copied and a toast says so.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.share("公元前221年", 0);
    ShadowLooper.idleMainLooper();
    assertEquals("文案已复制，请打开微信粘贴分享", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backAsksThePage() {
    launch();
    activity.onBackPressed();
    assertEquals("(window.handleBack&&window.handleBack())?'1':'0'", page.getLastEvaluatedJavascript());
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
    assertTrue(activity.isFinishing());
  }

  @Test public void pauseStopsSpeechAndDestroyShutsTheEngineDown() {
    launch();
    ShadowTextToSpeech tts = ttsReady();
    ((MainActivity.TtsBridge) page.getJavascriptInterface("AndroidTTS")).speakSeq("第一段");
    controller.pause();
    assertTrue(tts.isStopped());
    controller.stop().destroy();
    assertTrue(tts.isShutdown());
  }

  private static WebResourceRequest request(final String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }
}
