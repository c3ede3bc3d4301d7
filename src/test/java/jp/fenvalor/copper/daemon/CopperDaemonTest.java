/*
 * Starts two real daemons on free local ports through CopperDaemon.main and checks the CTIP/1.0
 * exchange from the client side. One daemon checks a users file holding alice, and the other uses
 * one password plus an allow list of 127.0.0.1. Each request writes the protocol line, a PLAIN
 * auth property and the given packets, then reads response packets until a zero length or the end
 * of stream. Tests compare the sequence of packet kinds and the collected data.
 */
package jp.fenvalor.copper.daemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.fenvalor.driver.messages.MessageCodeUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopperDaemonTest {
    private static final String PREFIX = "jp.fenvalor.copper.daemon.";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** A daemon that checks a users file, and one with a password and an allow list. */
    private static int usersPort, passwordPort;

    @BeforeClass
    public static void startDaemons() throws Exception {
        File users = tmp.newFile("users");
        FileUtils.writeStringToFile(users, "alice:"
                + Base64.encodeBase64String(DigestUtils.md5("secret")) + "\n",
                "ISO-8859-1");
        usersPort = start("users", users.getPath());
        passwordPort = start("password", "secret", "allow", "127.0.0.1");
    }

    /**
     * Settings come as name and value pairs, each name taken after the jp.fenvalor.copper.daemon.
     * prefix.
     */
    private static int start(String... settings) throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        System.setProperty(PREFIX + "port", String.valueOf(port));
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(PREFIX + settings[i], settings[i + 1]);
        }
        Thread daemon = new Thread() {
            public void run() {
                try {
                    CopperDaemon.main(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A daemon thread, so the accept loop that never returns does not keep the test JVM alive.
        daemon.setDaemon(true);
        daemon.start();
        // Makes up to 101 connection attempts 50 ms apart, about five seconds in all, and rethrows
        // the last failure.
        for (int i = 0;; ++i) {
            try {
                new Socket(InetAddress.getLoopbackAddress(), port).close();
                break;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        // Clearing waits until a connection succeeds, because main reads all its properties before
        // it opens the server socket; clearing all four keeps the first daemon's users setting
        // from reaching the second.
        for (String name : new String[] { "port", "users", "password", "allow" }) {
            System.clearProperty(PREFIX + name);
        }
        return port;
    }

    /** Strings (null allowed) and byte arrays, as the packet's payload. */
    private static byte[] packet(int type, Object... parts) throws IOException {
        // Builds one frame: an int32 length counting the type byte and payload, the type byte,
        // then the parts. A String is an int16 UTF-8 byte count and the bytes, null is the count
        // -1, and a byte array is written raw; packet(5) gives the five bytes 0 0 0 1 5.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.write((byte[]) part);
            } else if (part == null) {
                out.writeShort(-1);
            } else {
                byte[] b = ((String) part).getBytes("UTF-8");
                out.writeShort(b.length);
                out.write(b);
            }
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        new DataOutputStream(packet).writeInt(payload.size() + 1);
        packet.write(type);
        payload.writeTo(packet);
        return packet.toByteArray();
    }

    /**
     * Collects one response: the kinds in order, the progress value of each data packet and all
     * data bytes joined.
     */
    private static class Response {
        /** "kind:text" for a message, "add", "data" for a run of data packets, then "END" or "EOF". */
        final List<String> packets = new ArrayList<String>();

        final List<Integer> progress = new ArrayList<Integer>();

        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /**
     * Expects the first response packet not to be data, since a data packet compares with the last
     * recorded kind; every test expects a message first.
     */
    private static Response request(int port, String userAndPassword,
            byte[]... packets) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            OutputStream out = socket.getOutputStream();
            // The newline ends the line that serve reads before it hands the rest, from the auth
            // packet on, to the processor.
            out.write("CTIP/1.0 UTF-8\n".getBytes("ISO-8859-1"));
            // The auth value is "PLAIN:" followed by the user, a newline and the password, as the
            // tests pass them.
            out.write(packet(1, "ctip.auth", "PLAIN:" + userAndPassword));
            for (byte[] p : packets) {
                out.write(p);
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Response r = new Response();
            while (true) {
                int len;
                try {
                    len = in.readInt();
                } catch (EOFException e) {
                    r.packets.add("EOF");
                    return r;
                }
                // A zero length is the normal end, recorded as END; a closed stream is recorded as
                // EOF instead.
                if (len == 0) {
                    r.packets.add("END");
                    return r;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                DataInputStream b = new DataInputStream(
                        new ByteArrayInputStream(body));
                int type = b.readByte();
                // A message packet holds a kind byte, then the text as an int16 byte count and
                // UTF-8 bytes; kind and text are joined, as in "1:OK".
                if (type == 3) {
                    int kind = b.readByte();
                    byte[] text = new byte[b.readShort()];
                    b.readFully(text);
                    r.packets.add(kind + ":" + new String(text, "UTF-8"));
                } else if (type == 4) {
                    assertEquals(0, b.readInt());
                    r.progress.add(b.readInt());
                    r.data.write(body, 9, len - 9);
                    // Consecutive data packets record a single "data" kind, so the kinds do not
                    // depend on how the daemon splits its output.
                    if (!r.packets.get(r.packets.size() - 1).equals("data")) {
                        r.packets.add("data");
                    }
                } else {
                    r.packets.add(type == 1 ? "add" : "type " + type);
                }
            }
        } finally {
            socket.close();
        }
    }

    /**
     * Expected text of a kind 2 message with the given code and one argument, as MessageCodeUtils
     * formats it.
     */
    private static String message(int code, String arg) {
        return "2:" + MessageCodeUtils.toString((short) code, new String[] { arg });
    }

    @Test
    public void convertsAMainDocumentSentInSeveralDataPackets() throws IOException {
        // Bytes 0 to 255 repeating, 3000 long, split at 1000 and 2500 into three data packets of
        // unequal size.
        byte[] doc = new byte[3000];
        for (int i = 0; i < doc.length; ++i) {
            doc[i] = (byte) i;
        }
        Response r = request(usersPort, "alice\nsecret",
                packet(3, "doc.bin", "application/octet-stream", null),
                packet(4, Arrays.copyOfRange(doc, 0, 1000)),
                packet(4, Arrays.copyOfRange(doc, 1000, 2500)),
                packet(4, Arrays.copyOfRange(doc, 2500, 3000)), packet(5));
        assertEquals(Arrays.asList("1:OK", "add", "data", "END"), r.packets);
        assertArrayEquals(doc, r.data.toByteArray());
        // The last progress value equals the total byte count, and no value goes down.
        assertEquals(3000, r.progress.get(r.progress.size() - 1).intValue());
        for (int i = 1; i < r.progress.size(); ++i) {
            assertTrue(r.progress.get(i - 1) <= r.progress.get(i));
        }
    }

    @Test(timeout = 10000)
    public void aDataPacketOutsideADocumentIsSkipped() throws IOException {
        // The stray data packet comes before any document and must leave no trace in the output.
        Response r = request(usersPort, "alice\nsecret",
                packet(4, "stray".getBytes("UTF-8")),
                packet(3, "doc.txt", "text/plain", null),
                packet(4, "body".getBytes("UTF-8")), packet(5));
        assertEquals(Arrays.asList("1:OK", "add", "data", "END"), r.packets);
        assertEquals("body", r.data.toString("UTF-8"));
    }

    @Test
    public void wrongPasswordGetsBadAndNothingMore() throws IOException {
        // A rejected login gets a BAD message, and the connection closes without END.
        assertEquals(Arrays.asList("3:BAD", "EOF"),
                request(usersPort, "alice\nwrong", packet(5)).packets);
    }

    @Test
    public void ctipMainNamesASentResourceOrAFile() throws IOException {
        // First the main names a resource sent earlier in the same request, then a file URI that
        // the daemon reads itself.
        Response r = request(usersPort, "alice\nsecret",
                packet(2, "res.txt", "text/plain", "UTF-8"),
                packet(4, "resource".getBytes("UTF-8")),
                packet(1, "ctip.main", "res.txt"), packet(5));
        assertEquals(Arrays.asList("1:OK", "add", "data", "END"), r.packets);
        assertEquals("resource", r.data.toString("UTF-8"));

        File file = tmp.newFile("file.txt");
        FileUtils.writeStringToFile(file, "from a file", "UTF-8");
        r = request(usersPort, "alice\nsecret",
                packet(1, "ctip.main", file.toURI().toString()), packet(5));
        assertEquals(Arrays.asList("1:OK", "add", "data", "END"), r.packets);
        assertEquals("from a file", r.data.toString("UTF-8"));
        // One progress report of 11, the byte length of "from a file".
        assertEquals(Arrays.asList(11), r.progress);
    }

    @Test
    public void sizeLimitOrAMainThatIsNoURIEndsTheConnectionWithAMessage()
            throws IOException {
        // A 4-byte size limit with a 10-byte document ends in the message for code 12292 with
        // argument 4 and a closed connection, with no END.
        Response r = request(usersPort, "alice\nsecret",
                packet(1, "output.size-limit", "4"),
                packet(3, "doc.txt", "text/plain", null),
                packet(4, "0123456789".getBytes("UTF-8")), packet(5));
        assertEquals(Arrays.asList("1:OK", "add", message(12292, "4"), "EOF"),
                r.packets);

        // A main value that is not a URI gets the message for code 12298 right after OK.
        r = request(usersPort, "alice\nsecret", packet(1, "ctip.main", "no uri"),
                packet(5));
        assertEquals(Arrays.asList("1:OK", message(12298, "no uri"), "EOF"),
                r.packets);
    }

    @Test
    public void passwordAndAllowList() throws IOException {
        // The password daemon accepts user "user" with the right password but rejects alice, even
        // with the password of alice from the users file.
        assertEquals(Arrays.asList("1:OK", "EOF"),
                request(passwordPort, "user\nsecret", packet(5)).packets);
        assertEquals(Arrays.asList("3:BAD", "EOF"),
                request(passwordPort, "alice\nsecret", packet(5)).packets);

        Socket refused = new Socket(InetAddress.getLoopbackAddress(),
                passwordPort, InetAddress.getByName("127.0.0.2"), 0);
        try {
            assertEquals(-1, refused.getInputStream().read());
        } finally {
            refused.close();
        }
    }
}
