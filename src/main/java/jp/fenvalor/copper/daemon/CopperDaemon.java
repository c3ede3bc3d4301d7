/*
 * Runs a TCP server that is configured once from jp.fenvalor.copper.daemon.* system properties and
 * serves each accepted connection on its own thread. A connection first passes the host allow
 * list. Its first line then picks a protocol handler, whose processor receives the rest of the
 * input, the socket's output and the one shared authenticator. A set password replaces the users
 * file, and a set allow list adds a deny entry after the listed hosts.
 */
package jp.fenvalor.copper.daemon;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import jp.fenvalor.copper.daemon.acl.AclEntry;
import jp.fenvalor.copper.daemon.acl.AnyAclEntry;
import jp.fenvalor.copper.daemon.acl.InetAddressAclEntry;
import jp.fenvalor.copper.daemon.auth.Authenticator;
import jp.fenvalor.copper.daemon.auth.SimpleAuthenticator;
import jp.fenvalor.copper.daemon.auth.UsersFile;
import jp.fenvalor.copper.daemon.auth.UsersFileAuthenticator;
import jp.fenvalor.copper.daemon.protocol.ProtocolHandler;
import jp.fenvalor.copper.daemon.protocol.ProtocolProcessor;
import jp.fenvalor.copper.daemon.protocol.v1.V1ProtocolHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CTIP/1.0 のデーモン。設定はシステムプロパティ jp.fenvalor.copper.daemon.* から読みます。
 */
public class CopperDaemon {
    private static final Log LOG = LogFactory.getLog(CopperDaemon.class);

    private static final String PREFIX = "jp.fenvalor.copper.daemon.";

    /**
     * Scanned in order, and the first entry whose match returns true decides; a host that no entry
     * matches is let through.
     */
    private final AclEntry[] acl;

    private final ProtocolHandler[] handlers;

    private final Authenticator auth;

    private CopperDaemon(AclEntry[] acl, ProtocolHandler[] handlers,
            Authenticator auth) {
        this.acl = acl;
        this.handlers = handlers;
        this.auth = auth;
    }

    public static void main(String[] args) throws Exception {
        // Port 8099 unless the port property parses as an integer.
        int port = Integer.getInteger(PREFIX + "port", 8099).intValue();

        ProtocolHandler handler = new V1ProtocolHandler();
        handler.setProfilesDir(new File(System.getProperty(
                PREFIX + "profiles", "profiles")));

        Authenticator auth;
        // A set password wins over any users file; the authenticator gets the MD5 digest of the
        // password's ISO-8859-1 bytes.
        String password = System.getProperty(PREFIX + "password");
        if (password != null) {
            MessageDigest md = MessageDigest.getInstance("md5");
            auth = new SimpleAuthenticator(md.digest(password
                    .getBytes("ISO-8859-1")));
        } else {
            auth = new UsersFileAuthenticator(new UsersFile(new File(System
                    .getProperty(PREFIX + "users", "users"))));
        }

        List acl = new ArrayList();
        String allow = System.getProperty(PREFIX + "allow");
        if (allow != null) {
            // Hosts are separated by commas, and each is trimmed and resolved here, so an
            // unresolvable name stops main before it listens.
            String[] hosts = allow.split(",");
            for (int i = 0; i < hosts.length; ++i) {
                acl.add(new InetAddressAclEntry(true, InetAddress
                        .getByName(hosts[i].trim())));
            }
            // The deny entry is appended last, so it is consulted only after every listed host's
            // entry has failed to match.
            acl.add(new AnyAclEntry(false));
        } else {
            acl.add(new AnyAclEntry(true));
        }

        final CopperDaemon daemon = new CopperDaemon((AclEntry[]) acl
                .toArray(new AclEntry[acl.size()]),
                new ProtocolHandler[] { handler }, auth);
        ServerSocket server = new ServerSocket(port);
        LOG.info("ポート" + port + "で待機します");
        // One new thread per accepted connection with no upper bound; the loop never ends, so main
        // returns only by an exception.
        while (true) {
            final Socket socket = server.accept();
            new Thread() {
                public void run() {
                    daemon.serve(socket);
                }
            }.start();
        }
    }

    void serve(Socket socket) {
        try {
            try {
                InetAddress host = socket.getInetAddress();
                for (int i = 0; i < acl.length; ++i) {
                    if (acl[i].match(host)) {
                        if (!acl[i].isAllow()) {
                            LOG.info(host + "からの接続を拒否しました: " + acl[i]);
                            return;
                        }
                        // An allowing entry ends the scan, so later entries such as the final deny
                        // are not consulted.
                        break;
                    }
                }

                // The same buffered stream goes on to the processor, so bytes it has read ahead
                // past the first line are not lost.
                InputStream in = new BufferedInputStream(socket
                        .getInputStream());
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                // Reads byte by byte up to, but not including, the first newline or the end of
                // stream; a carriage return before the newline stays in the line.
                for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
                    line.write(b);
                }
                String firstLine = line.toString("ISO-8859-1");
                // The first handler that accepts the line handles the connection; if none does,
                // the socket is just closed.
                for (int i = 0; i < handlers.length; ++i) {
                    if (handlers[i].accepts(firstLine)) {
                        ProtocolProcessor processor = handlers[i]
                                .newProcesor();
                        try {
                            processor.process(in, socket.getOutputStream(),
                                    firstLine, auth);
                        } finally {
                            // Dispose runs even when process throws.
                            processor.dispose();
                        }
                        return;
                    }
                }
            } finally {
                // Reached on every path, including a refused host, so the socket of each
                // connection is closed.
                socket.close();
            }
        } catch (Exception e) {
            // Any failure, including one from closing, is logged with the peer address and ends
            // only this connection's thread.
            LOG.warn(socket.getInetAddress() + "との通信でエラーが発生しました", e);
        }
    }
}
