package com.pelbero.android.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付结果回调对象类
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
