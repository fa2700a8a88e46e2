package com.garvetix.huanyu;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity {
  private WebView webView;
  private TextToSpeech tts;
  private int imeBaseH = 0;   // 软键盘未开时的 WebView 高度，用来判断 WebView 是否因软键盘 resize 而变小
  private boolean ttsReady = false;
  private int lastSb = 0, lastNb = 0;          // 上次注入的状态栏/导航栏高度(dp)
  private int lastSaL = 0, lastSaT = 0, lastSaR = 0, lastSaB = 0;  // 上次注入的四向安全区(dp)，供 --safe-*
  private int lastIme = 0;     // 软键盘底距(dp)，0=未开键盘或 WebView 已因键盘 resize

  private void initTts() {
    tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
      @Override public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
          try { tts.setLanguage(java.util.Locale.SIMPLIFIED_CHINESE); } catch (Exception ignore) {}
          ttsReady = true;
          tts.setSpeechRate(0.95f);
          tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) {
              if ("huanyu_end".equals(id)) notifyTtsEnd();
            }
            @Override public void onError(String id) { notifyTtsEnd(); }
            @Override public void onError(String id, int errorCode) { notifyTtsEnd(); }
            @Override public void onStop(String id, boolean interrupted) { notifyTtsEnd(); }
          });
        } else {
          ttsReady = false;
        }
        notifyTtsReady();
      }
    });
  }

  private void runJs(final String js) {
    if (webView == null) return;
    webView.post(new Runnable() { public void run() {
      try { webView.evaluateJavascript(js, null); } catch (Exception ignore) {}
    }});
  }
  // 页面可能尚未加载完，分几次延迟重发
  private void notifyTtsReady() {
    final String js = "(function(){window.__ttsReady=" + (ttsReady ? "true" : "false")
      + ";if(window.__syncSpeakBtns)window.__syncSpeakBtns();})()";
    if (webView != null) {
      int[] delays = {0, 500, 1500, 3000, 6000};
      for (int d : delays) {
        webView.postDelayed(new Runnable() { public void run() { runJs(js); } }, d);
      }
    }
  }
  private void notifyTtsEnd() {
    runJs("(function(){if(window.__ttsEnd)window.__ttsEnd();})()");
  }

  // 回前台时消费一次待投递的微信授权结果。
  @Override protected void onResume() {
    super.onResume();
    consumeWxAuth();
  }
  private void consumeWxAuth() {
    String code = WxAuthResult.pending;
    if (code == null || code.length() == 0) return;
    WxAuthResult.pending = null;   // 清空，只投递一次
    runJs("(function(){try{if(window.__wxAuth)window.__wxAuth(" + org.json.JSONObject.quote(code) + ");}catch(e){}})()");
  }

  @SuppressWarnings("deprecation")
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Edge-to-edge：让内容绘到状态栏/导航栏之下，系统栏透明。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    getWindow().setStatusBarColor(Color.TRANSPARENT);

    webView = new WebView(this);
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowFileAccessFromFileURLs(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setTextZoom(100);
    // 媒体播放无需用户手势
    s.setMediaPlaybackRequiresUserGesture(false);
    // 硬件加速图层
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // 滚动条叠在内容内侧、不占空间
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pushInsetsToPage();  // 页面加载完后把安全区/键盘高度推给页面
      }
      // http(s) 外链交给系统浏览器打开；其余（本地资源）正常加载。
      @Override public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest r) {
        String u = r.getUrl() == null ? "" : r.getUrl().toString();
        if (u.startsWith("http://") || u.startsWith("https://")) {
          try { startActivity(new Intent(Intent.ACTION_VIEW,
              android.net.Uri.parse(u))); } catch (Exception ignore) {}
          return true;
        }
        return false;
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
        if (u.startsWith("http://") || u.startsWith("https://")) {
          try { startActivity(new Intent(Intent.ACTION_VIEW,
              android.net.Uri.parse(u))); } catch (Exception ignore) {}
          return true;
        }
        return false;
      }
    });
    webView.setBackgroundColor(0xFF1C1A17);
    webView.addJavascriptInterface(new TtsBridge(), "AndroidTTS");
    webView.addJavascriptInterface(new ShareBridge(), "AndroidShare");
    attachWechatBridge();
    // 两个购买桥都按类名反射挂；类不存在则跳过。只保留 BillingBridge 实例供生命周期回调。
    billing = attachPayBridge("com.garvetix.huanyu.BillingBridge", "AndroidBilling");
    attachPayBridge("com.garvetix.huanyu.AliPayBridge", "AndroidAliPay");
    initTts();
    boolean dbg = getIntent() != null && getIntent().getBooleanExtra("debug", false);
    webView.loadUrl("file:///android_asset/index.html?appcn=1" + (dbg ? "&debug=1" : ""));
    if (dbg) webView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage m) { android.util.Log.d("HYJS", m.message() == null ? "" : m.message()); return true; }
    });
    setContentView(webView);

    // 状态栏/导航栏/软键盘 inset 换算成 dp，推给页面做安全区与键盘避让。
    webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          android.graphics.Insets sb = insets.getInsets(WindowInsets.Type.statusBars());
          android.graphics.Insets nb = insets.getInsets(WindowInsets.Type.navigationBars());
          android.graphics.Insets imeIns = null; try { imeIns = insets.getInsets(WindowInsets.Type.ime()); } catch (Throwable ignore) {}
          float d = MainActivity.this.getResources().getDisplayMetrics().density;
          lastSb = Math.round(Math.max(sb.top, nb.top) / d);
          lastNb = Math.round(nb.bottom / d);
          // 四向安全区(dp) → page.js 设 --safe-*
          lastSaL = Math.round(Math.max(sb.left  ,nb.left  ) / d); lastSaT = Math.round(Math.max(sb.top   ,nb.top   ) / d);
          lastSaR = Math.round(Math.max(sb.right ,nb.right ) / d); lastSaB = Math.round(Math.max(sb.bottom,nb.bottom) / d);
          int kbPx = imeIns != null ? Math.max(0, imeIns.bottom - nb.bottom) : 0;   // 软键盘超出导航栏的底距(px)，无软键盘=0
          if (kbPx == 0) imeBaseH = v.getHeight();   // 无软键盘时记下 WebView 高度作为基准
          // 布局完成后再量 WebView 高度：已因键盘 resize 则页面无需再避让。
          webView.post(new Runnable() { public void run() {
            // (h <= imeBaseH - 20)：WebView 已因软键盘变小，阈值 20px 滤噪。
            boolean imeResized = imeBaseH > 0 && webView.getHeight() <= imeBaseH - 20;
            int newIme = (kbPx == 0 || imeResized) ? 0 : Math.round(kbPx / MainActivity.this.getResources().getDisplayMetrics().density);
            lastIme = newIme;
            android.util.Log.d("HYIME", "kbPx="+kbPx+" resized="+imeResized+" imeH="+newIme+" baseH="+imeBaseH+" h="+webView.getHeight());
            pushInsetsToPage();
          }});
        }
        return insets;
      }
    });
  }

  // 把键盘高度和安全区写成 window.__IME_H__ 与 CSS 变量，并派发 imechange 事件。
  private void pushInsetsToPage() {
    if (webView == null) return;
    webView.evaluateJavascript("(function(){window.__IME_H__=" + lastIme
      + ";document.documentElement.style.setProperty('--status-h','" + lastSb + "px');"
      + "document.documentElement.style.setProperty('--nav-h','" + lastNb + "px');"
      + "document.documentElement.style.setProperty('--safe-left','" + lastSaL + "px');"
      + "document.documentElement.style.setProperty('--safe-top','" + lastSaT + "px');"
      + "document.documentElement.style.setProperty('--safe-right','" + lastSaR + "px');"
      + "document.documentElement.style.setProperty('--safe-bottom','" + lastSaB + "px');"
      + "try{var e=new Event('imechange',{bubbles:true});window.dispatchEvent(e);document.dispatchEvent(e);}catch(e){}})()", null);
  }

  // 反射挂微信 Bridge（类不存在则跳过）
  private void attachWechatBridge() {
    try {
      Class<?> cls = Class.forName("com.garvetix.huanyu.WechatShareBridge");
      java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor(Activity.class);
      ctor.setAccessible(true);
      Object bridge = ctor.newInstance(this);
      webView.addJavascriptInterface(bridge, "AndroidWechat");
    } catch (Exception e) {
      // 类不存在等失败情况静默忽略
    }
  }

  // 反射挂购买 Bridge（BillingBridge / AliPayBridge）：反射构造，并调用 start()
  // 开始向 page.js 推 ready/products。
  // register JS bridge + start it; returns the bridge instance (for app-lifecycle hooks)
  private Object billing;
  private Object attachPayBridge(String className, String name) {
    try {
      // 桥 → page.js 的事件投递：post 到 WebView 执行 window.__billing
      final PayEmitter emitter = new PayEmitter() {
        public void emit(final String json) {
          runJs("(function(){try{if(window.__billing)window.__billing("
              + org.json.JSONObject.quote(json)
              + ");}catch(e){}})()");
        }
      };
      Class<?> cls = Class.forName(className);
      java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor(Activity.class, PayEmitter.class);
      ctor.setAccessible(true);
      Object bridge = ctor.newInstance(this, emitter);
      webView.addJavascriptInterface(bridge, name);
      // 桥启动（回报 ready/products）。用反射避免对桥类硬链接
      java.lang.reflect.Method startM = cls.getDeclaredMethod("start");
      startM.setAccessible(true);
      startM.invoke(bridge);
      return bridge;
    } catch (Exception e) {
      android.util.Log.e("HYPAY", "attachPayBridge failed: " + className, e);
      return null;
    }
  }

  @Override protected void onDestroy() {
    try { if (tts != null) { tts.stop(); tts.shutdown(); tts = null; } } catch (Exception ignore) {}
    try { if (billing != null) billing.getClass().getDeclaredMethod("stop").invoke(billing); } catch (Exception ignore) {}
    try { if (webView != null) webView.destroy(); } catch (Exception ignore) {}
    super.onDestroy();
  }

  @Override protected void onPause() {
    try { if (tts != null) tts.stop(); } catch (Exception ignore) {}
    super.onPause();
  }

  @Override public void onBackPressed() {
    if (webView != null) {
      webView.evaluateJavascript("(window.handleBack&&window.handleBack())?'1':'0'", new ValueCallback<String>() {
        @Override public void onReceiveValue(String v) { if (!"\"1\"".equals(v)) finish(); }
      });
    } else super.onBackPressed();
  }

  public class ShareBridge {
    @JavascriptInterface public boolean available() { return true; }

    @JavascriptInterface
    public void share(final String text, final int scene) {
      // text 已由 page.js 拼好，这里只负责投递（剪贴板 + 微信分享）
      if (text == null) return;
      // 剪贴板写入放到 UI 线程
      runOnUiThread(new Runnable() { public void run() {
        try { ClipboardManager cm = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
          if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("huanyu", text)); } catch (Exception ignore) {} }});
      runOnUiThread(new Runnable() {   // 直投微信 → 失败回落系统分享 → 再不行 吐"已复制 + 提示粘贴" 兜底
        public void run() {
          try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, text);
            i.putExtra(Intent.EXTRA_SUBJECT, "寰宇同辰");
            i.setPackage("com.tencent.mm");
            if (scene == 1) {
              i.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
          } catch (Exception weixinError) {
            try {  // 微信直投失败 → 系统分享 chooser
              Intent fb = new Intent(Intent.ACTION_SEND);
              fb.setType("text/plain");
              fb.putExtra(Intent.EXTRA_TEXT, text);
              Intent chooser = Intent.createChooser(fb, "分享");
              chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(chooser);
              toast(scene == 1 ? "文案已复制，请在微信中选「分享到朋友圈」" : "文案已复制，请在微信中选择发送给朋友");
            } catch (Exception e) {   // 真无目标 → 唯有"复制 + 提示粘贴"兜底
              toast("文案已复制，请打开微信粘贴分享");
            }
          }
        }
      });
    }

    @JavascriptInterface
    public void toast(final String msg) {
      runOnUiThread(new Runnable() { public void run() {
        try { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show(); } catch (Exception ignore) {}
      }});
    }
  }

  public class TtsBridge {
    @JavascriptInterface
    public boolean available() { return ttsReady; }
    @JavascriptInterface
    public void speakSeq(String seqText) {
      if (!ttsReady || tts == null || seqText == null || seqText.length() == 0) {
        // TTS 不可用：立即通知播报结束，让页面复位播报键
        notifyTtsEnd();
        return;
      }
      final String[] parts = seqText.split("\u0001");
      runOnUiThread(new Runnable() { public void run() {
        try {
          if (tts == null) return;
          tts.stop();
          int last = parts.length - 1;   // huanyu_end goes on the last part that is spoken
          while (last >= 0 && parts[last].trim().length() == 0) last--;
          if (last < 0) { notifyTtsEnd(); return; }   // nothing to speak
          for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null || parts[i].trim().length() == 0) continue;
            String uid = (i == last) ? "huanyu_end" : ("huanyu_" + i);
            Bundle params = new Bundle();
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            tts.speak(parts[i], TextToSpeech.QUEUE_ADD, params, uid);
          }
        } catch (Exception e) { notifyTtsEnd(); }
      }});
    }
    @JavascriptInterface
    public void toast(final String msg) {
      runOnUiThread(new Runnable() { public void run() {
        try { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show(); } catch (Exception ignore) {}
      }});
    }
    @JavascriptInterface
    public void stop() {
      runOnUiThread(new Runnable() { public void run() {
        try { if (tts != null) tts.stop(); } catch (Exception ignore) {}
      }});
    }
  }
}
