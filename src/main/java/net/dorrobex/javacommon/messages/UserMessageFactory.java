/*
 * Defines the wire type codes that all messages share and builds the two-int messages a user
 * sends: sign-on carries a version, and status carries a tile number.
 */
package net.dorrobex.javacommon.messages;

import java.io.IOException;

import net.dorrobex.javacommon.encoding.DataEncoder;
import net.dorrobex.javacommon.encoding.DataEncodingException;

/** Builds the messages that a user sends: on the wire, the message type, then its int value. */
public class UserMessageFactory {
    /**
     * Each type code is the first int of a message on the wire; UserTileMessage writes TILE_SET
     * and UserActiveMessage writes ACTIVE.
     */
    public static final int SIGN_ON = 1;
    public static final int STATUS = 2;
    public static final int TILE_SET = 3;
    public static final int ACTIVE = 4;

    public Message signOn(int version) {
        return new Message(SIGN_ON, version);
    }

    public Message status(int tileNumber) {
        return new Message(STATUS, tileNumber);
    }

    public static class Message {
        public final int type;
        public final int value;

        Message(int type, int value) {
            this.type = type;
            this.value = value;
        }

        /**
         * Through DataOutputStreamEncoder this writes 8 bytes; for example, status(7) writes the
         * int 2 and then the int 7.
         */
        public void writeTo(DataEncoder encoder) throws IOException, DataEncodingException {
            encoder.writeInt(type);
            encoder.writeInt(value);
        }

        @Override
        public String toString() {
            return "Message{type=" + type + ", value=" + value + '}';
        }
    }
}
