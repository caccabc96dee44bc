package com.talberel.blutrak.blutraksdk.log;

/**
 * Switch for the SDK's and its BLE library's log output (RaldatroLogger, BlutrakLogger); off by default.
 */
public class LogConfig {

    public static boolean enabled = false;
}
