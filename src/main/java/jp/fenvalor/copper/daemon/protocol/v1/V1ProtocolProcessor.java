/*
 * Serves one CTIP/1.0 connection. It takes the character encoding from the first line, checks a
 * PLAIN login, and then reads typed request records that set properties, send resources, or supply
 * a document for a DirectSession to convert. The session's output comes back through the
 * ResponseConsumer callbacks, which write it to the client as length-prefixed records. Messages
 * use type byte 3, data uses type byte 4 with a cursor id and progress, and finish writes a zero
 * length as the end marker. Data is buffered per cursor id and flushed when the id changes or the
 * buffer fills; dispose resets the per-connection state.
 */
package jp.fenvalor.copper.daemon.protocol.v1;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import jp.fenvalor.copper.CopperVersion;
import jp.fenvalor.copper.daemon.auth.Authenticator;
import jp.fenvalor.copper.daemon.protocol.ProtocolProcessor;
import jp.fenvalor.copper.daemon.protocol.common.ServerMessageHandler;
import jp.fenvalor.driver.impl.common.TcpUtils;
import jp.fenvalor.driver.messages.MessageCodeUtils;
import jp.fenvalor.driver.messages.MessageHandler;
import jp.fenvalor.driver.progress.Progressive;
import jp.fenvalor.driver.results.SingleResult;
import jp.fenvalor.homare.css.util.URIUtils;
import jp.fenvalor.homare.driver.DirectSession;
import jp.fenvalor.homare.driver.ResponseConsumer;
import jp.fenvalor.homare.ua.props.UAProps;
import jp.fenvalor.resolver.Source;
import jp.fenvalor.resolver.stream.StreamSource;
import jp.fenvalor.rsr.RandomBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class V1ProtocolProcessor implements ResponseConsumer,
        ProtocolProcessor {
    private static final Log LOG = LogFactory
            .getLog(V1ProtocolHandler.class);

    /**
     * Staging buffer for the output bytes of one cursor id; its size caps each data record's
     * payload at 1024 bytes.
     */
    private final byte[] buff = new byte[1024];

    private final DirectSession session = new DirectSession();

    private final File profilesDir;

    /**
     * Total output byte cap; Long.MAX_VALUE means no cap until the size-limit property sets one.
     */
    private long limit = Long.MAX_VALUE;

    private InputStream in;

    private DataOutputStream out;

    /**
     * Charset name taken from the first line. It is used to build resource URIs and to encode
     * outgoing messages.
     */
    private String encoding;

    /**
     * Count of bytes waiting in buff; they belong to cursorId.
     */
    private int bufferLength = 0;

    private int cursorId = 0;

    /**
     * Running total of bytes written, compared against limit.
     */
    private long length = 0;

    /**
     * Source of the progress value stamped into each data record. flush reads it, so it must be
     * set before any data is flushed.
     */
    private Progressive progressive;

    /**
     * Reused one-element argument array for the messages this class raises itself.
     */
    private final String[] args = new String[1];

    public V1ProtocolProcessor(File profilesDir) throws IOException {
        this.profilesDir = profilesDir;

        // Sets the output's producer metadata to the long version string.
        session.setProperty("output.meta.0.name", "producer");
        session.setProperty("output.meta.0.value",
                CopperVersion.INSTANCE.longVersion);
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void process(InputStream in, OutputStream out, String firstLine,
            Authenticator auth) throws IOException {
        this.in = in;
        this.out = new DataOutputStream(out);

        // Everything after the first space is the encoding, so "CTIP/1.0 UTF-8" gives "UTF-8".
        this.encoding = firstLine.substring(firstLine.indexOf(' ') + 1);

        V1RequestProducer request = new V1RequestProducer(encoding, this.in);
        // The first record must be a property record named ctip.auth; anything else ends the
        // connection with an IOException.
        request.next();
        if (request.getType() != 1
                || !"ctip.auth".equals(request.getName())) {
            throw new IOException("不正なリクエスト");
        }

        String authStr = request.getValue();

        boolean authenticated = false;
        // The expected value is "PLAIN:name\npassword". The name runs from after the colon to the
        // first line feed, and the password is the rest. Any other shape, or a null auth, leaves
        // the connection unauthenticated.
        int colon = authStr.indexOf(':');
        String user = "不明";
        if (colon != -1) {
            String method = authStr.substring(0, colon);
            if (method.equals("PLAIN")) {
                int lf = authStr.indexOf('\n');
                if (lf != -1) {
                    user = authStr.substring(colon + 1, lf);
                    String password = authStr.substring(lf + 1);
                    authenticated = auth != null
                            && auth.authenticate(user, password);
                }
            }
        }

        // The reply record has length 4 plus the text, then type byte 3, a status byte (1 for OK,
        // 3 for BAD), a short text length and the text. For example, "OK" is framed with length 6.
        if (authenticated) {
            byte[] bytes = "OK".getBytes("ISO-8859-1");
            this.out.writeInt(bytes.length + 4);
            this.out.writeByte(3);
            this.out.writeByte(1);
            this.out.writeShort(bytes.length);
            this.out.write(bytes);
        } else {
            byte[] bytes = "BAD".getBytes("ISO-8859-1");
            this.out.writeInt(bytes.length + 4);
            this.out.writeByte(3);
            this.out.writeByte(3);
            this.out.writeShort(bytes.length);
            this.out.write(bytes);
            // A failed login ends here, before any profile is set or further record is read.
            return;
        }

        // 処理
        String prop = System.getProperty("jp.fenvalor.driver.default");
        // A profile path in the system property overrides default.properties in the profiles
        // directory.
        File profileFile;
        if (prop != null) {
            profileFile = new File(prop);
        } else {
            profileFile = new File(profilesDir, "default.properties");
        }
        session.setProfileFile(profileFile);
        try {
            MessageHandler messageHandler = new ServerMessageHandler(this);
            session.setMessageHandler(messageHandler);

            // Reads the first record after the login; each case below advances the reader itself
            // before the loop repeats.
            request.next();
            while (true) {
                // Record types: 1 is a name and value pair, 2 is a resource body sent to the
                // session, 3 is a document streamed in for conversion, 4 is skipped, and 5 ends
                // the request. Any other type aborts.
                switch (request.getType()) {
                case 1: {
                    String name = request.getName();
                    // A record without a name is skipped.
                    if (name == null) {
                        request.next();
                        break;
                    }
                    String value = request.getValue();
                    if (value != null) {
                        // The size-limit property sets the byte cap here and, since it is not
                        // ctip.main, is also passed to the session below.
                        if (name.equals(UAProps.OUTPUT_SIZE_LIMIT.name)) {
                            setLimit(UAProps.OUTPUT_SIZE_LIMIT.getLong(value,
                                    messageHandler));
                        }
                        // ctip.main names a URI for the session to fetch and convert. The record
                        // is consumed before conversion starts.
                        if (name.equals("ctip.main")) {
                            request.next();
                            URI uri;
                            try {
                                uri = new URI(value);
                            } catch (URISyntaxException e) {
                                args[0] = value;
                                // An unparsable URI is reported to the client and then aborts the
                                // connection.
                                this.message((short) 12298, args);
                                throw new IOException("不正なURI");
                            }

                            LOG.debug("'" + value + "'を変換します");

                            // Here the session fetches the document itself, so progress comes from
                            // the driver's listener.
                            ProgressiveProgressListener p = new ProgressiveProgressListener();
                            this.setProgressive(p);
                            session.setProgressListener(p);
                            session.setResults(new SingleResult(this));
                            session.transcode(uri);
                        } else {
                            session.setProperty(name, value);
                            request.next();
                        }
                    } else {
                        // A null value is still passed to the session.
                        session.setProperty(name, value);
                        request.next();
                    }
                    break;
                }
                case 2: {
                    String uriStr = request.getURI();
                    URI uri;
                    try {
                        // The URI is resolved with the connection's encoding. On failure the
                        // client is told and "." is used instead, so the body is still read below.
                        uri = URIUtils.create(encoding,uriStr);
                    } catch (URISyntaxException e) {
                        args[0] = uriStr;
                        this.message((short) 8204, args);
                        uri = URI.create(".");
                    }
                    String mimeType = request.getMimeType();
                    // This local hides the field: it is the resource's own encoding, not the
                    // connection's.
                    String encoding = request.getEncoding();
                    request.next();
                    // Reads the body from the following records. Copying drains it into the
                    // session's resource output, which is closed even if the copy fails.
                    InputStream rin = new V1RequestProducerInputStream(request);
                    OutputStream rout = session.sendResource(uri,
                            mimeType, encoding, -1L);
                    try {
                        IOUtils.copy(rin, rout);
                    } finally {
                        rout.close();
                    }
                    break;
                }
                case 3: {
                    String uriStr = request.getURI();
                    URI uri;
                    try {
                        uri = URIUtils.create(encoding,uriStr);
                    } catch (URISyntaxException e) {
                        args[0] = uriStr;
                        this.message((short) 8204, args);
                        uri = URI.create(".");
                    }
                    String mimeType = request.getMimeType();
                    String encoding = request.getEncoding();
                    request.next();
                    V1RequestProducerInputStream min = new V1RequestProducerInputStream(
                            request);
                    // The stream being read serves as the progress source for the data records.
                    this.setProgressive(min);
                    Source source = new StreamSource(uri, min, mimeType,
                            encoding);
                    session.setResults(new SingleResult(this));
                    session.transcode(source);
                    break;
                }
                // Type 4 records are skipped.
                case 4:
                    request.next();
                    break;
                case 5:
                    // Type 5 ends the request; the finally block still resets the session.
                    return;
                default:
                    throw new IOException("不明なデータタイプ");
                }
            }
        } finally {
            // Runs on every exit from the loop, whether normal or by exception.
            session.reset();
        }
    }

    public void setProgressive(Progressive progressive) {
        this.progressive = progressive;
    }

    /**
     * Closing a cursor writes no record. Its pending bytes are flushed when another id writes or
     * when finish runs.
     */
    public void close(int id) throws IOException {
    }

    /**
     * Flushes the pending bytes under the current id, then writes a zero length as the
     * end-of-output marker.
     */
    public void finish() throws IOException {
        flush(cursorId);
        out.writeInt(0);
        out.flush();
    }

    /**
     * Closes both streams, ignoring close errors, and returns the counters, progress source and
     * limit to their initial values. The session and encoding are left as they are.
     */
    public void dispose() {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
            out = null;
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
            in = null;
        }

        cursorId = 0;
        bufferLength = 0;
        progressive = null;
        length = 0;
        limit = Long.MAX_VALUE;
    }

    /**
     * A record of length 1 holding only type byte 1.
     */
    public void addFragment() throws IOException {
        out.writeInt(1);
        out.writeByte(1);
    }

    /**
     * A record of length 5: type byte 2 followed by the four-byte anchor id.
     */
    public void insertFragmentBefore(int anchorId) throws IOException {
        out.writeInt(5);
        out.writeByte(2);
        out.writeInt(anchorId);
    }

    /**
     * The total grows before the check, so a chunk that would pass the cap is rejected whole. For
     * example, with limit 100 and 90 bytes already counted, a 20-byte chunk raises the message and
     * an IOException. Accepted bytes go one at a time through the per-id buffer.
     */
    public void write(int id, byte[] b, int off, int len) throws IOException {
        length += len;
        if (length > limit) {
            args[0] = String.valueOf(limit);
            this.message((short) 12292, args);
            throw new IOException("出力ファイルが大きすぎます。");
        }
        for (int i = 0; i < len; i++) {
            write(id, b[i + off]);
        }
    }

    /**
     * Turns a code and its arguments into text and sends it as a type-3 record. Four codes become
     * prefixed "key:value" texts. One becomes broken-image-uri and is relabeled 4096. Other codes
     * whose top four bits are 1 are dropped, and the rest are formatted by MessageCodeUtils.
     */
    public void message(short messageCode, String[] args) throws IOException {
        String message;
        switch (messageCode) {
        case 4097:
            message = "page-number:" + args[0];
            break;
        case 4098:
            message = "heading-title:" + args[0];
            break;
        case 4099:
            message = "pass-remainder:" + args[0];
            break;
        case 4100:
            message = "annot:" + args[0];
            break;
        case 8209:
            message = "broken-image-uri:" + args[0];
            messageCode = 4096;
            break;
        default: {
            if ((messageCode >> 12) == 1) {
                return;
            }
            message = MessageCodeUtils.toString(messageCode, args);
            break;
        }
        }
        byte[] bytes = TcpUtils.toBytes(message, encoding);
        out.writeInt(bytes.length + 4);
        out.writeByte(3);

        // メッセージコードの上位4ビットを V1 プロトコルのメッセージ種別に変換
        messageCode >>= 12;
        // Top bits 1 map to 4, and any other value n maps to n - 1. For example, 8204 has top bits
        // 2 and is sent with byte 1, while 4097 is sent with byte 4.
        messageCode = (short) (messageCode == 1 ? 4 : messageCode - 1);
        out.writeByte(messageCode);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Flushes first when the buffer is full or the byte belongs to a different cursor id, so each
     * data record carries bytes of one id only.
     */
    private void write(int id, int b) throws IOException {
        if (bufferLength >= buff.length || cursorId != id) {
            flush(id);
        }
        buff[bufferLength++] = (byte) b;
    }

    /**
     * Writes the pending bytes as a record: length 9 plus the payload, type byte 4, the cursor id,
     * the progress as an int, then the bytes. For example, 1024 pending bytes give length 1033.
     * The cursor id switches to newId even when nothing was pending.
     */
    private void flush(int newId) throws IOException {
        if (bufferLength > 0) {
            out.writeInt(bufferLength + 9);
            out.writeByte(4);
            out.writeInt(cursorId);
            // 現在のバッファ以前のprogressを送信
            out.writeInt((int) progressive.getProgress());
            out.write(buff, 0, bufferLength);
            bufferLength = 0;
        }
        cursorId = newId;
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.fenvalor.homare.driver.ResponseConsumer#getPositionInfo()
     */
    public RandomBuilder.PositionInfo getPositionInfo() {
        // Always throws, matching supportsPositionInfo returning false.
        throw new UnsupportedOperationException();
    }

    public boolean supportsPositionInfo() {
        return false;
    }
}
