package com.app.cache;

/**
 * Holds key codes, a timestamp and one sample, all empty at start.
 */
public final class SensorSnapshot {
    int[] keyCodes = null;
    long timestamp = 0L;
    ChannelConfig sample = null;
}
