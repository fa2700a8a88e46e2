// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which only talks to the WeChat app and its
// sign-in service, neither of which is here. Written from this app's callers; see README.md.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

/** Makes the API for an App ID: it hands requests to the WeChat app by Intent and reads its answers. */
public final class WXAPIFactory {
    private WXAPIFactory() {}

    /**
     * checkSignature is ignored in this stub; in the OpenSDK it decides whether WeChat's app
     * signature is verified.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override public boolean registerApp(String id) {
            appId = id;
            return true;
        }

        @Override public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override public boolean sendReq(BaseReq req) {
            if (req == null || !isWXAppInstalled()) return false;
            Intent i = new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE);
            i.putExtra(KEY_APP_ID, appId);
            i.putExtra(KEY_TRANSACTION, req.transaction);
            if (req instanceof SendAuth.Req) {
                SendAuth.Req auth = (SendAuth.Req) req;
                i.putExtra(KEY_KIND, "auth").putExtra(KEY_SCOPE, auth.scope).putExtra(KEY_STATE, auth.state);
            } else if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                i.putExtra(KEY_KIND, "message").putExtra(KEY_SCENE, send.scene);
                if (send.message != null) {
                    i.putExtra(KEY_TITLE, send.message.title)
                            .putExtra(KEY_DESCRIPTION, send.message.description)
                            .putExtra(KEY_THUMB, send.message.thumbData);
                    Object media = send.message.mediaObject;
                    if (media instanceof WXTextObject) i.putExtra(KEY_TEXT, ((WXTextObject) media).text);
                    if (media instanceof WXImageObject) i.putExtra(KEY_IMAGE, ((WXImageObject) media).imageData);
                }
            } else {
                return false;
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(i);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        /**
         * This stub reads only its own extras and only ever calls onResp, whereas the OpenSDK also
         * passes requests that WeChat starts to onReq.
         */
        @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null || !extras.containsKey(KEY_ERR_CODE)) return false;
            BaseResp resp;
            if ("auth_resp".equals(extras.getString(KEY_KIND))) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = extras.getString(KEY_CODE);
                auth.state = extras.getString(KEY_STATE);
                resp = auth;
            } else {
                resp = new BaseResp();
            }
            resp.errCode = extras.getInt(KEY_ERR_CODE);
            handler.onResp(resp);
            return true;
        }
    }
}
