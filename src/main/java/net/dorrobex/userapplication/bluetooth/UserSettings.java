/*
 * Reads and writes the user's choices in one SharedPreferences. Each setter uses commit(), which
 * writes synchronously, so a read or screen that follows sees the new value. Devices are found by
 * scanning every key for the device prefix.
 */
package net.dorrobex.userapplication.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import bolts.Task;

/** The user's choices: recognition, setup done, and the saved devices, each under "device:" + address as "MODE:name". */
public class UserSettings {
    private static final String RECOGNITION = "use_activity_recognition";
    private static final String DONE_SETUP = "done_setup";
    private static final String DEVICE = "device:";

    private final SharedPreferences prefs;

    UserSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean useActivityRecognition() {
        // Unset keys read as false, so recognition stays off and setup stays undone until they are
        // written.
        return prefs.getBoolean(RECOGNITION, false);
    }

    public void setUseActivityRecognition(boolean use) {
        prefs.edit().putBoolean(RECOGNITION, use).commit();
    }

    public boolean isDoneSetUp() {
        return prefs.getBoolean(DONE_SETUP, false);
    }

    public void setDoneSetUp() {
        prefs.edit().putBoolean(DONE_SETUP, true).commit();
    }

    public List<DeviceSettings> getDevices() {
        List<DeviceSettings> devices = new ArrayList<>();
        // Copying into a TreeMap sorts the entries by key, so devices come back ordered by
        // address; each device value is read as a String.
        for (Map.Entry<String, ?> e : new TreeMap<>(prefs.getAll()).entrySet()) {
            if (e.getKey().startsWith(DEVICE)) {
                devices.add(parse(e.getKey().substring(DEVICE.length()), (String) e.getValue()));
            }
        }
        return devices;
    }

    public void saveDevice(DeviceSettings device) {
        // For example, address AA:BB with mode A2DP and name Car is stored under key device:AA:BB
        // with value A2DP:Car, giving one entry per address.
        prefs.edit().putString(DEVICE + device.address(), device.mode() + ":" + device.name()).commit();
    }

    public void removeDevice(DeviceSettings device) {
        prefs.edit().remove(DEVICE + device.address()).commit();
    }

    /** The saved settings for the device's address, else defaultSettings. */
    public Task<DeviceSettings> getSettingForDevice(BluetoothDevice device, DeviceSettings defaultSettings) {
        String saved = prefs.getString(DEVICE + device.getAddress(), null);
        // Task.forResult returns a task that is already complete, so callers can chain on it
        // without waiting.
        return Task.forResult(saved == null ? defaultSettings : parse(device.getAddress(), saved));
    }

    /** The listener is held weakly: the caller keeps it. */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    private static DeviceSettings parse(String address, String value) {
        // Splits at the first colon, so the mode never contains one while the name may; for
        // example, SCO:My:Car gives mode SCO and name My:Car.
        int colon = value.indexOf(':');
        return new DeviceSettings(value.substring(colon + 1), address,
                DeviceSettings.PlayBackMode.valueOf(value.substring(0, colon)));
    }
}
