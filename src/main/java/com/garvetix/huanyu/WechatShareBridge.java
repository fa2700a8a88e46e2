/*
 * Exposes to a WebView's JavaScript a WeChat login call and a share call that sends text either as
 * a text message to a chat or as a rendered image card to Moments. init() validates an App ID and
 * registers an API handle, and available() gates login() and share() on that handle, the ID and an
 * installed WeChat app. login() records the expected state in WxAuthResult before launching
 * WeChat, so the callback activity can check it. Launches are posted to the UI thread, and a
 * failure on that thread becomes a toast rather than a return value.
 */
package com.garvetix.huanyu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * JS 接口：微信授权登录，以及把文本分享到微信好友/群（文本消息）或朋友圈（渲染成图卡）。
 *
 * App ID 由前端经 init() 注入；微信不可用或拉起失败时一律 toast 提示，不抛异常。
 */
public class WechatShareBridge {

    // 朋友圈图卡宽度(px)；高度按文本自适应
    private static final int IMG_W = 720;

    private final Activity activity;
    /**
     * Volatile because JavaScript-interface calls arrive on a WebView background thread, while the
     * Runnables posted to the UI thread read these fields.
     */
    private volatile IWXAPI api;
    private volatile String appId;

    public WechatShareBridge(Activity activity) {
        this.activity = activity;
        this.appId = "";
        if (appId.length() > 0) {
            try {
                IWXAPI a = WXAPIFactory.createWXAPI(
                        activity.getApplicationContext(), appId, false);
                a.registerApp(appId);
                this.api = a;
                WxAuthResult.appId = appId; // 让登录回跳页同源初始化
            } catch (Throwable t) {
                this.api = null;
            }
        }
    }

