/*
 * Starts and stops the bound ServerConnectionService based on two inputs: whether activity
 * recognition is on, and which Bluetooth devices have stored settings. The start and stop methods
 * change this state on the main thread, then call onStateChanged. That method binds the service
 * when it is first needed, refreshes its notification while it stays needed, and stops and unbinds
 * it once nothing needs it. When the binding completes, onServiceConnected starts the service
 * through its LocalBinder and pushes the current state into the notification.
 */
package net.dorrobex.userapplication.service;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import bolts.Continuation;
import bolts.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.dorrobex.appslib.threading.AndroidExecutors;
import net.dorrobex.appslib.util.BRLog;
import net.dorrobex.userapplication.App;
import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.bluetooth.UserSettings;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;

/** {@link android.content.ServiceConnection} for {@link net.dorrobex.userapplication.service.ServerConnectionService}*/
public class ServerConnectionBinder implements ServiceConnection {
    private final BRLog log = new BRLog("ServerConnectionBinder");

    /**
     * Holds only devices whose settings lookup returned non-null settings; a non-empty map is
     * enough to keep the service bound.
     */
    private final Map<BluetoothDevice, DeviceSettings> devices = new HashMap<>();

    /**
     * Runs state changes on the main thread, the same thread as the ServiceConnection callbacks
     * and the ui executor continuation.
     */
    private final Handler ui;
    private boolean activityRecognition;
    /**
     * Set only in onServiceConnected, so it stays null between bindService and the connection
     * callback, and again after unbinding.
     */
    private ServerConnectionService.LocalBinder service;
    private App app;
    private UserSettings settings;

    public ServerConnectionBinder(App app){
        this.app = app;
        this.ui = new Handler(Looper.getMainLooper());
        this.settings = new UserSettingsFactory(app).create();
    }

    public void startForDevice(final BluetoothDevice device){
        log.d("startForDevice:", device);
        // The lookup is asynchronous. The continuation runs on the ui executor so that the map and
        // onStateChanged stay on the main thread. A null result leaves the state unchanged.
        settings.getSettingForDevice(device, null).continueWith(new Continuation<DeviceSettings, Void>() {
            @Override
            public Void then(Task<DeviceSettings> task) throws Exception {
                // A failed lookup faults the continuation's task, which nothing here keeps, so the
                // device is simply not added.
                if (task.isFaulted()) {
                    throw new RuntimeException(task.getError());
                }
                DeviceSettings deviceSettings = task.getResult();
                if (deviceSettings != null) {
                    log.d("found device settings", deviceSettings);
                    // A device already present gets its settings replaced, and the refresh sends
                    // the new set to the notification.
                    devices.put(device, deviceSettings);
                    onStateChanged();
                } else {
                    log.d("no settings found for device");
                }
                return null;
            }
        }, AndroidExecutors.ui());
    }

    public void stopForDevice(final BluetoothDevice device){
        ui.post(new Runnable() {
            @Override
            public void run() {
                log.d("stopForDevice:", device);
                devices.remove(device);
                onStateChanged();
            }
        });

    }

    public void startForRecognition(){
        // When settings disallow recognition, the call does nothing and the flag keeps its value.
        if (settings.useActivityRecognition()) {
            ui.post(new Runnable() {
                @Override
                public void run() {
                    log.d("startForRecognition");
                    activityRecognition = true;
                    onStateChanged();
                }
            });
        }
    }

    public void stopForRecognition(){
        ui.post(new Runnable() {
            @Override
            public void run() {
                log.d("stopForRecognition");
                activityRecognition = false;
                onStateChanged();
            }
        });
    }

    /**
     * For example, recognition off with one device present gives true; recognition off with an
     * empty map gives false.
     */
    private boolean shouldStart(){
        return this.activityRecognition || this.devices.size() > 0 ;
    }

    private void onStateChanged(){
        if (shouldStart()) {
            log.d("shouldStart -> true");
            if (this.service == null) {
                log.d("app.bindService");
                Intent i = new Intent(app, ServerConnectionService.class);
                app.bindService(i, this, Context.BIND_AUTO_CREATE);
            } else{
                // The device settings are copied into a new set, so the service gets a snapshot in
                // which equal settings count once.
                this.service.setNotification(activityRecognition, new HashSet<>(devices.values()));
            }
        } else if (this.service!=null){
            log.d("shouldStart -> false");
            // The service leaves the foreground and drops its notification before the binding is
            // released.
            this.service.stop();

            log.d("app.unbindService");
            try{
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered; it is ignored so the binder reference is still cleared.
                app.unbindService(this);
            }catch(IllegalArgumentException ignore){}

            this.service = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds because the service's onBind returns a LocalBinder.
        this.service = (ServerConnectionService.LocalBinder)service;
        // The state may have ended while the binding was pending.
        if (!shouldStart()) {
            // With the binder now set and nothing wanting the service, onStateChanged takes the
            // stop and unbind branch.
            onStateChanged();
            return;
        }
        // start shows an empty notification, which the next call replaces with the current
        // recognition flag and devices.
        this.service.start();
        this.service.setNotification(activityRecognition, new HashSet<>(devices.values()));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // will restart service
        onStateChanged();
        // Clearing the binder makes the following onStateChanged bind again if the service is still
        // wanted.
        this.service = null;
        onStateChanged();
    }
}
