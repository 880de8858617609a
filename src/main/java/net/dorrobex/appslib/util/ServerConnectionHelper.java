package net.dorrobex.appslib.util;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/** Opens TLS connections to one server, trusted as the platform trusts it. */
public class ServerConnectionHelper {
    private final String host;
    private final int port;

    public ServerConnectionHelper(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Socket createSSLConnection() throws IOException {
        return SSLSocketFactory.getDefault().createSocket(host, port);
    }
}
