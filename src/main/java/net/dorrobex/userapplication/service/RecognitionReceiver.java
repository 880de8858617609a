/*
 * Handles the activity recognition broadcasts requested in App.onCreate: it tells the shared
 * ServerConnectionBinder to start when the most probable activity is in-vehicle, and to stop for
 * anything else.
 */
package net.dorrobex.userapplication.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import net.dorrobex.userapplication.App;

/** Keeps the connection while the phone is most probably in a vehicle. */
public class RecognitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // extractResult returns null when the intent carries no recognition result, and such
        // broadcasts are ignored.
        if (result == null) {
            return;
        }
        ServerConnectionBinder binder = ((App) context.getApplicationContext()).getServerConnectionBinder();
        // Only the single most probable activity counts, so one update that reads as walking stops
        // it.
        if (result.getMostProbableActivity().getType() == DetectedActivity.IN_VEHICLE) {
            binder.startForRecognition();
        } else {
            binder.stopForRecognition();
        }
    }
}
