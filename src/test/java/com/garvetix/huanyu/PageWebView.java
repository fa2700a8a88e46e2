package com.garvetix.huanyu;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, keeping every script the app sends to the page in order. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
  public final List<String> scripts = new ArrayList<String>();

  /** The page's WebView: the activity's content view. */
  public static WebView webView(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  public static PageWebView of(Activity activity) {
    return Shadow.extract(webView(activity));
  }

  /** The scripts that contain the given text. */
  public List<String> scriptsWith(String text) {
    List<String> found = new ArrayList<String>();
    for (String s : scripts) if (s.contains(text)) found.add(s);
    return found;
  }

  @Implementation
  @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
