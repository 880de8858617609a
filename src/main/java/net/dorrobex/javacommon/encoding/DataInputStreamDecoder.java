/*
 * Implements DataDecoder over any InputStream by wrapping it in a DataInputStream, so values are
 * read big-endian, in the layout DataOutputStreamEncoder writes.
 */
package net.dorrobex.javacommon.encoding;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataInputStreamDecoder implements DataDecoder {
    private final DataInputStream in;

    public DataInputStreamDecoder(InputStream in) {
        this.in = new DataInputStream(in);
    }

    @Override
    public int readInt() throws IOException {
        // Throws EOFException if the stream ends before four bytes arrive.
        return in.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return in.readLong();
    }

    @Override
    public double readDouble() throws IOException {
        return in.readDouble();
    }
}
