/*
 * Implements DataEncoder over any OutputStream by wrapping it in a DataOutputStream, which writes
 * big-endian: 4 bytes per int, 8 per long and 8 per double, as its IEEE 754 bits.
 */
package net.dorrobex.javacommon.encoding;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataOutputStreamEncoder implements DataEncoder {
    private final DataOutputStream out;

    public DataOutputStreamEncoder(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    @Override
    public void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    @Override
    public void writeLong(long value) throws IOException {
        out.writeLong(value);
    }

    @Override
    public void writeDouble(double value) throws IOException {
        out.writeDouble(value);
    }
}
