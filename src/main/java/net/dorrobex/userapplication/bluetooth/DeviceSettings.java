/*
 * Holds a device's name, address and playback mode as fixed values; it is Serializable so it can
 * travel as an intent extra to EditDeviceActivity.
 */
package net.dorrobex.userapplication.bluetooth;

import java.io.Serializable;

/** A saved Bluetooth device and how alerts are played while it is connected. */
public class DeviceSettings implements Serializable {
    /**
     * The constant order matters: ordinals index the edit screen's radio buttons, and the constant
     * names are stored as text in preferences.
     */
    public enum PlayBackMode { NO_BT, A2DP, SCO }

    private final String name;
    private final String address;
    private final PlayBackMode mode;

    public DeviceSettings(String name, String address, PlayBackMode mode) {
        this.name = name;
        this.address = address;
        this.mode = mode;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    public PlayBackMode mode() {
        return mode;
    }

    @Override
    public String toString() {
        return name + " (" + mode + ")";
    }
}
