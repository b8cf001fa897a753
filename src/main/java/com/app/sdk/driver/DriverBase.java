package com.app.sdk.driver;

/**
 * Base type of the driver plug-ins that DriverLoader instantiates from nibiru_libs.config.
 */
public abstract class DriverBase {
}
