package net.dorrobex.userapplication.tile_detection.models2;

import java.util.List;

import net.dorrobex.javacommon.messages.UserTileMessage;

/** The tiles that the server watches, under the id of their set. */
public class TileSetCollection {
    private final long id;
    private final List<UserTileMessage.Tile> tiles;

    public TileSetCollection(long id, List<UserTileMessage.Tile> tiles) {
        this.id = id;
        this.tiles = tiles;
    }

    public long id() {
        return id;
    }

    public List<UserTileMessage.Tile> tiles() {
        return tiles;
    }
}
