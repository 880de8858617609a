/*
 * Reads int, long and double values one after another from some binary source.
 */
package net.dorrobex.javacommon.encoding;

import java.io.IOException;

public interface DataDecoder {
    int readInt() throws IOException;

    long readLong() throws IOException;

    double readDouble() throws IOException;
}
