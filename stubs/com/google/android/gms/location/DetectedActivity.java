/* Stand-in for Google Play services' detected activity: see ActivityRecognition. */
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;

    private final int type;

    public DetectedActivity(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
