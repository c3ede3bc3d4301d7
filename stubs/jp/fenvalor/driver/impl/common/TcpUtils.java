/*
 * Stand-in for the maker's driver API (not in this repository): text to
 * protocol bytes.
 */
package jp.fenvalor.driver.impl.common;

import java.io.UnsupportedEncodingException;

public final class TcpUtils {
    private TcpUtils() {
    }

    public static byte[] toBytes(String str, String encoding)
            throws UnsupportedEncodingException {
        return str.getBytes(encoding);
    }
}
