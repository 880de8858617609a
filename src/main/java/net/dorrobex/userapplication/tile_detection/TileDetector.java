/*
 * Listens for GPS fixes on the main looper, broadcasts each position to holders of a custom
 * permission, and looks the position up in the tile set stored under setId, reporting the first
 * tile that holds it. A missing set or a failed registration reports failure instead. Callers
 * construct it, set the callback, call start(), and call stop() to unregister.
 */
package net.dorrobex.userapplication.tile_detection;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.dorrobex.appslib.util.BRLog;
import net.dorrobex.javacommon.messages.UserTileMessage;
import net.dorrobex.userapplication.message_processing.UserMessageProcessors;
import net.dorrobex.userapplication.tile_detection.models2.TileSetCollection;

/**
 * Follows the phone's location: broadcasts each position and reports the tile of the set that
 * holds it.
 */
public class TileDetector implements LocationListener {
    /**
     * Action of the position broadcast; it carries lat and lng as double extras.
     */
    public static final String MOTORIST_BR = "net.dorrobex.userapplication.tile_detection.TileDetector";
    /**
     * Only receivers holding this permission get the broadcast.
     */
    public static final String PERMISSION = "net.dorrobex.userapplication.LOCATIONS";

    public interface Callbacks {
        void onNewTile(int tileNumber);

        void onFailure();
    }

    private static final BRLog log = new BRLog("TileDetector");

    private final Context context;
    private final long setId;
    /**
     * Stays null until setCallback is called; tile and failure events before then are dropped.
     */
    private Callbacks callback;

    public TileDetector(Context context, long setId) {
        this.context = context;
        this.setId = setId;
    }

    public long getTileSetCollectionId() {
        return setId;
    }

    public void setCallback(Callbacks callback) {
        this.callback = callback;
    }

    public void start() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Requests updates at most every 1000 ms with no minimum distance, delivered on the
            // main thread; a missing permission or provider comes back as a runtime exception.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        } catch (RuntimeException e) {
            log.e("no location updates", e);
            // Posted: the caller sets the callback after start().
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fail();
                }
            });
        }
    }

    public void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Sent before the tile lookup, so positions are broadcast even when no set is stored.
        context.sendBroadcast(new Intent(MOTORIST_BR).putExtra("lat", lat).putExtra("lng", lng), PERMISSION);
        TileSetCollection set = UserMessageProcessors.tileSet(setId);
        // The set is missing when no tile message with this id has been processed, and that
        // reports failure on every fix.
        if (set == null) {
            fail();
            return;
        }
        for (UserTileMessage.Tile tile : set.tiles()) {
            // The first matching tile wins and is reported on every fix, not only when it changes;
            // a point outside all tiles reports nothing.
            if (tile.contains(lat, lng)) {
                if (callback != null) {
                    callback.onNewTile(tile.number);
                }
                return;
            }
        }
    }

    private void fail() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
