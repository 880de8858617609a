package net.dorrobex.appslib.util.location_finders;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/** Checks that a location provider is on, and offers the system location settings when none is. */
public class GoogleLocationSettingsHelper {
    private final Context context;

    public GoogleLocationSettingsHelper(Context context) {
        this.context = context;
    }

    /** Blocks until the settings are known. */
    public Result getLocationSettings() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return new Result(null);
        }
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        return new Result(PendingIntent.getActivity(context, 0, settings, 0));
    }

    /** Nothing is held open between checks. */
    public void disconnect() {
    }

    public static class Result {
        private final PendingIntent resolution;

        Result(PendingIntent resolution) {
            this.resolution = resolution;
        }

        /** The intent that lets the user turn location on, or null when it is on. */
        public PendingIntent getResolutionIntent() {
            return resolution;
        }
    }
}
