package com.app.cache;

import java.util.List;

/**
 * Receives key bindings and BitUpdate events, keyed by local player id.
 */
public interface InputEventSink {
    public void bind(int wechatKeyId, int localPlayerId, KeyMapping.KeyCombo keyMapping);

    public List getItems(int localPlayId);

    public void addEvent(BitUpdate event);

    public void removeEventItem(BitUpdate event);
    
    public void update(int wechatKeyId, int localPlayId);
}
