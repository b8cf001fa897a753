/*
 * Holds the descriptive and selection state of one game entry. Setters write the package name,
 * game name, flag and the enabled and selected flags, and subclasses can read the protected fields
 * directly.
 */
package com.app.cache;

import android.util.SparseIntArray;

public abstract class MapInfo {
    protected String gamePackageName;
    protected long gameId = 0;
    protected String gameName = "";
    private boolean enabled = false;
    protected boolean sdkFlag = false;
    private boolean touchEnabled = false;
    private int gameType = 0;
    private boolean vrGame = false;
    private boolean internalPic = false;
    /**
     * -1 until changed, which toString prints as it is.
     */
    private int gestureGroupId = -1;
    private long lastTime = 0;
    protected int flag = 0;
    /**
     * Sparse int-to-int map, starting empty; toString prints it through SparseIntArray's own
     * formatting.
     */
    private SparseIntArray flagMap = new SparseIntArray();
    protected boolean selected = false;

    public void setFlag(int flag){
        this.flag = flag;
    }

    public void setPackageName(String packageName) {
        this.gamePackageName = packageName;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public void setGameName(String gamename){
        this.gameName =  gamename;
    }

    @Override
    public String toString() {
        return "MapInfo [gameId=" + 0 +
                ", gamePackageName=" + gamePackageName +
                ", gameName=" + gameName +
                ", isSDK=" + false +
                ", isExternal=" + false +
                ", isExistTouch=" + false +
                ", gameType=" + 0 +
                ", isVRGame=" + false +
                ", isExistInteralPic=" + false +
                ", gesture_group_id=" + gestureGroupId +
                ", time=" + 0 +
                ", flag=" + flag +
                ", flagMap=" + flagMap +
                ", isSelect=" + selected +
                "]";
    }
}
