/*
 * Launches MainActivity with a launcher intent and runs its posted work. It then prints the app
 * label, the loaded URL, the class behind each JavaScript interface name and every script sent to
 * the page. It asserts nothing.
 */
package com.garvetix.huanyu;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches MainActivity in Robolectric as the launcher would and prints what it put up.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class Start {
  @Test public void launch() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    ShadowLooper.idleMainLooper();
    PageWebView page = PageWebView.of(activity);
    System.out.println("app: " + activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    System.out.println("url: " + page.getLastLoadedUrl());
    // A name with no interface registered prints (none) instead of failing.
    for (String name : new String[] {"AndroidTTS", "AndroidShare", "AndroidWechat", "AndroidAliPay", "AndroidBilling"}) {
      Object bridge = page.getJavascriptInterface(name);
      System.out.println("bridge " + name + ": " + (bridge == null ? "(none)" : bridge.getClass().getName()));
    }
    // page.scripts holds the scripts in the order they were evaluated.
    for (String js : page.scripts) System.out.println("js: " + js);
  }
}
