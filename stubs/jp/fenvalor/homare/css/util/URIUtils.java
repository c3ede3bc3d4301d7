/*
 * Stand-in for the rendering engine's URI helper (not in this repository).
 */
package jp.fenvalor.homare.css.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.BitSet;

import org.apache.commons.codec.net.URLCodec;

public final class URIUtils {
    /** The characters that a URI holds as they are. */
    private static final BitSet URI_CHARS = new BitSet(128);
    static {
        String chars = "-._~:/?#[]@!$&'()*+,;=%";
        for (int c = 0; c < 128; ++c) {
            URI_CHARS.set(c, Character.isLetterOrDigit((char) c)
                    || chars.indexOf(c) != -1);
        }
    }

    private URIUtils() {
    }

    /**
     * Percent-encodes, in the given encoding, each character that a URI
     * cannot hold, and leaves all else, '%' escapes included, as it is.
     */
    public static URI create(String encoding, String uri)
            throws URISyntaxException, UnsupportedEncodingException {
        return new URI(new String(URLCodec.encodeUrl(URI_CHARS,
                uri.getBytes(encoding)), "ISO-8859-1"));
    }
}
