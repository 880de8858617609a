/*
 * Stand-in for the alert server: TLS on the given port, with the self-signed key that
 * stubs/alertserver.p12 holds (javax.net.ssl.keyStore). It reads an area file: the first line is
 * the tile set's id, each line of five numbers a tile (number, min lat, min lng, max lat, max lng),
 * each line of two a responder (lat lng). It answers a sign-on with the tile set, and each status
 * with an active message for each responder inside that tile.
 */
package alertserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

import net.dorrobex.javacommon.encoding.DataDecoder;
import net.dorrobex.javacommon.encoding.DataEncoder;
import net.dorrobex.javacommon.encoding.DataInputStreamDecoder;
import net.dorrobex.javacommon.encoding.DataOutputStreamEncoder;
import net.dorrobex.javacommon.messages.UserActiveMessage;
import net.dorrobex.javacommon.messages.UserMessageFactory;
import net.dorrobex.javacommon.messages.UserTileMessage;

public class AlertServer extends Thread {
    private final long setId;
    private final List<UserTileMessage.Tile> tiles = new ArrayList<>();
    private final List<UserActiveMessage> responders = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private final ServerSocket server;

    public AlertServer(int port, String areaFile) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(areaFile));
        setId = Long.parseLong(lines.get(0).trim());
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 5) {
                tiles.add(new UserTileMessage.Tile(Integer.parseInt(f[0]), Double.parseDouble(f[1]),
                        Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])));
            } else if (f.length == 2) {
                responders.add(new UserActiveMessage(Double.parseDouble(f[0]), Double.parseDouble(f[1])));
            }
        }
        server = SSLServerSocketFactory.getDefault().createServerSocket(port);
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        new AlertServer(Integer.parseInt(args[0]), args[1]).run();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket client = server.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    /** Stops listening and drops every client. */
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataDecoder in = new DataInputStreamDecoder(new BufferedInputStream(socket.getInputStream()));
            OutputStream os = new BufferedOutputStream(socket.getOutputStream());
            DataEncoder out = new DataOutputStreamEncoder(os);
            while (true) {
                int type = in.readInt();
                int value = in.readInt();
                if (type == UserMessageFactory.SIGN_ON) {
                    new UserTileMessage(setId, tiles).writeTo(out);
                } else if (type == UserMessageFactory.STATUS) {
                    for (UserTileMessage.Tile tile : tiles) {
                        for (UserActiveMessage r : responders) {
                            if (tile.number == value && tile.contains(r.getLatLng().getLat(), r.getLatLng().getLng())) {
                                r.writeTo(out);
                            }
                        }
                    }
                }
                os.flush();
            }
        } catch (IOException gone) {
        }
    }
}
