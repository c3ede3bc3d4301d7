/*
 * Joins the contents of consecutive data packets into one stream and counts the bytes it returns
 * as progress. Whenever a packet runs out, including a packet with no content, it advances the
 * producer with next.
 */
package jp.fenvalor.copper.daemon.protocol.v1;

import java.io.IOException;
import java.io.InputStream;

import jp.fenvalor.driver.progress.Progressive;

/**
 * 続くデータパケットの内容を読み込むストリーム。 データ以外のパケットで終わり、そのパケットはV1RequestProducerに残ります。
 */
public class V1RequestProducerInputStream extends InputStream implements
        Progressive {
    private final V1RequestProducer request;

    private final byte[] one = new byte[1];

    private long progress = 0;

    public V1RequestProducerInputStream(V1RequestProducer request) {
        this.request = request;
    }

    public int read() throws IOException {
        // Masks the byte to 0..255 so that no data value collides with -1.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length request returns 0 without touching the producer.
        if (len == 0) {
            return 0;
        }
        while (request.getType() == 4) {
            int read = request.read(b, off, len);
            if (read != -1) {
                progress += read;
                return read;
            }
            request.next();
        }
        return -1;
    }

    public long getProgress() {
        return progress;
    }
}
