/*
 * Forwards Bluetooth ACL connect and disconnect broadcasts, with their device, to the App's shared
 * ServerConnectionBinder as startForDevice and stopForDevice.
 */
package net.dorrobex.userapplication.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorrobex.userapplication.App;

/** Keeps the connection while a saved Bluetooth device is connected. */
public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The application context is the App instance, so every receiver reaches the one binder
        // created in App.onCreate.
        ServerConnectionBinder binder = ((App) context.getApplicationContext()).getServerConnectionBinder();
        // Any other action is ignored.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            binder.startForDevice(device);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            binder.stopForDevice(device);
        }
    }
}
