/*
 * Keeps app settings in memory and mirrors them to the private SharedPreferences file
 * "commondata". One instance is created when the class is initialised; its constructor takes
 * MyApplication.appContext, opens the file and fills every field with a stored value or default
 * through loadInfo. After that, getters return the in-memory copy and never re-read the file. Each
 * setter first changes the field, then writes the same value under its key with apply(). The
 * nested UserInfo does the same for profile and login data in a separate "UserInfo" file, is built
 * on the first getUserInfo call, and relies on the static context set by the outer constructor.
 */
package com.quamevio.dair.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.quamevio.dair.MyApplication;

public class SPEngine {
    /**
     * Created during class initialisation, so MyApplication.appContext must already be set the
     * first time any SPEngine member is touched; otherwise the constructor fails on a null
     * context.
     */
    private static SPEngine spEngine = new SPEngine();
    /**************************
     * 复位
     *******************************/
    private boolean deviceReset = false;//true，复位

    public static SPEngine getSPEngine() {
        return spEngine;
    }

    /**
     * Static so that UserInfo, a static nested class, can open its own preferences file; it is
     * filled only by the outer constructor.
     */
    private static Context sContext;

    private int qingjing;//情景
    private int zdjcolor;//自定义颜色
    private float brightness;//亮度
    private int currentMusicPositon;//当前列表播放到的歌曲

    private int currentLightPosition;
    private int currentAirLightPosition;
    /**
     * Held as a double in memory but written and loaded as an int, so any fraction is lost across
     * a restart.
     */
    private double currentSeekbarPoint;
    private int customCurrentColor;
    private boolean lightState;
    private boolean defaultConnection;
    private boolean firstConnection;
    private boolean openWuHua;

    /**
     * Loads as 180 when never written, and reset puts it back to 180.
     */
    private int aromaMinute;

    private int gestureStep;//手势引导步骤

    /**
     * Defaults to 10003 when the key is absent.
     */
    private int musicCircleMode;

    /**
     * Kept as a string, defaulting to "2" when nothing is stored.
     */
    private String currentWuhauMode;

    private String deviceName;

    private String currentConnectionDevice;

    private String versionCode;

    private String musicVersionCode;

    private String collectDataEntity;

    private String albumDetailEntity;

    private String newDeviceName;

    public String getScreenListEntity() {
        return screenListEntity;
    }

    /**
     * Passing null to putString removes the key in SharedPreferences, so the next load falls back
     * to the null default.
     */
    public void setScreenListEntity(String screenListEntity) {
        this.screenListEntity = screenListEntity;
        editor.putString("screenListEntity", screenListEntity).apply();
    }

    private String screenListEntity;

    public boolean isOpenWuHua() {
        return openWuHua;
    }

    public void setOpenWuHua(boolean openWuHua) {
        this.openWuHua = openWuHua;
        editor.putBoolean("openWuHua", openWuHua).apply();
    }

    public int getMusicCircleMode() {
        return musicCircleMode;
    }

    public void setMusicCircleMode(int musicCircleMode) {
        this.musicCircleMode = musicCircleMode;
        editor.putInt("musicCircleMode", musicCircleMode).apply();
    }

    public String getCollectDataEntity() {
        return collectDataEntity;
    }

    public void setCollectDataEntity(String collectDataEntity) {
        this.collectDataEntity = collectDataEntity;
        editor.putString("collectDataEntity", collectDataEntity).apply();
    }

    public String getAlbumDetailEntity() {
        return albumDetailEntity;
    }

    public void setAlbumDetailEntity(String albumDetailEntity) {
        this.albumDetailEntity = albumDetailEntity;
        editor.putString("albumDetailEntity", albumDetailEntity).apply();
    }

    public int getCurrentAirLightPosition() {
        return currentAirLightPosition;
    }

    public void setCurrentAirLightPosition(int currentAirLightPosition) {
        this.currentAirLightPosition = currentAirLightPosition;
        editor.putInt("currentAirLightPosition", currentAirLightPosition).apply();
    }

    public boolean isFirstConnection() {
        return firstConnection;
    }

    /**
     * Defaults to true until something writes false.
     */
    public void setFirstConnection(boolean firstConnection) {
        this.firstConnection = firstConnection;
        editor.putBoolean("firstConnection", firstConnection).apply();
    }

    public String getCurrentWuhauMode() {
        return currentWuhauMode;
    }

