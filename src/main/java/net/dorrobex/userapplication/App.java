/*
 * Creates the one ServerConnectionBinder that the receivers fetch from the application context,
 * and asks activity recognition to send its results to RecognitionReceiver about once a minute.
 */
package net.dorrobex.userapplication;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;

import net.dorrobex.userapplication.service.RecognitionReceiver;
import net.dorrobex.userapplication.service.ServerConnectionBinder;

public class App extends Application {
    /**
     * 60 * 1000 ms is 60 seconds, passed as the requested detection interval.
     */
    private static final long RECOGNITION_INTERVAL_MS = 60 * 1000;

    private ServerConnectionBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any receiver's onReceive, so the binder exists before a
        // receiver asks for it.
        binder = new ServerConnectionBinder(this);
        PendingIntent recognized = PendingIntent.getBroadcast(this, 0, new Intent(this, RecognitionReceiver.class), 0);
        ActivityRecognition.getClient(this).requestActivityUpdates(RECOGNITION_INTERVAL_MS, recognized);
    }

    public ServerConnectionBinder getServerConnectionBinder() {
        return binder;
    }
}
