/*
 * Holds one latitude/longitude pair and writes it as the ACTIVE type code followed by two doubles,
 * the layout that UserMessageDecoder.getUserActiveMessage reads back.
 */
package net.dorrobex.javacommon.messages;

import java.io.IOException;

import net.dorrobex.javacommon.encoding.DataEncoder;

/** An active responder near the user, at its position. */
public class UserActiveMessage {
    private final LatLng latLng;

    public UserActiveMessage(double lat, double lng) {
        this.latLng = new LatLng(lat, lng);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * The order is fixed: the type int, then lat, then lng, which is 20 bytes through
     * DataOutputStreamEncoder.
     */
    public void writeTo(DataEncoder encoder) throws IOException {
        encoder.writeInt(UserMessageFactory.ACTIVE);
        encoder.writeDouble(latLng.lat);
        encoder.writeDouble(latLng.lng);
    }

    @Override
    public String toString() {
        return "UserActiveMessage{" + latLng.lat + ", " + latLng.lng + '}';
    }

    public static class LatLng {
        private final double lat;
        private final double lng;

        /**
         * The constructor is package-private, so LatLng values are created only inside this
         * package, here by UserActiveMessage's constructor.
         */
        LatLng(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
