// Stand-in for the BLE manager library the plug-in uses (FastBle), built on Android's Bluetooth API.
package com.clj.fastble.exception;

/** A failure: a code and a description. */
public class BleException {
    private final int code;
    private final String description;

    /**
     * Built directly here; FastBle's BleException is abstract.
     */
    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BLE failure {code=" + code + ", description=" + description + "}";
    }
}
