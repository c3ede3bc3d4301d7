/*
 * Stand-in for the maker's source resolver API (not in this repository): a
 * document to convert.
 */
package jp.fenvalor.resolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public interface Source {
    public URI getURI();

    public InputStream getInputStream() throws IOException;
}
