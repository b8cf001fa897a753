/*
 * Records one player's input event and mirrors each field into ConfigStore's key-value storage, so
 * the event can be rebuilt from a Bundle. Each setter writes both the field and an entry under a
 * fixed key (playerOrder, deviceId, eventTime, event_type), and the Bundle constructor reads the
 * same keys back.
 */
package com.app.cache;

import android.os.Bundle;
import android.os.SystemClock;

public abstract class PlayerInputEvent extends ConfigStore {
    protected long eventTime;
    protected int playerOrder;
    protected int deviceId;
    protected int eventType;

    /**
     * Stamps the event with uptime millis, the clock Android input events use; eventType is left
     * at 0 and is not stored.
     */
    public PlayerInputEvent() {
        setEventTime(SystemClock.uptimeMillis());
    }

    public PlayerInputEvent(int playerOrder, int deviceId) {
        this();
        setPlayerOrder(playerOrder);
        setDeviceId(deviceId);
    }

    public PlayerInputEvent(final Bundle bundle) {
        super(bundle);
        // Missing keys read as 0 because Bundle getters default to zero, and a null bundle leaves
        // all four fields at 0.
        if (bundle != null) {
            this.playerOrder = bundle.getInt("playerOrder");
            this.deviceId = bundle.getInt("deviceId");
            this.eventTime = bundle.getLong("eventTime");
            this.eventType = bundle.getInt("event_type");
        }
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
        this.putLong("eventTime", this.eventTime);
    }

    public void setPlayerOrder(int order) {
        this.playerOrder = order;
        this.putInt("playerOrder", this.playerOrder);
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
        this.putInt("event_type", this.eventType);
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
        this.putInt("deviceId", this.deviceId);
    }
}