    public void setCurrentWuhauMode(String currentWuhauMode) {
        this.currentWuhauMode = currentWuhauMode;
        editor.putString("currentWuhauMode", currentWuhauMode).apply();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        editor.putString("deviceName", deviceName).apply();
    }

    public String getCurrentConnectionDevice() {
        return currentConnectionDevice;
    }

    public void setCurrentConnectionDevice(String currentConnectionDevice) {
        this.currentConnectionDevice = currentConnectionDevice;
        editor.putString("currentConnectionDevice", currentConnectionDevice).apply();
    }

    public boolean isDefaultConnection() {
        return defaultConnection;
    }

    /**
     * Loads as true by default; reset also sets the field to true but does not write it, so the
     * stored value is what comes back after a restart.
     */
    public void setDefaultConnection(boolean defaultConnection) {
        this.defaultConnection = defaultConnection;
        editor.putBoolean("defaultConnection", defaultConnection).apply();
    }

    public boolean isLightState() {
        return lightState;
    }

    public void setLightState(boolean lightState) {
        this.lightState = lightState;
        editor.putBoolean("lightState", lightState).apply();
    }

    public int getCustomCurrentColor() {
        return customCurrentColor;
    }

    /**
     * A stored or set 0 is turned into 100 here and kept in the field, but the file keeps 0. For
     * example, setCurrentSeekbarPoint(0) followed by this getter returns 100.
     */
    public double getCurrentSeekbarPoint() {
        if (currentSeekbarPoint == 0) currentSeekbarPoint = 100;
        return currentSeekbarPoint;
    }

    /**
     * The int cast truncates: 57.9 stays 57.9 in memory but is saved as 57.
     */
    public void setCurrentSeekbarPoint(double currentSeekbarPoint) {
        this.currentSeekbarPoint = currentSeekbarPoint;
        editor.putInt("currentSeekbarPoint", (int) currentSeekbarPoint).apply();
    }

    public void setCustomCurrentColor(int customCurrentColor) {
        this.customCurrentColor = customCurrentColor;
        editor.putInt("customCurrentColor", customCurrentColor).apply();
    }

    public int getCurrentMusicLightPosition() {
        return currentLightPosition;
    }

    /**
     * Stored under the key "currentLightPosition", which differs from this method's name; loadInfo
     * reads that key with a default of 4.
     */
    public void setCurrentMusicLightPosition(int currentLightPosition) {
        this.currentLightPosition = currentLightPosition;
        editor.putInt("currentLightPosition", currentLightPosition).apply();
    }

    /**
     * Stays null until getUserInfo first builds it.
     */
    private UserInfo userInfo;

    /**
     * Writes any key into "commondata" without touching a field, so a field that loadInfo filled
     * for the same key will not show the change until the next launch.
     */
    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    /**
     * Same pattern as the outer class, but backed by the file "UserInfo" so that clear() can wipe
     * all profile data without touching the app settings.
     */
    public static class UserInfo {
        private SharedPreferences userInfoSP;
        private SharedPreferences.Editor userInfoEditor;
        private String access_token;
        private String avatar_address;
        private String gender;
        private String nick_name;
        private String user_id;
        private String phone;
        private boolean isLogin;
        private String album_id;

        private String qq_id;

        private String open_id;

        public String getAlbum_id() {
            return album_id;
        }

        public void setAlbum_id(String album_id) {
            this.album_id = album_id;
            userInfoEditor.putString("album_id", album_id).apply();
        }

        /**
         * Uses the static sContext, which is already set whenever this runs because getUserInfo
         * can only be reached through the constructed outer instance.
         */
        private UserInfo() {
            userInfoSP = sContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            userInfoEditor = userInfoSP.edit();
            load();
        }

        private void load() {
            // album_id defaults to "0", and every other string defaults to empty, matching what
            // clear() restores.
            album_id = userInfoSP.getString("album_id", "0");
            access_token = userInfoSP.getString("access_token", "");
            avatar_address = userInfoSP.getString("avatar_address", "");
            gender = userInfoSP.getString("gender", "");
            nick_name = userInfoSP.getString("nick_name", "");
            user_id = userInfoSP.getString("user_id", "");
            isLogin = userInfoSP.getBoolean("login", false);

            phone = userInfoSP.getString("phone", "");
            qq_id = userInfoSP.getString("qq_id", "");
            open_id = userInfoSP.getString("open_id", "");
        }

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
            userInfoEditor.putString("access_token", access_token).apply();
        }

        public String getAvatar_address() {
            return avatar_address;
        }

