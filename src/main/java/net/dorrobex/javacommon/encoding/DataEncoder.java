/*
 * Writes int, long and double values, in call order, to some binary destination.
 */
package net.dorrobex.javacommon.encoding;

import java.io.IOException;

public interface DataEncoder {
    void writeInt(int value) throws IOException;

    void writeLong(long value) throws IOException;

    void writeDouble(double value) throws IOException;
}
