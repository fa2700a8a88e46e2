package com.garvetix.huanyu;

/**
 * 购买桥 → JS 的事件下发通道。桥（BillingBridge/AliPayBridge）只认这个窄接口、不认具体调用方。
 * MainActivity 把 { type, data } JSON 投给 page.js 的 window.__billing。
 */
public interface PayEmitter {
  void emit(String payloadJson);
}
