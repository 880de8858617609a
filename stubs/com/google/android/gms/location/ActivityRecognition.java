/*
 * Stand-in for Google Play services' activity recognition, which needs the Play services app's
 * activity sensor. It keeps the PendingIntent that the app registers; detect() plays Play services.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ActivityRecognition {
    static PendingIntent registered;

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }

    /** Sends a detected activity through the registered PendingIntent, as Play services would. */
    public static void detect(Context context, int activityType) throws PendingIntent.CanceledException {
        registered.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_TYPE, activityType));
    }
}
