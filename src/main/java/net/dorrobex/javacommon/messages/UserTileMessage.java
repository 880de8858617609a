/*
 * Holds a tile set's id and tiles and writes them as the TILE_SET code, the id, the tile count and
 * then each tile's number and bounds, the layout that UserMessageDecoder reads.
 */
package net.dorrobex.javacommon.messages;

import java.io.IOException;
import java.util.List;

import net.dorrobex.javacommon.encoding.DataEncoder;

/** The tile set that the server answers a sign-on with: its id and its numbered lat/lng boxes. */
public class UserTileMessage {
    private final long id;
    private final List<Tile> tiles;

    public UserTileMessage(long id, List<Tile> tiles) {
        this.id = id;
        // The list is stored as given, not copied, so later changes the caller makes show through
        // getTiles().
        this.tiles = tiles;
    }

    public long getId() {
        return id;
    }

    public List<Tile> getTiles() {
        return tiles;
    }

    public void writeTo(DataEncoder encoder) throws IOException {
        encoder.writeInt(UserMessageFactory.TILE_SET);
        encoder.writeLong(id);
        // The count comes before the tiles so the decoder knows how many tiles to read.
        encoder.writeInt(tiles.size());
        for (Tile tile : tiles) {
            encoder.writeInt(tile.number);
            encoder.writeDouble(tile.minLat);
            encoder.writeDouble(tile.minLng);
            encoder.writeDouble(tile.maxLat);
            encoder.writeDouble(tile.maxLng);
        }
    }

    public static class Tile {
        public final int number;
        public final double minLat, minLng, maxLat, maxLng;

        public Tile(int number, double minLat, double minLng, double maxLat, double maxLng) {
            this.number = number;
            this.minLat = minLat;
            this.minLng = minLng;
            this.maxLat = maxLat;
            this.maxLng = maxLng;
        }

        public boolean contains(double lat, double lng) {
            // The bounds are half-open, with min inclusive and max exclusive, so a point on a
            // shared edge falls in only one of two adjacent tiles; for example, lat 10.0 lies in
            // [10, 20) but not in [0, 10).
            return lat >= minLat && lat < maxLat && lng >= minLng && lng < maxLng;
        }
    }
}
