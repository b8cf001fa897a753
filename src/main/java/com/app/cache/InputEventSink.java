package com.app.cache;

import java.util.List;

/**
 * Receives key bindings and BitUpdate events, keyed by key bit.
 */
public interface InputEventSink {
    public void notifyCombo(int bit, int action, KeyMapping.KeyCombo keyCombo);

    public List getItems(int bit);

    public void addEvent(BitUpdate event);

    public void sendDelayed(BitUpdate event);
    
    public void cancelDelayed(int bit, int action);
}
