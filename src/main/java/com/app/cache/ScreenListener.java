/*
 * Callbacks for an on-screen cursor: creating, removing, moving and positioning it (absolute or
 * relative), speed, image, stick motion and key updates.
 */
package com.app.cache;

import android.graphics.Bitmap;

public interface ScreenListener {
    
    void createCursor();

    void setBitmap(Bitmap bmp);

    void onStickMotion(ChannelConfig channelConfig);

    void setPaused(boolean paused);

    void setMoveSpeed(int moveStep, int repeatDelay);

    void setCursorPosition(int x, int y, boolean relative);

    boolean onKey(BitUpdate update);

    void removeCursor();

    void moveTo(int x, int y);

    boolean isReady();

    boolean hasImage();
    
    void loadDefaultImage();

}
