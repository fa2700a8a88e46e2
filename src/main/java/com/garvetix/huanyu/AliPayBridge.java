/*
 * Connects the page's JavaScript to the Alipay SDK: `start` or `refresh` report ready and the
 * hard-coded product list, `pay` runs the blocking SDK call on a worker thread, and `parseResult`
 * maps the result status to one event. Every event goes through `emit`, which posts to the main
 * looper and hands `{type, data}` JSON to the `PayEmitter`. The `busy` flag allows one payment at
 * a time. The static `sOutTradeNo` carries the order number from `pay` to the purchased event.
 */
package com.garvetix.huanyu;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付宝【App 支付】适配器（cn）：产品写死在 PRODUCTS；拉起支付宝 SDK 下单，
 * 支付宝返回的 Result 结构化转发给 __billing。
 *
 * 协议（JS 调用）：
 *   AndroidAliPay.pay(orderStr, outTradeNo)   // 已签名的下单字符串 + 商户订单号
 *   AndroidAliPay.restore()                   // 占位，回报空列表
 *   AndroidAliPay.refresh()
 *
 * 协议（桥 → JS，经 PayEmitter 回调 window.__billing）：
 *   {type:'ready', data:null}
 *   {type:'products', data:[{id,title,price,periodMs}]}
 *   {type:'purchased', data:{token,acknowledged}}   // token = 商户订单号
 *   {type:'cancelled', data:null}
 *   {type:'error', data:{code,message,where}}
 *   {type:'restored', data:[]}
 *   {type:'ack', data:null}
 *
 * 产品写死：两档用固定价。如需调价只改 PRODUCTS。
 */
public class AliPayBridge {

    // 写死两档（年费 ¥99、月费 ¥9.9）。
    static final String[][] PRODUCTS = {
            {"huanyu_pro_yearly",  "寰宇同辰会员 · 年费", "¥99"},
            {"huanyu_pro_monthly", "寰宇同辰会员 · 月费", "¥9.9"},
    };

    /** 下单时记下商户订单号，支付成功后作为 token 原样回传给 JS。 */
    private static volatile String sOutTradeNo = "";

    private final Activity activity;
    private final PayEmitter emitter;
    /**
     * Main-looper handler, so emitter calls happen on the UI thread even when the payment thread
     * triggers them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the JS interface thread sets it and the payment thread clears it.
     */
    private volatile boolean busy = false;

    AliPayBridge(Activity a, PayEmitter e) { this.activity = a; this.emitter = e; }

    void start() {
        main.post(new Runnable() { public void run() {
            emit("ready", null);
            emit("products", buildProducts());
        }});
    }

    private JSONArray buildProducts() {
        JSONArray arr = new JSONArray();
        for (String[] m : PRODUCTS) {
            try { JSONObject o = new JSONObject();
                o.put("id", m[0]); o.put("title", m[1]); o.put("price", m[2]);
                // Product periods are 365 days for the yearly item (31,536,000,000 ms) and 30 days
                // for any other id (2,592,000,000 ms).
                o.put("periodMs", "huanyu_pro_yearly".equals(m[0]) ? 31_536_000_000L : 2_592_000_000L);
                arr.put(o);
            } catch (Exception ignore) {}
        }
        return arr;
    }

    /** JS：拉起支付宝收银台下单。orderStr 已签名。 */
    @JavascriptInterface
    public void pay(final String orderStr, final String outTradeNo) {
        if (busy) { emit("error", errJson("busy", -1, "another payment in progress")); return; }
        // A null order number becomes an empty token in the later purchased event.
        busy = true; sOutTradeNo = outTradeNo == null ? "" : outTradeNo;
        new Thread(new Runnable() { public void run() {
            // `payV2` blocks until the cashier finishes, so it runs off the main thread;
            // exceptions from it or from `parseResult` clear `busy` and report where="pay".
            try { Map<String, String> map = new PayTask(activity).payV2(orderStr, true); parseResult(map); }
            catch (Exception e) { busy = false; emit("error", errJson("pay", -1, String.valueOf(e))); }
        }}, "alipay-pay").start();
    }

    /** 解析支付宝同步 Result → 结构化回调。resultStatus 9000/8000 视为成功 */
    private void parseResult(Map<String, String> map) {
        // Clear `busy` first, so a new `pay` is accepted even if event building fails.
        busy = false;
        int status = -1;
        // Non-digit characters are stripped before parsing, so " 9000" gives 9000. A missing value
        // becomes "null", then "", then fails to parse, leaving -1 and an error event with code
        // -1.
        try { status = Integer.parseInt(String.valueOf(map.get("resultStatus"))
                .replaceAll("[^0-9-]", "")); } catch (Exception ignore) {}
        if (status == 9000 || status == 8000) {
            // 成功：把商户订单号喂回 JS
            JSONObject data = new JSONObject();
            try { data.put("token", sOutTradeNo); data.put("acknowledged", true); } catch (Exception ignore) {}
            emit("purchased", data);
        } else if (status == 6001) {   // 用户取消
            emit("cancelled", null);
        } else {
            // Any other status, such as 4000, becomes an error whose code is that status.
            emit("error", errJson("pay_resp", status, "Alipay result " + status));
        }
    }

    /** JS：重新回报 ready/products */
    @JavascriptInterface
    public void refresh() {
        main.post(new Runnable() { public void run() {
            emit("ready", null);
            emit("products", buildProducts());
        }});
    }

    /**
     * Returns the same list synchronously as a JSON string, without going through the emitter.
     */
    @JavascriptInterface
    public String productsJson() { return buildProducts().toString(); }

    /** JS：触发恢复（占位，回报空列表）*/
    @JavascriptInterface
    public void restore() {
        main.post(new Runnable() { public void run() {
            emit("restored", new JSONArray());
        }});
    }

    /** JS：确认成功收据（占位，只回报 ack）*/
    @JavascriptInterface
    public void ack(final String token) {
        // The token is not used; every call simply reports ack.
        main.post(new Runnable() { public void run() {
            emit("ack", null);
        }});
    }

    @JavascriptInterface
    public boolean available() {
        return true;
    }

    // ---------- helpers ----------
    private void emit(final String type, final Object data) {
        main.post(new Runnable() { public void run() {
            try { JSONObject ev = new JSONObject(); ev.put("type", type);
                // A null payload omits the "data" key entirely instead of sending JSON null.
                if (data != null) ev.put("data", data);
                emitter.emit(ev.toString());
            } catch (Exception ignore) {}
        }});
    }
    private JSONObject errJson(String where, int code, String msg) {
        JSONObject e = new JSONObject();
        try { e.put("where", where); e.put("code", code); e.put("message", msg == null ? "" : msg); }
        catch (Exception ignore) {}
        return e;
    }
}
