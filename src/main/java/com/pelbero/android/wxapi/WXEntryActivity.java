package com.pelbero.android.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信回调对象类
 */
public class WXEntryActivity extends AbsWXCallbackActivity {}
