// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which only talks to the WeChat app and its
// sign-in service, neither of which is here. Written from this app's callers; see README.md.
package com.tencent.mm.opensdk.modelbase;

/** WeChat's answer to a request; errCode is one of {@link ErrCode}. */
public class BaseResp {
    public int errCode;

    /** WeChat's documented result codes. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}
