// Stand-in for UMAuthListener of the Umeng social SDK (com.umeng.socialize), which no registry here
// serves. Written from the app's callers.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Receives the outcome of a platform authorization or profile request.
 */
public interface UMAuthListener {

    void onStart(SHARE_MEDIA share_media);

    /**
     * @param map the platform's profile, keyed by the names the platform uses
     */
    void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map);

    void onError(SHARE_MEDIA share_media, int action, Throwable throwable);

    void onCancel(SHARE_MEDIA share_media, int action);
}
