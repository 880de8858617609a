/* Stand-in for Google Play services' activity recognition client: see ActivityRecognition. */
package com.google.android.gms.location;

import android.app.PendingIntent;

public class ActivityRecognitionClient {
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        ActivityRecognition.registered = callbackIntent;
    }
}