    /** 前端在拿到 App ID 后动态初始化（登录与分享共用同一个 App ID）。 */
    @JavascriptInterface
    public boolean init(String incoming) {
        if (incoming == null) return false;
        String id = incoming.trim();
        // Input is trimmed first and then must be "wx" plus exactly 16 hex digits, so 18
        // characters in all. On a mismatch or an exception, the previous api and appId stay
        // unchanged.
        if (!id.matches("wx[0-9a-fA-F]{16}")) return false;
        try {
            IWXAPI a = WXAPIFactory.createWXAPI(activity.getApplicationContext(), id, false);
            a.registerApp(id);
            // Also written to WxAuthResult so the callback activity can build its API handle with
            // the same ID.
            this.api = a;
            this.appId = id;
            WxAuthResult.appId = id;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 当前是否具备「可用微信」：已配置 App ID + 已安装微信。 */
    @JavascriptInterface
    public boolean available() {
        IWXAPI a = api;
        String id = appId;
        // False until init() has succeeded; an exception from the SDK check counts as unavailable.
        if (a == null || id == null || id.length() == 0) return false;
        try { return a.isWXAppInstalled(); } catch (Throwable t) { return false; }
    }

    /**
     * 触发微信授权登录（OAuth2 code）。必须先 {@link #init} 再调用。
     * 结果由 WXEntryActivity 写入 WxAuthResult.pending。
     *
     * @param state 前端传入的随机串（防 CSRF）；传空则本地生成。先于拉起微信写入。
     * @return true=已发起拉起微信；false=微信不可用，调用方应回退邮箱登录。
     */
    @JavascriptInterface
    public boolean login(final String state) {
        if (!available()) {
            toast("微信未安装或未配置，请改用邮箱登录");
            return false;
        }
        // A missing or empty state is replaced by a UUID without dashes, which is 32 hex
        // characters.
        final String st = (state == null || state.length() == 0)
                ? UUID.randomUUID().toString().replace("-", "") : state;
        // Written before the launch so the callback can compare it; pending is cleared so the page
        // cannot read a result left by an earlier login.
        WxAuthResult.expectedState = st;
        WxAuthResult.pending = null;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = st;
                    req.transaction = "wxlogin" + System.currentTimeMillis();
                    // A refused request is turned into an exception so that it shares the catch
                    // path, which clears expectedState so a late callback cannot match it.
                    if (!api.sendReq(req)) throw new IllegalStateException("sendReq refused");
                } catch (Throwable t) {
                    WxAuthResult.expectedState = null; // 拉起失败→清态回退
                    toast("微信登录未能拉起，请改用邮箱登录");
                }
            }
        });
        // True means only that the launch was posted to the UI thread; a launch that fails there
        // is reported by a toast, not by this result.
        return true;
    }

    /**
     * @param text  分享正文
     * @param scene 1=朋友圈（把文字渲染成图卡发朋友圈）；其他=好友/群（文本消息）
     */
    @JavascriptInterface
    public void share(String text, final int scene) {
        if (text == null) text = "";
        // 保守截断过长文本
        if (text.length() > 900) text = text.substring(0, 900) + "…";
        final String t = text;

        // When WeChat is unavailable, only the toast is shown and nothing is sent.
        if (!available()) {
            toast("微信未安装或未配置，已改用系统分享");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Only scene 1 goes to Moments; every other integer, including 0 and
                    // negatives, goes to a chat.
                    if (scene == 1) {
                        shareMomentsAsImage(t);
                    } else {
                        shareSessionText(t);
                    }
                } catch (Throwable e) {
                    toast("微信分享未能拉起，请改用系统分享");
                }
            }
        });
    }

    /** 好友/群：以文本消息发出。 */
    private void shareSessionText(String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // description 截断到 200 字
        msg.description = text.length() > 200 ? text.substring(0, 200) : text;
        msg.title = "寰宇同辰";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "text" + System.currentTimeMillis();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        if (!api.sendReq(req)) throw new IllegalStateException("sendReq refused");
    }

    /** 朋友圈：把文本渲染成竖版图卡发朋友圈。 */
    private void shareMomentsAsImage(String text) {
        Bitmap card = renderCard(text);

        WXImageObject imgObj = new WXImageObject(card);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title = "寰宇同辰";
        msg.description = "历史上的今天 · 世界历史地图";

        // 缩略图压缩为 JPEG；超过 32KB 则再缩小一次
        Bitmap thumb = Bitmap.createScaledBitmap(card, 180,
                Math.max(1, card.getHeight() * 180 / card.getWidth()), true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        byte[] thumbData = bos.toByteArray();
        // Only one retry is made, at 120 px wide and quality 55, scaled from the first thumbnail
        // (300×120/180 = 200 px tall). The retry's size is not checked again.
        if (thumbData.length > 32 * 1024) {
            bos.reset();
            Bitmap small = Bitmap.createScaledBitmap(thumb, 120,
                    Math.max(1, thumb.getHeight() * 120 / thumb.getWidth()), true);
            small.compress(Bitmap.CompressFormat.JPEG, 55, bos);
            thumbData = bos.toByteArray();
        }
        msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        if (!api.sendReq(req)) throw new IllegalStateException("sendReq refused");
    }

    /** 把正文绘制成竖版图卡 Bitmap（深色底、金铜页眉、正文行与页脚）。 */
    private Bitmap renderCard(String text) {
        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.parseColor("#ffe08a"));
        titlePaint.setTextSize(34f);
        titlePaint.setFakeBoldText(true);

        Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bodyPaint.setColor(Color.parseColor("#d8cdb4"));
        bodyPaint.setTextSize(27f);

        Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipPaint.setColor(Color.parseColor("#9a8c6c"));
        tipPaint.setTextSize(22f);

        // 逐字测量宽度折行（CJK 文本无空格）
        ArrayList<String> lines = new ArrayList<String>();
        // An empty line keeps its place as a blank row, and an empty text yields one blank row.
        // Because split drops trailing empty strings, trailing newlines add no rows.
        for (String raw : text.split("\n")) {
            if (raw == null) continue;
            if (raw.length() == 0) { lines.add(""); continue; }
            StringBuilder seg = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                String trial = seg.toString() + raw.charAt(i);
                // The limit is 632 px, the card width minus a 44 px margin on each side. The
                // non-empty check makes a single character wider than the limit start a new line
                // on its own, so no empty line is ever added.
                if (bodyPaint.measureText(trial) > (IMG_W - 88) && seg.length() > 0) {
                    lines.add(seg.toString());
                    seg = new StringBuilder();
                    seg.append(raw.charAt(i));
                } else {
                    seg.append(raw.charAt(i));
                }
            }
            if (seg.length() > 0) lines.add(seg.toString());
        }
        // At most 22 body lines, plus one line for the clipped notice, so the card is at most
        // 118 + 23×42 + 118 = 1202 px tall; empty text gives 278.
        boolean clipped = lines.size() > 22;
        // Copied into a new list rather than kept as a view of the longer list.
        if (clipped) lines = new ArrayList<String>(lines.subList(0, 22));

        int lineH = 42;
        int top = 118, pad = 44, footer = 118;
        // The extra row holds the notice drawn in tipPaint.
        int bodyH = (clipped ? lines.size() + 1 : lines.size()) * lineH;
        int totalH = top + bodyH + footer;

        Bitmap bmp = Bitmap.createBitmap(IMG_W, totalH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.parseColor("#1c1a17"));

        // 顶部色带（金铜页眉）
        Paint band = new Paint();
        band.setColor(Color.parseColor("#8a6d1f"));
        c.drawRect(0, 0, IMG_W, top, band);
        // The title baseline is at y = 74, inside the 118 px band.
        c.drawText("寰宇同辰 · 世界历史地图", pad, top - 44f, titlePaint);

        // The first body baseline is at 170, and each following line is 42 px lower.
        int y = top + 52;
        for (String l : lines) {
            c.drawText(l, pad, y, bodyPaint);
            y += lineH;
        }
        if (clipped) {
            // Drawn at the baseline after the last body line; with 22 lines this is 170 + 22×42 =
            // 1094.
            c.drawText("……（内容较长，完整版请在应用内查看）", pad, y, tipPaint);
        }

        Paint foot = new Paint();
        foot.setColor(Color.parseColor("#5a4f3a"));
        // The divider is 52 px and the footer text 92 px below the body, both inside the 118 px
        // footer.
        c.drawLine(pad, top + bodyH + 52, IMG_W - pad, top + bodyH + 52, foot);
        c.drawText("长按识别 · 分享自寰宇同辰", pad, top + bodyH + 92, tipPaint);
        return bmp;
    }

    /**
     * Callable from JavaScript as well; it posts to the UI thread because callers may be on a
     * background thread, and a toast that fails is ignored.
     */
    @JavascriptInterface
    public void toast(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable t) { /* ignore */ }
            }
        });
    }
}
