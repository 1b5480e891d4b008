// Stand-in for UMShareAPI of the Umeng social SDK (com.umeng.socialize), which no registry here
// serves. Written from the app's callers. It is a plain sign-in stand-in: no platform app is
// reached. getPlatformInfo answers onError, as when the platform's app is not installed, unless
// the host has handed in a profile for that platform with setProfile; then it answers onComplete
// with that profile.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Third-party sign-in: asks a platform for the user's profile.
 */
public class UMShareAPI {

    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI sInstance;
    private static final Map<SHARE_MEDIA, Map<String, String>> sProfiles = new EnumMap<>(SHARE_MEDIA.class);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UMShareConfig mConfig;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /**
     * For the host (a run or a test), not the app: the profile that the platform answers with from
     * now on, keyed as the app reads it (QQ: "uid", "name", "iconurl", "gender"; WeChat: "openid",
     * "unionid", "name", "iconurl", "gender"). Null takes it away again, so the platform answers
     * onError.
     */
    public static synchronized void setProfile(SHARE_MEDIA platform, Map<String, String> profile) {
        if (profile == null) {
            sProfiles.remove(platform);
        } else {
            sProfiles.put(platform, new HashMap<>(profile));
        }
    }

    private static synchronized Map<String, String> profileOf(SHARE_MEDIA platform) {
        Map<String, String> profile = sProfiles.get(platform);
        return profile == null ? null : new HashMap<>(profile);
    }

    public void setShareConfig(UMShareConfig config) {
        this.mConfig = config;
    }

    /**
     * Asks the platform for the user's profile. The listener hears onStart, then onComplete with the
     * profile or onError, on the main thread after this call returns.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                Map<String, String> profile = profileOf(platform);
                if (profile != null) {
                    listener.onComplete(platform, ACTION_GET_PROFILE, profile);
                } else {
                    listener.onError(platform, ACTION_GET_PROFILE,
                            new Throwable("platform app not installed: " + platform));
                }
            }
        });
    }

    /**
     * Clears the platform's authorization. The stand-in keeps none, so there is nothing to clear
     * and no listener is called.
     */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
    }

    /**
     * Takes the platform app's answer to an authorization. The stand-in starts no platform app, so
     * no result belongs to it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
