package com.app.cache;

import android.graphics.Bitmap;

/**
 * Receives pushed state for an on-screen view: size, position, bitmap, scene and visibility.
 */
public interface ScreenListener {
    
    void reset();

    void setBitmap(Bitmap bmp);

    void setScene(ChannelConfig channelConfig);

    void setVisible(boolean visible);

    void setSize(int width, int height);

    void setSizeAndLayout(int width, int height, boolean updateLayout);

    boolean onGesture(BitUpdate updateView);

    void removeCursor();

    void moveTo(int x, int y);

    boolean isReady();

    boolean isShown();
    
    void refresh();

}
