package com.quamevio.dair.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * WeChat login/share callback, handled by the Umeng social SDK.
 */
public class WXEntryActivity extends WXCallbackActivity {

}
