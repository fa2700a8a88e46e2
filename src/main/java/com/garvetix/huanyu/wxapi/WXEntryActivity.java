/*
 * Receives WeChat's callback intents, both on first launch and when the activity is reused. Each
 * intent is passed to a new API handle built with the App ID that the bridge stored in
 * WxAuthResult. A login response becomes a JSON string in WxAuthResult.pending, and expectedState
 * is cleared so it can match only once. Other responses show a toast on cancel or error. Every
 * handled path finishes the activity.
 */
package com.garvetix.huanyu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garvetix.huanyu.WxAuthResult;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信回调入口：登录授权结果写入 WxAuthResult；分享回调 → Toast 后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // With no App ID stored, an empty ID is passed; if the SDK call throws, the activity
            // just closes.
            WXAPIFactory.createWXAPI(getApplicationContext(), currentAppId(), false).handleIntent(getIntent(), this);
        } catch (Throwable t) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent() returns this newer callback.
        setIntent(intent);
        try {
            WXAPIFactory.createWXAPI(getApplicationContext(), currentAppId(), false).handleIntent(intent, this);
        } catch (Throwable t) {
            finish();
        }
    }

    /** App ID 由 Web 层经 init() 写入 WxAuthResult；未设置则返回空串。 */
    private String currentAppId() {
        String id = WxAuthResult.appId;
        return (id != null && id.length() > 0) ? id : "";
    }

    /**
     * Requests started by WeChat are not handled; the activity just closes.
     */
    @Override public void onReq(BaseReq req) { finish(); }

    @Override
    public void onResp(BaseResp resp) {
        try {
            if (resp instanceof SendAuth.Resp) {
                handleAuth((SendAuth.Resp) resp);
                finish();
                return;
            }
            // 分享回调：仅给极简反馈
            if (resp != null && resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                Toast.makeText(this, "已取消分享", Toast.LENGTH_SHORT).show();
            } else if (resp != null && resp.errCode != BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(this, "分享未发送，请重试", Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable ignored) {
        }
        finish();
    }

    private void handleAuth(SendAuth.Resp resp) {
        JSONObject out = new JSONObject();
        String expected = WxAuthResult.expectedState;
        try {
            // Success needs ERR_OK, a non-empty code and a state equal to the expected one. For
            // example, ERR_OK with a different state skips the cancel and denied branches and
            // gives "state_mismatch". ERR_OK with an empty code and no expected state gives
            // "wx_error_0".
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp.code != null
                    && resp.code.length() > 0 && expected != null && expected.equals(resp.state)) {
                out.put("ok", true).put("code", resp.code).put("state", resp.state);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                out.put("ok", false).put("err", "cancelled");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                out.put("ok", false).put("err", "denied");
            } else if (expected != null && !expected.equals(resp.state)) {
                out.put("ok", false).put("err", "state_mismatch");
            } else {
                out.put("ok", false).put("err", "wx_error_" + resp.errCode);
            }
        } catch (Throwable t) {
            try { out.put("ok", false).put("err", "unknown"); } catch (Throwable ignored) {}
        }
        // Written before expectedState is cleared; a later login() sets pending back to null.
        WxAuthResult.pending = out.toString();
        WxAuthResult.expectedState = null; // 一次性
    }
}
