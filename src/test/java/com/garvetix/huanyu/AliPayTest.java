/*
 * Drives the app's Alipay bridge on a launched MainActivity and reads its answers back from the
 * scripts the app sends the page. The PageWebView shadow records every window.__billing call in
 * order. So a test counts the calls it has seen, acts on the bridge, then waits for the next call
 * and parses its JSON. The stub PayTask answers unpaid unless a test sets its static
 * testResultStatus, which is cleared after each test.
 */
package com.garvetix.huanyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class AliPayTest {
  private PageWebView page;
  private AliPayBridge bridge;

  @Before public void launch() {
    page = PageWebView.of(Robolectric.buildActivity(MainActivity.class).setup().get());
    // Runs what the activity posted while starting, so the bridge and the first scripts are in
    // place before a test begins.
    ShadowLooper.idleMainLooper();
    bridge = (AliPayBridge) page.getJavascriptInterface("AndroidAliPay");
  }

  /**
   * testResultStatus is static and outlives the test, so clearing it puts the next test back on
   * the stub's unpaid 6001 answer.
   */
  @After public void unpaidAgain() { PayTask.testResultStatus = null; }

  /** Waits for the next window.__billing event after the first {@code seen} and returns it. */
  private JSONObject billingEvent(int seen) throws Exception {
    // Each pass idles the main looper so that posted scripts run, and the loop gives up with an
    // AssertionError after ten seconds.
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      ShadowLooper.idleMainLooper();
      List<String> events = page.scriptsWith("window.__billing(");
      if (events.size() > seen) {
        String js = events.get(seen);
        // "__billing(" is ten characters long, so the cut starts just after the parenthesis. It
        // ends before the ");}catch" that closes the call, which leaves only the quoted argument.
        String quoted = js.substring(js.indexOf("__billing(") + 10, js.lastIndexOf(");}catch"));
        // The argument is a JSON string literal, and wrapping it in brackets lets JSONArray undo
        // its escaping. A quoted {\"type\":\"ready\"} becomes the text {"type":"ready"}, which is
        // then parsed as an object.
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
      }
    }
    throw new AssertionError("no billing event");
  }

  private JSONObject pay(String outTradeNo) throws Exception {
    // Counting first makes this payment's answer the event at index seen.
    int seen = page.scriptsWith("window.__billing(").size();
    bridge.pay("app_id=2021&biz_content=signed", outTradeNo);
    return billingEvent(seen);
  }

  @Test public void productsAreListed() throws Exception {
    assertTrue(bridge.available());
    JSONArray products = new JSONArray(bridge.productsJson());
    assertEquals(2, products.length());
    JSONObject yearly = products.getJSONObject(0);
    assertEquals("huanyu_pro_yearly", yearly.getString("id"));
    assertEquals("¥99", yearly.getString("price"));
    // 365 days of 86,400,000 ms each; the second product's 2,592,000,000 is 30 days.
    assertEquals(31_536_000_000L, yearly.getLong("periodMs"));
    assertEquals(2_592_000_000L, products.getJSONObject(1).getLong("periodMs"));

    int seen = page.scriptsWith("window.__billing(").size();
    bridge.refresh();
    assertEquals("ready", billingEvent(seen).getString("type"));
    // refresh answers with two events in order: ready, then one whose data is the same list that
    // productsJson returned.
    assertEquals(products.toString(), billingEvent(seen + 1).getJSONArray("data").toString());
  }

  @Test public void payOutcomes() throws Exception {
    // With no status set, the stub returns 6001, which the bridge reports as cancelled.
    assertEquals("cancelled", pay("HY001").getString("type"));

    PayTask.testResultStatus = "9000";
    JSONObject purchased = pay("HY002");
    assertEquals("purchased", purchased.getString("type"));
    assertEquals("HY002", purchased.getJSONObject("data").getString("token"));
    assertTrue(purchased.getJSONObject("data").getBoolean("acknowledged"));

    PayTask.testResultStatus = "4000";
    JSONObject error = pay("HY003");
    assertEquals("error", error.getString("type"));
    assertEquals("pay_resp", error.getJSONObject("data").getString("where"));
    assertEquals(4000, error.getJSONObject("data").getInt("code"));
  }

  @Test public void aSecondPayWhileOneRunsIsBusy() throws Exception {
    int seen = page.scriptsWith("window.__billing(").size();
    JSONObject busy;
    // While this thread holds PayTask.class, the stub's payV2 for HY004 cannot enter its
    // synchronized block from another thread. So the first payment is still open when HY005
    // arrives, and HY005 is refused as busy.
    synchronized (PayTask.class) {   // holds the cashier open
      bridge.pay("order", "HY004");
      busy = pay("HY005");
    }
    assertEquals("error", busy.getString("type"));
    assertEquals("busy", busy.getJSONObject("data").getString("where"));
    // Once the lock is released, the first payment finishes unpaid, one event after busy.
    assertEquals("cancelled", billingEvent(seen + 1).getString("type"));
  }

  @Test public void restoreAndAckAnswer() throws Exception {
    int seen = page.scriptsWith("window.__billing(").size();
    bridge.restore();
    JSONObject restored = billingEvent(seen);
    assertEquals("restored", restored.getString("type"));
    // With nothing bought, restore gives an empty list; ack then answers with an ack event.
    assertEquals(0, restored.getJSONArray("data").length());
    bridge.ack("HY002");
    assertEquals("ack", billingEvent(seen + 1).getString("type"));
  }
}