        public void setAvatar_address(String avatar_address) {
            this.avatar_address = avatar_address;
            userInfoEditor.putString("avatar_address", avatar_address).apply();
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
            userInfoEditor.putString("gender", gender).apply();
        }

        public String getNick_name() {
            return nick_name;
        }

        public void setNick_name(String nick_name) {
            this.nick_name = nick_name;
            userInfoEditor.putString("nick_name", nick_name).apply();
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
            userInfoEditor.putString("user_id", user_id).apply();
        }

        public boolean isLogin() {
            return isLogin;
        }

        /**
         * Stored under the key "login", not "isLogin"; load reads the same key.
         */
        public void setLogin(boolean login) {
            isLogin = login;
            userInfoEditor.putBoolean("login", login).apply();
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
            userInfoEditor.putString("phone", phone).apply();
        }

        public String getQq_id() {
            return qq_id;
        }

        public void setQq_id(String qq_id) {
            this.qq_id = qq_id;
            userInfoEditor.putString("qq_id", qq_id).apply();
        }

        public String getOpen_id() {
            return open_id;
        }

        public void setOpen_id(String open_id) {
            this.open_id = open_id;
            userInfoEditor.putString("open_id", open_id).apply();
        }

        /**
         * Resets every field to the same defaults load() uses, then empties the whole "UserInfo"
         * file, so a later reload yields the same values.
         */
        public void clear() {
            album_id = "0";
            access_token = "";
            avatar_address = "";
            gender = "";
            nick_name = "";
            user_id = "";
            isLogin = false;

            phone = "";
            qq_id = "";
            open_id = "";
            userInfoEditor.clear().apply();
        }
    }


    private SharedPreferences sharedPreferences;

    /**
     * One editor is shared by every setter; each apply() pushes whatever is pending on it,
     * including edits from other setters made just before.
     */
    private SharedPreferences.Editor editor;


    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
        editor.putString("versionCode", versionCode).apply();
    }

    public int getCurrentMusicPositon() {
        return currentMusicPositon;
    }

    public void setCurrentMusicPositon(int currentMusicPositon) {
        this.currentMusicPositon = currentMusicPositon;
        editor.putInt("currentMusicPositon", currentMusicPositon).apply();
    }

    public void setKeyValue(String keyValue, String data) {
        editor.putString(keyValue, data).apply();
    }

    /**
     * Returns null for an absent key. Reading a key that was stored with a non-string type, such
     * as "brightness", throws ClassCastException.
     */
    public String getValue(String key) {
        return sharedPreferences.getString(key, null);
    }

    /**
     * Behaves exactly like setKeyValue in the same file, so music keys and other keys share one
     * namespace and must not collide. A string written under a key loadInfo reads as int, float or
     * boolean would make that read throw on the next start.
     */
    public void setMusicKeyValue(String musicKeyValue, String data) {
        editor.putString(musicKeyValue, data).apply();
    }

    /**
     * Same lookup as getValue, with null when the key is absent.
     */
    public String getMusicValue(String key) {
        return sharedPreferences.getString(key, null);
    }

    public int getGuideVersion() {
        return guideVersion;
    }

    public void setGuideVersion(int guideVersion) {
        this.guideVersion = guideVersion;
        editor.putInt("guideVersion", guideVersion).apply();
    }

    /**
     * Starts at 0 when never set.
     */
    private int guideVersion;

    public String getMusicVersionCode() {
        return musicVersionCode;
    }

    public void setMusicVersionCode(String musicVersionCode) {
        this.musicVersionCode = musicVersionCode;
        editor.putString("musicVersionCode", musicVersionCode).apply();
    }

    /**
     * Defaults to "卧室" when no location has been stored.
     */
    private String currentLocation;

    public String getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(String currentLocation) {
        this.currentLocation = currentLocation;
        editor.putString("currentLocation", currentLocation).apply();
    }

    public boolean isDeviceReset() {
        return deviceReset;
    }

    /**
     * Defaults to false on load and is written with apply like the other flags.
     */
    public void setDeviceReset(boolean deviceReset) {
        this.deviceReset = deviceReset;
        editor.putBoolean("deviceReset", deviceReset).apply();
    }

    public int getQingjing() {
        return qingjing;
    }

    public void setQingjing(int qingjing) {
        this.qingjing = qingjing;
        editor.putInt("qingjing", qingjing).apply();
    }

    public int getZdjcolor() {
        return zdjcolor;
    }

    public void setZdjcolor(int zdjcolor) {
        this.zdjcolor = zdjcolor;
        editor.putInt("zdjcolor", zdjcolor).apply();
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        editor.putFloat("brightness", brightness).apply();
    }

    public int getAromaMinute() {
        return aromaMinute;
    }

    public void setAromaMinute(int aromaMinute) {
        this.aromaMinute = aromaMinute;
        editor.putInt("aromaMinute", aromaMinute).apply();
    }

    public int getGestureStep() {
        return gestureStep;
    }

    public void setGestureStep(int gestureStep) {
        this.gestureStep = gestureStep;
        editor.putInt("gestureStep", gestureStep).apply();
    }

    public String getNewDeviceName() {
        return newDeviceName;
    }

    public void setNewDeviceName(String newDeviceName) {
        this.newDeviceName = newDeviceName;
        editor.putString("newDeviceName", newDeviceName).apply();
    }

    private SPEngine() {
        // Taken from the application object so the file is opened with an application-wide
        // context.
        sContext = MyApplication.appContext;

        sharedPreferences = sContext.getSharedPreferences("commondata", Context.MODE_PRIVATE);
        // sharedPreferences and editor must exist before loadInfo, which reads from the file.
        this.editor = sharedPreferences.edit();

        loadInfo();
    }


    /**
     * The getter type for each key must match the type its setter writes; for example,
     * currentSeekbarPoint is read with getInt because its setter uses putInt. Keys that are absent
     * fall back to the defaults given here.
     */
    private void loadInfo() {
        brightness = sharedPreferences.getFloat("brightness", 0.8f);
        qingjing = sharedPreferences.getInt("qingjing", 0);
        aromaMinute = sharedPreferences.getInt("aromaMinute", 180);
        // Same constant that reset() writes back.
        zdjcolor = sharedPreferences.getInt("zdjcolor", 0xfffa8186);
        guideVersion = sharedPreferences.getInt("guideVersion", 0);
        currentMusicPositon = sharedPreferences.getInt("currentMusicPositon", 0);
        versionCode = sharedPreferences.getString("versionCode", null);
        currentLightPosition = sharedPreferences.getInt("currentLightPosition", 4);
        currentAirLightPosition = sharedPreferences.getInt("currentAirLightPosition", 4);
        customCurrentColor = sharedPreferences.getInt("customCurrentColor", 0);
        currentSeekbarPoint = sharedPreferences.getInt("currentSeekbarPoint", 100);
        lightState = sharedPreferences.getBoolean("lightState", false);
        musicVersionCode = sharedPreferences.getString("musicVersionCode", null);
        currentLocation = sharedPreferences.getString("currentLocation", "卧室");
        defaultConnection = sharedPreferences.getBoolean("defaultConnection", true);
        currentConnectionDevice = sharedPreferences.getString("currentConnectionDevice", null);
        currentWuhauMode = sharedPreferences.getString("currentWuhauMode", "2");
        firstConnection = sharedPreferences.getBoolean("firstConnection", true);
        musicCircleMode = sharedPreferences.getInt("musicCircleMode", 10003);
        albumDetailEntity = sharedPreferences.getString("albumDetailEntity", null);
        collectDataEntity = sharedPreferences.getString("collectDataEntity", null);
        openWuHua = sharedPreferences.getBoolean("openWuHua", false);
        screenListEntity = sharedPreferences.getString("screenListEntity", null);

        deviceReset = sharedPreferences.getBoolean("deviceReset", false);
        newDeviceName = sharedPreferences.getString("newDeviceName", null);
        gestureStep = sharedPreferences.getInt("gestureStep", 0);
    }

    /**
     * Writes only brightness, qingjing, aromaMinute and zdjcolor back to their loadInfo defaults;
     * every other setting keeps its stored value.
     */
    public void reset() {
        brightness = 0.8f;
        editor.putFloat("brightness", brightness).apply();

        qingjing = 0;
        editor.putInt("qingjing", qingjing).apply();
        aromaMinute = 180;
        editor.putInt("aromaMinute", aromaMinute).apply();
        zdjcolor = 0xfffa8186;
        editor.putInt("zdjcolor", zdjcolor).apply();

        // Only the in-memory field changes here; nothing is written to the file.
        defaultConnection = true;
    }

    /**
     * Builds UserInfo on the first call, with a second null check inside the lock on spEngine so
     * only one is kept; later calls return that same object.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null) {
            synchronized (spEngine) {
                if (userInfo == null) {
                    userInfo = new UserInfo();
                }
            }
        }
        return userInfo;
    }

}
