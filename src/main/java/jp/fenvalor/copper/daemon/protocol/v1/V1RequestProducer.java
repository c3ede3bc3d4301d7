/*
 * Parses the request stream one packet per next call and keeps the latest fields for the getters.
 * A data packet's content stays in the stream for read. Whatever content read leaves unconsumed is
 * skipped at the start of the following next, so callers may move on without draining it.
 */
package jp.fenvalor.copper.daemon.protocol.v1;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * CTIP/1.0 のリクエストを1パケットずつ読み込みます。
 * <p>
 * パケットは int32 の長さ(タイプ以降のバイト数)、タイプ(1バイト)、内容からなります。 文字列は int16
 * のバイト数(-1はnull)とリクエストのエンコーディングのバイト列です。
 * </p>
 * <ul>
 * <li>1: プロパティ(名前, 値)</li>
 * <li>2: リソース(URI, MIME型, エンコーディング)、3: 本体(同じ)。内容はデータパケットで続きます。</li>
 * <li>4: データ(内容のバイト列)</li>
 * <li>5: 終了</li>
 * </ul>
 */
public class V1RequestProducer {
    private final String encoding;

    private final DataInputStream in;

    private int type;

    /**
     * Each field keeps its value until a packet of its own kind replaces it, so a resource packet
     * leaves name and value from an earlier property packet in place.
     */
    private String name, value, uri, mimeType, contentEncoding;

    /** データパケットの未読のバイト数。 */
    private int remainder = 0;

    public V1RequestProducer(String encoding, InputStream in) {
        this.encoding = encoding;
        this.in = new DataInputStream(in);
    }

    public void next() throws IOException {
        IOUtils.skipFully(in, remainder);
        remainder = 0;
        // The length counts the type byte, and only data packets use it; for type 5 or any other
        // value, only the type byte is read.
        int length = in.readInt();
        type = in.readByte();
        switch (type) {
        case 1:
            name = readString();
            value = readString();
            break;
        case 2:
        case 3:
            uri = readString();
            mimeType = readString();
            contentEncoding = readString();
            break;
        case 4:
            // Content length is the packet length minus the type byte, so "p{}" in a packet of
            // length 4 leaves 3 bytes to read.
            remainder = length - 1;
            break;
        }
    }

    /**
     * 現在のデータパケットの内容を読み込みます。
     *
     * @return 読み込んだバイト数。パケットの終わりでは-1。
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // Also -1 after any non-data packet, since next resets remainder to zero.
        if (remainder == 0) {
            return -1;
        }
        // Never asks for more than the packet still holds, so a read cannot run into the next
        // packet's header.
        len = in.read(b, off, Math.min(len, remainder));
        if (len == -1) {
            throw new EOFException();
        }
        remainder -= len;
        return len;
    }

    private String readString() throws IOException {
        // A byte count in the request encoding, not a char count, so a string holds at most 32767
        // bytes.
        short len = in.readShort();
        if (len == -1) {
            return null;
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, encoding);
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getURI() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return contentEncoding;
    }
}
