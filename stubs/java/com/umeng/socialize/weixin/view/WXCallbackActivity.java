// Stand-in for WXCallbackActivity of the Umeng social SDK (com.umeng.socialize.weixin.view), which no
// registry here serves. The stand-in sign-in (UMShareAPI) does not go through the WeChat app, so
// there is no callback to handle: the activity closes as soon as it is started.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen the WeChat app returns to after a login or share.
 */
public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        finish();
    }
}
