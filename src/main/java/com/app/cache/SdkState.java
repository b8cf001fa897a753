/*
 * Keeps SDK and host-app settings as private fields. Each setter writes its field and mirrors the
 * value into the inherited extras store under a fixed string key, so extras accumulates whatever
 * has been set. Field initializers never reach extras, so a key is absent until its setter runs,
 * even when the field has a default. toString prints the field copies plus three constant entries.
 */
package com.app.cache;

public final class SdkState extends ConfigStore {
    private boolean valid2 = false;
    private boolean isIme = false;
    private boolean isAutoKeyUp;
    private boolean isNibiru = false;
    private boolean isGameGuideShow = false;
    private boolean isEnableSysKey = false;
    private boolean isGameGuideReady = false;
    private boolean isRemoteGame = false;
    private boolean isAutoGameGuide;
    private boolean isFullScreen;
    private boolean isGoogleStand;
    private boolean isSdkHandleGoogle = false;
    private boolean isLockPlayer = false;
    private boolean reserved = false;
    /**
     * Starts true, yet extras has no "enable_listener" entry until setListenerEnabled is called.
     */
    private boolean isEnableListener = true; // Enable Listener
    private boolean isEnableLr2 = false;
    /**
     * toString shows enterCode as -1 until setEnterKey runs.
     */
    private int enterCode = -1;
    private int appVersionCode;
    private int maxH;
    private int maxW;
    private int currentX;
    private int currentY;
    private int sdkMode;
    private int sdkVersion;
    private int continuesInterval;
    private int stickSimKeyNum;
    private float density;
    private boolean isEnable;
    private boolean isMouseShow = false;
    private boolean isDpadStart;
    private boolean isStickSimStart;
    private boolean isContinueStart;
    private String appVersionName;
    private String packageName;
    private String appName;
    private String token = "";

    private boolean isVrMode = false;
    private boolean isTouchGame = false;

    /**
     * The only float value here, stored with putFloat under "density"; a reader must fetch it as a
     * float under the same key.
     */
    public final void setDensity(float value) {
        this.density = value;
        extras.putFloat("density", value);
    }

    public final void setSdkVersion(int value) {
        this.sdkVersion = value;
        extras.putInt("sdkversion", value);
    }

    /**
     * Synchronized setters lock this instance. Setters without the keyword, such as setDensity,
     * setToken or setEnterKey, never take that lock, so the lock orders only the synchronized
     * setters against each other.
     */
    public final synchronized void setPackageName(String value) {
        this.packageName = value;
        extras.putString("package", value);
    }

    /**
     * The key is "isime", while toString labels the field isIME, so the two names differ.
     */
    public final void setIme(boolean value) {
        this.isIme = value;
        extras.putBoolean("isime", value);
    }

    public final synchronized void setAppVersionCode(int value) {
        this.appVersionCode  = value;
        extras.putInt("app_version_code", value);
    }

    public final synchronized void setAppName(String value) {
        this.appName  = value;
        extras.putString("app_name", value);
    }

    public final void setSdkHandleGoogle(boolean value) {
        this.isSdkHandleGoogle = value;
        extras.putBoolean("is_sdk_handle_google", value);
    }

    public final void setSdkMode(int value) {
        this.sdkMode = value;
        extras.putInt("sdk_mode", value);
    }

    /**
     * Name and code are kept under separate keys, "app_version_name" and "app_version_code";
     * setting one leaves the other unchanged.
     */
    public final synchronized void setAppVersionName(String value) {
        this.appVersionName = value;
        extras.putString("app_version_name", value);
    }

    public final synchronized void setAutoGameGuide(boolean value) {
        this.isAutoGameGuide = value;
        extras.putBoolean("is_auto_game_guide", value);
    }

    public final synchronized void setMaxH(int value) {
        this.maxH = value;
        extras.putInt("max_h", value);
    }

    public final void setToken(String token) {
        this.token = token;
        extras.putString("token", token);
    }

    public final synchronized void setAutoKeyUp(boolean value) {
        this.isAutoKeyUp = value;
        extras.putBoolean("is_auto_key_up", value);
    }

    /**
     * Example: setMaxW(1920) sets maxW to 1920, stores "max_w" = 1920 in extras, and toString then
     * contains ", maxW=1920".
     */
    public final synchronized void setMaxW(int value) {
        this.maxW = value;
        extras.putInt("max_w", value);
    }

    public final synchronized void setFullScreen(boolean value) {
        this.isFullScreen = value;
        extras.putBoolean("is_full_screen", value);
    }

    /**
     * Each coordinate has its own key, "current_x" and "current_y", and setting one leaves the
     * other unchanged.
     */
    public final synchronized void setCurrentX(int value) {
        this.currentX = value;
        extras.putInt("current_x", value);
    }

    public final synchronized void setGoogleStand(boolean value) {
        this.isGoogleStand = value;
        extras.putBoolean("is_google_stand", value);
    }

    public final synchronized void setCurrentY(int value) {
        this.currentY = value;
        extras.putInt("current_y", value);
    }

    public final synchronized void setEnable(boolean value) {
        this.isEnable = value;
        extras.putBoolean("enable", value);
    }

    /**
     * The key is spelled "sticksim_keynum", and readers of extras must use that exact string.
     */
    public final synchronized void setStickSimKeyNum(int value) {
        this.stickSimKeyNum = value;
        extras.putInt("sticksim_keynum", value);
    }

    public final synchronized void setMouseShow(boolean value) {
        this.isMouseShow = value;
        extras.putBoolean("mouse_show", value);
    }

    public final synchronized void setContinuesInterval(int value) {
        this.continuesInterval = value;
        extras.putInt("continues_interval", value);
    }

