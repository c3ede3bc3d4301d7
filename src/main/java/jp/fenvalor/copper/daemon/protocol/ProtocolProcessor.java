/*
 * Handles one connection: process runs the exchange over the given streams, message reports a
 * coded notice with its arguments, and dispose releases resources.
 */
package jp.fenvalor.copper.daemon.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.fenvalor.copper.daemon.auth.Authenticator;

public interface ProtocolProcessor {
    public void process(InputStream in, OutputStream out, String firstLine,
            Authenticator auth) throws IOException;

    public void message(short messageCode, String[] args) throws IOException;

    public void dispose() throws IOException;
}
