package net.dorrobex.javacommon.encoding;

/** Data that can be read but does not form the expected message. */
public class DataEncodingException extends Exception {
    public DataEncodingException(String message) {
        super(message);
    }
}
