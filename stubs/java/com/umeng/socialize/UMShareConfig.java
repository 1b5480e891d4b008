// Stand-in for UMShareConfig of the Umeng social SDK (com.umeng.socialize), which no registry here
// serves. Written from the app's callers.
package com.umeng.socialize;

/**
 * Options handed to UMShareAPI.setShareConfig.
 */
public class UMShareConfig {

    private boolean needAuthOnGetUserInfo;

    /**
     * Whether each profile request goes through the platform's authorization first.
     */
    public void isNeedAuthOnGetUserInfo(boolean need) {
        this.needAuthOnGetUserInfo = need;
    }
}
