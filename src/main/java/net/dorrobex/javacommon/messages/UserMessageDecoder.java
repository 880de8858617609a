/*
 * Parses server messages from a DataDecoder: each method first checks the leading type int, then
 * reads the fields in the exact order that the matching writeTo writes them.
 */
package net.dorrobex.javacommon.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorrobex.javacommon.encoding.DataDecoder;
import net.dorrobex.javacommon.encoding.DataEncodingException;

/** Reads the messages that the server sends to a user. */
public class UserMessageDecoder {

    public UserTileMessage getUserTileSetMessage(DataDecoder decoder) throws IOException, DataEncodingException {
        expectType(decoder, UserMessageFactory.TILE_SET);
        long id = decoder.readLong();
        // A count of zero gives an empty tile list; otherwise each tile takes an int number and
        // then four doubles: minLat, minLng, maxLat, maxLng.
        int count = decoder.readInt();
        List<UserTileMessage.Tile> tiles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the five reads happen in wire order.
            tiles.add(new UserTileMessage.Tile(decoder.readInt(), decoder.readDouble(),
                    decoder.readDouble(), decoder.readDouble(), decoder.readDouble()));
        }
        return new UserTileMessage(id, tiles);
    }

    public UserActiveMessage getUserActiveMessage(DataDecoder decoder) throws IOException, DataEncodingException {
        expectType(decoder, UserMessageFactory.ACTIVE);
        return new UserActiveMessage(decoder.readDouble(), decoder.readDouble());
    }

    /**
     * The type int is consumed even on a mismatch; for example, reading 4 where TILE_SET (3) is
     * expected throws DataEncodingException.
     */
    private void expectType(DataDecoder decoder, int type) throws IOException, DataEncodingException {
        int read = decoder.readInt();
        if (read != type) {
            throw new DataEncodingException("expected message type " + type + ", got " + read);
        }
    }
}