    public final synchronized void setDpadStart(boolean value) {
        this.isDpadStart = value;
        extras.putBoolean("is_dpad_start", value);
    }

    /**
     * The method, the field (enterCode) and the key ("enter_key") all use different names for the
     * same value.
     */
    public final void setEnterKey(int value) {
        this.enterCode = value;
        extras.putInt("enter_key", value);
    }

    public final synchronized void setContinueStart(boolean value) {
        this.isContinueStart = value;
        extras.putBoolean("is_continue_start", value);
    }

    /**
     * Writes only to extras with no backing field, so toString never shows this value.
     */
    public final void setBackBtn(int value) {
        extras.putInt("back_btn", value);
    }

    public final synchronized void setStickSimStart(boolean value) {
        this.isStickSimStart = value;
        extras.putBoolean("is_sticksim_start", value);
    }

    public final void setListenerEnabled(boolean isEnable) {
        this.isEnableListener = isEnable;
        extras.putBoolean("enable_listener", isEnable);
    }

    public final void setLr2Enabled(boolean isEnableLr2) {
        this.isEnableLr2 = isEnableLr2;
        extras.putBoolean("enable_lr2", isEnableLr2);
    }

    public final void setNibiru(boolean isNibiru) {
        this.isNibiru = isNibiru;
        extras.putBoolean("is_nibiru", isNibiru);
    }

    public final void setGameGuideShow(boolean isGameGuideShow) {
        this.isGameGuideShow = isGameGuideShow;
        extras.putBoolean("is_game_guide_show", isGameGuideShow);
    }

    /**
     * The stored value is read back from the field just assigned, so it equals the argument;
     * isTouchGame does not appear in toString.
     */
    public final void setTouchGame(boolean value) {
        this.isTouchGame = value;
        extras.putBoolean("is_touch_game", this.isTouchGame);
    }

    public final void setSysKeyEnabled(boolean isEnableSysKey) {
        this.isEnableSysKey = isEnableSysKey;
        extras.putBoolean("enable_sys_key", isEnableSysKey);
    }

    public final void setGameGuideReady(boolean isGameGuideReady) {
        this.isGameGuideReady = isGameGuideReady;
        extras.putBoolean("is_game_guide_ready", isGameGuideReady);
    }

    public final void setRemoteGame(boolean isRemoteGame) {
        this.isRemoteGame = isRemoteGame;
        extras.putBoolean("is_remote_game", isRemoteGame);
    }

    public final void setVrMode(boolean isMode) {
        this.isVrMode = isMode;
        extras.putBoolean("is_vr_mode", isMode);
    }

    @Override
    public final String toString() {
        // isValid and isHostControl are always printed false and mouseCtrlMode always 0, whatever
        // has been set. Labels do not always match extras keys (continueInterval vs
        // "continues_interval", isVRMode vs "is_vr_mode"), so the string cannot be used to look up
        // keys.
        return "SdkState [isValid=false"
                + ", sdkVersion=" + this.sdkVersion 
                + ", isIME=" + this.isIme
                + ", packageName=" + this.packageName
                + ", appVersionCode=" + this.appVersionCode 
                + ", appName=" + this.appName 
                + ", appVersionName=" + this.appVersionName
                + ", isAutoGameGuide=" + this.isAutoGameGuide
                + ", isAutoKeyUp=" + this.isAutoKeyUp
                + ", isFullScreenMode=" + this.isFullScreen 
                + ", isGoogleStand=" + this.isGoogleStand 
                + ", sdkMode=" + this.sdkMode
                + ", isEnable=" + this.isEnable 
                + ", isNibiru=" + this.isNibiru
                + ", isGameGuideShow=" + this.isGameGuideShow 
                + ", isEnableSysKey=" + this.isEnableSysKey
                + ", isGameGuideReady=" + this.isGameGuideReady 
                + ", isRemoteGame=" + this.isRemoteGame
                + ", isSDKHandleGooleMode=" + this.isSdkHandleGoogle
                + ", isLockPlayer=" + this.isLockPlayer
                + ", isHostControl=false"
                + ", isEnableListener=" + this.isEnableListener
                + ", isEnableLR2=" + this.isEnableLr2
                + ", enterCode=" + this.enterCode
                + ", token=" + this.token 
                + ", isMouseShow=" + this.isMouseShow
                + ", maxH=" + this.maxH
                + ", maxW=" + this.maxW 
                + ", density=" + this.density
                + ", currentX=" + this.currentX 
                + ", currentY=" + this.currentY
                + ", mouseCtrlMode=0"
                + ", isDpadStart=" + this.isDpadStart
                + ", isContinuesStart=" + this.isContinueStart
                + ", isStickSimStart=" + this.isStickSimStart
                + ", stickSimKeyNum=" + this.stickSimKeyNum 
                + ", continueInterval=" + this.continuesInterval
                + ", isVRMode=" + this.isVrMode
                + "]";
    }

    /**
     * The verbose log prints only while Logger.debugEnabled is true; the value is stored either
     * way.
     */
    public final void setLockPlayer(boolean isLockPlayer) {
        this.isLockPlayer = isLockPlayer;
        Logger.verbose("set player mode in sdk: " + isLockPlayer);
        extras.putBoolean("is_lock_player", isLockPlayer);
    }

    /**
     * Only extras gets this value, under the camelCase key "isSupportMultiPlayer" unlike the
     * snake_case keys elsewhere, and toString does not show it.
     */
    public final void setMultiPlayerSupported(boolean isSupportMultiPlayer) {
        extras.putBoolean("isSupportMultiPlayer", isSupportMultiPlayer);
    }
}
