// Stand-in for SHARE_MEDIA of the Umeng social SDK (com.umeng.socialize), which no registry here
// serves. Written from the app's callers: only the platforms they use.
package com.umeng.socialize.bean;

/**
 * The third-party platforms the app signs in with.
 */
public enum SHARE_MEDIA {
    QQ,
    WEIXIN
}
