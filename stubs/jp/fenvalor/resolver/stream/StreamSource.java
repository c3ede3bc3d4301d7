/*
 * Stand-in for the maker's source resolver API (not in this repository): a
 * source read from a stream. The stand-in engine does not interpret the
 * type and encoding.
 */
package jp.fenvalor.resolver.stream;

import java.io.InputStream;
import java.net.URI;

import jp.fenvalor.resolver.Source;

public class StreamSource implements Source {
    private final URI uri;

    private final InputStream in;

    public StreamSource(URI uri, InputStream in, String mimeType,
            String encoding) {
        this.uri = uri;
        this.in = in;
    }

    public URI getURI() {
        return uri;
    }

    public InputStream getInputStream() {
        return in;
    }
}
