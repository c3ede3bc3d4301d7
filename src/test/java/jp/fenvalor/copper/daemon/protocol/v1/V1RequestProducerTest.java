/*
 * Feeds V1RequestProducer frames built in memory and checks each packet type's fields, then the
 * joining of data packets by V1RequestProducerInputStream. Frames are appended in order to one
 * shared buffer, and producer reads a snapshot of it, so every packet must be written before
 * producer is called.
 */
package jp.fenvalor.copper.daemon.protocol.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class V1RequestProducerTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /**
     * Writes the strings as int16 UTF-8 byte counts with -1 for null, then the raw data, behind an
     * int32 length that counts the type byte.
     */
    private void packet(int type, String[] strings, byte[] data)
            throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        for (int i = 0; i < strings.length; ++i) {
            if (strings[i] == null) {
                out.writeShort(-1);
            } else {
                byte[] b = strings[i].getBytes("UTF-8");
                out.writeShort(b.length);
                out.write(b);
            }
        }
        out.write(data);
        DataOutputStream packet = new DataOutputStream(bytes);
        packet.writeInt(payload.size() + 1);
        packet.writeByte(type);
        payload.writeTo(packet);
    }

    private V1RequestProducer producer() {
        return new V1RequestProducer("UTF-8", new ByteArrayInputStream(
                bytes.toByteArray()));
    }

    @Test
    public void readsEachPacketType() throws IOException {
        // The two non-ASCII chars take three UTF-8 bytes each, so the value's length field reads
        // 17 for its 13 chars.
        packet(1, new String[] { "ctip.auth", "PLAIN:user\nパス" }, new byte[0]);
        packet(1, new String[] { "output.type", null }, new byte[0]);
        packet(2, new String[] { "a.css", "text/css", null }, new byte[0]);
        // Its frame length is 4: the type byte plus the 3 content bytes.
        packet(4, new String[0], "p{}".getBytes("UTF-8"));
        packet(3, new String[] { "index.html", "text/html", "UTF-8" },
                new byte[0]);
        packet(5, new String[0], new byte[0]);

        V1RequestProducer request = producer();
        request.next();
        assertEquals(1, request.getType());
        assertEquals("ctip.auth", request.getName());
        assertEquals("PLAIN:user\nパス", request.getValue());
        request.next();
        assertEquals("output.type", request.getName());
        // A string length of -1 comes back as null.
        assertNull(request.getValue());
        request.next();
        assertEquals(2, request.getType());
        assertEquals("a.css", request.getURI());
        assertEquals("text/css", request.getMimeType());
        assertNull(request.getEncoding());
        // the data packet's content is skipped when not read
        request.next();
        assertEquals(4, request.getType());
        request.next();
        assertEquals(3, request.getType());
        assertEquals("index.html", request.getURI());
        assertEquals("text/html", request.getMimeType());
        assertEquals("UTF-8", request.getEncoding());
        request.next();
        assertEquals(5, request.getType());
    }

    @Test
    public void streamReadsContentOverSeveralDataPacketsUpToTheNextPacket()
            throws IOException {
        packet(3, new String[] { "index.html", "text/html", "UTF-8" },
                new byte[0]);
        packet(4, new String[0], "<html>".getBytes("UTF-8"));
        // An empty data packet between two others must be passed over without ending the stream.
        packet(4, new String[0], new byte[0]);
        packet(4, new String[0], "本文</html>".getBytes("UTF-8"));
        packet(5, new String[0], new byte[0]);

        V1RequestProducer request = producer();
        // Two next calls leave the first data packet current; a stream built while the body packet
        // was current would read nothing, as it reads only while the type is 4.
        request.next();
        request.next();
        V1RequestProducerInputStream in = new V1RequestProducerInputStream(
                request);
        byte[] content = IOUtils.toByteArray(in);
        // 6 bytes of "<html>" plus 13 for the rest make 19 bytes, which the progress must match.
        assertEquals("<html>本文</html>", new String(content, "UTF-8"));
        assertEquals(content.length, in.getProgress());
        // Once at the end, further reads keep returning -1 and the end packet stays current.
        assertEquals(-1, in.read());
        assertEquals(5, request.getType());
    }
}
