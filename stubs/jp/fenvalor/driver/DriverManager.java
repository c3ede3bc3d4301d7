/*
 * Stand-in for the maker's driver API (not in this repository): gives the
 * session for a driver URI. Only copper:direct:, the in-process engine
 * (itself the stand-in DirectSession), is served.
 */
package jp.fenvalor.driver;

import java.io.IOException;
import java.net.URI;

import jp.fenvalor.homare.driver.DirectSession;

public final class DriverManager {
    private DriverManager() {
    }

    public static Session getSession(URI uri) throws IOException {
        if (!"copper:direct:".equals(uri.toString())) {
            throw new IOException("Unsupported driver URI: " + uri);
        }
        return new DirectSession();
    }
}
