// Stand-in for a SoftEther VPN server (a server that can't be had in this form): it checks the hub
// and the credentials, hands out one lease and echoes frames, for the native stand-in in
// stubs/native. Frames: type (1 byte), length (4 bytes, big-endian), payload.
// Run: java stubs/server/vpnserver/StandInVpnServer.java --port P --hub H --user U --password W
//        --lease A.B.C.D/N --gateway G --dns D1[,D2]
package vpnserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Accepts connections on the loopback address only, serving each on its own daemon thread that
 * reads frames until end of stream, and ends a session at once on a refused login, an unknown
 * frame type, or a lease, data or keepalive frame that arrives before a successful login.
 */
public final class StandInVpnServer implements AutoCloseable {
    static final int HELLO = 1, AUTH = 2, AUTH_OK = 3, AUTH_FAIL = 4, LEASE_REQ = 5, LEASE = 6,
            DATA = 7, KEEPALIVE = 8;
    /** The refusal codes, as the client reports them. */
    static final int REFUSED_HUB = 3, REFUSED_CREDENTIALS = 4;

    private final String hub, user, password;
    private final byte[] lease;
    private final ServerSocket socket;

    public StandInVpnServer(int port, String hub, String user, String password, String lease,
                            String gateway, String dns) throws IOException {
        this.hub = hub;
        this.user = user;
        this.password = password;
        String[] ipAndPrefix = lease.split("/");
        String[] dnsPair = (dns + ",").split(",");
        int prefix = Integer.parseInt(ipAndPrefix[1]);
        this.lease = ByteBuffer.allocate(20)
                .putInt(ipv4(ipAndPrefix[0]))
                .putInt(prefix == 0 ? 0 : -1 << (32 - prefix))
                .putInt(ipv4(gateway))
                .putInt(dnsPair[0].isEmpty() ? 0 : ipv4(dnsPair[0]))
                .putInt(dnsPair.length > 1 && !dnsPair[1].isEmpty() ? ipv4(dnsPair[1]) : 0)
                .array();
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "vpn-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private static int ipv4(String dotted) {
        int v = 0;
        for (String part : dotted.trim().split("\\.")) v = (v << 8) | Integer.parseInt(part);
        return v;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "vpn-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client;
             DataInputStream in = new DataInputStream(client.getInputStream());
             DataOutputStream out = new DataOutputStream(client.getOutputStream())) {
            boolean authenticated = false;
            while (true) {
                int type = in.read();
                if (type < 0) break;
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                switch (type) {
                    case HELLO -> send(out, HELLO, payload);
                    case AUTH -> {
                        String[] parts = new String(payload, StandardCharsets.UTF_8).split("\0", 3);
                        int refusal = parts.length < 3 || !parts[0].equals(hub) ? REFUSED_HUB
                                : !parts[1].equals(user) || !parts[2].equals(password) ? REFUSED_CREDENTIALS : 0;
                        log("auth hub=" + (parts.length > 0 ? parts[0] : "") + " user=" + (parts.length > 1 ? parts[1] : "")
                                + (refusal == 0 ? " accepted" : " refused (" + refusal + ")"));
                        if (refusal != 0) {
                            send(out, AUTH_FAIL, new byte[] {(byte) refusal});
                            return;
                        }
                        authenticated = true;
                        send(out, AUTH_OK, new byte[0]);
                    }
                    case LEASE_REQ -> {
                        if (!authenticated) return;
                        send(out, LEASE, lease);
                    }
                    // Data and keepalive frames go straight back to their sender, whereas a
                    // SoftEther virtual hub switches frames between the sessions connected to it.
                    case DATA, KEEPALIVE -> {
                        if (!authenticated) return;
                        send(out, type, payload);
                    }
                    default -> {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            log("client gone: " + e.getMessage());
        }
        log("session closed");
    }

    private static void send(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.write(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    private static void log(String line) {
        System.out.println("[server] " + line);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        StandInVpnServer server = new StandInVpnServer(Integer.parseInt(opt.getOrDefault("--port", "5555")),
                opt.getOrDefault("--hub", "VPN"), opt.getOrDefault("--user", "user"),
                opt.getOrDefault("--password", "password"), opt.getOrDefault("--lease", "10.8.0.2/24"),
                opt.getOrDefault("--gateway", "10.8.0.1"), opt.getOrDefault("--dns", "10.8.0.1"));
        log("listening on 127.0.0.1:" + server.port() + " hub=" + server.hub);
        Thread.currentThread().join();
    }
}
