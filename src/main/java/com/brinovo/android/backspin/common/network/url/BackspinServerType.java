/*
 * Maps each server environment to a display name and base address; fromName turns a stored name
 * back into a constant.
 */
package com.brinovo.android.backspin.common.network.url;

public enum BackspinServerType {
    DEV("DEV", "https://dev.server.example"),
    QA("QA", "https://qa.server.example"),
    UAT("UAT", "https://uat.server.example"),
    PRD("PRD", "https://live01.server.example"),
    CUSTOM("CUSTOM", "CUSTOM");

    private String mAddress;
    private String mName;

    BackspinServerType(String name, String address) {
        this.mName = name;
        this.mAddress = address;
    }

    /**
     * Case-sensitive scan over all constants; returns null when nothing matches, including for a
     * null name, so callers must check.
     */
    public static BackspinServerType fromName(String name) {
        for (BackspinServerType backspinVersion : values()) {
            if (backspinVersion.getName().equals(name)) {
                return backspinVersion;
            }
        }
        return null;
    }

    public String getAddress() {
        return this.mAddress;
    }

    public String getName() {
        return this.mName;
    }

    @Override
    public String toString() {
        // Returns the address rather than the name, so string concatenation yields the base
        // address.
        return this.mAddress;
    }

}
