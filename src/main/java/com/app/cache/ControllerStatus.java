/*
 * Lets callers set an integer status and ask whether connected.
 */
package com.app.cache;

public interface ControllerStatus {

    void setStatus(int status);

    boolean isConnected();

}
