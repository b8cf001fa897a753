package com.app.cache;

/**
 * Holds key levels, key flags and one config, all empty at start.
 */
public final class ChannelState {
    int[] keyLevels = null;
    long keyFlags = 0L;
    ChannelConfig config = null;
}
