package com.garvetix.huanyu;

/**
 * 微信授权登录的「回跳暂存」：
 *  1) WechatShareBridge.login(state) 先写 expectedState，再拉起微信；
 *  2) 微信授权后回跳 WXEntryActivity，比对 state；
 *  3) 结果 JSON 写入 pending。
 */
public final class WxAuthResult {
    /**
     * Static holder only; the fields are volatile because the JavaScript bridge thread, the UI
     * thread and WXEntryActivity all read and write them.
     */
    private WxAuthResult() {}

    /** 授权结果 JSON：{"ok":true,"code":"...","state":"..."}；失败为 {"ok":false,"err":"..."}。 */
    public static volatile String pending;
    /** 由 JS 经 init() 注入的 App ID，供回跳页初始化同源 API。 */
    public static volatile String appId;
    /** 期望的随机 state，防 CSRF；每次发起登录前写入，处理回跳后清空。 */
    public static volatile String expectedState;
}
