/*
 * Defines the controller facade used by callers. It binds and connects to a service with a Context
 * and registers listeners for keys, stick motion, connection state, touch frames and service
 * readiness. It routes input events and toggles pause, visibility, mouse cursor, touch and lock,
 * and it exposes controllers by id, the status object and the service proxy.
 */
package com.app.cache;

import android.content.Context;
import android.view.InputEvent;

public interface GamepadController {
    
    /**
     * Callback telling whether the controller service is ready.
     */
    interface ServiceReadyListener {
        void onControllerServiceReady(boolean isReady);
    }

    ControllerDevice getController(int id) throws ControllerException;
    
    void release();
    
    void setKeyListener(ControllerKeyListener l);
    
    void setMotionListener(StickListener l);
    
    void setConnectionListener(ControllerStateListener l);
    
    void setStateListener(TouchFrameListener l);
    
    void setServiceReadyListener(ServiceReadyListener l);
    
    void setEnabled(boolean isEnabled);
    
    boolean bindService(Context context) throws ControllerException;
    
    boolean connect(Context context, boolean isFullScreen);
    
    boolean dispatchInputEvent(InputEvent event);
    
    void setPaused(boolean isPaused);
    
    boolean isReady();
    
    ControllerStatus getSdkStatus();
    
    void setDebugMode(boolean isDebugInfo);
    
    void setVisible(boolean isVisible);

    boolean isVisible();

    void setMouseShown(boolean shown);
    
    boolean isMouseShown();
    
    void setTouchEnabled(boolean isTouch);
    
    boolean isTouchEnabled() throws ControllerException;
    
    void setLocked(boolean locked);

    ProxyController getService();
    
}
