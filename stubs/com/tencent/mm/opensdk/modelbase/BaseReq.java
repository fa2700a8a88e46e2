// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which only talks to the WeChat app and its
// sign-in service, neither of which is here. Written from this app's callers; see README.md.
package com.tencent.mm.opensdk.modelbase;

/** A request handed to WeChat. */
public abstract class BaseReq {
    public String transaction;
}
