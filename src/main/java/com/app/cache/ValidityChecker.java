/*
 * Contract for an object that reports whether it is active and its timeout.
 */
package com.app.cache;

public interface ValidityChecker {
    boolean isActive();

    long getTimeout();
}
