// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which only talks to the WeChat app and its
// sign-in service, neither of which is here. Written from this app's callers; see README.md.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * The app's handle on WeChat. Requests and answers travel as Intent extras under the keys below,
 * which are this stand-in's own.
 */
public interface IWXAPI {
    String WECHAT_PACKAGE = "com.tencent.mm";
    String ACTION_REQUEST = "com.tencent.mm.opensdk.REQUEST";
    String KEY_KIND = "wx_kind";                 // "auth" or "message"; "auth_resp" or "resp" in an answer
    String KEY_APP_ID = "wx_app_id";
    String KEY_TRANSACTION = "wx_transaction";
    String KEY_SCOPE = "wx_scope";
    String KEY_STATE = "wx_state";
    String KEY_SCENE = "wx_scene";
    String KEY_TITLE = "wx_title";
    String KEY_DESCRIPTION = "wx_description";
    String KEY_THUMB = "wx_thumb";
    String KEY_TEXT = "wx_text";
    String KEY_IMAGE = "wx_image";
    String KEY_ERR_CODE = "wx_err_code";
    String KEY_CODE = "wx_code";

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
