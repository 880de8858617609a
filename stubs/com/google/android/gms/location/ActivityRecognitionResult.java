/* Stand-in for Google Play services' activity recognition result: see ActivityRecognition. */
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    static final String EXTRA_TYPE = "detected_activity_type";

    private final DetectedActivity mostProbable;

    private ActivityRecognitionResult(DetectedActivity mostProbable) {
        this.mostProbable = mostProbable;
    }

    /** The result that the intent carries, or null. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!intent.hasExtra(EXTRA_TYPE)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbable;
    }
}
