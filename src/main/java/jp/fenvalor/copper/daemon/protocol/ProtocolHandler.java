/*
 * Recognizes a protocol from a connection's first line and creates processors that use a profiles
 * directory.
 */
package jp.fenvalor.copper.daemon.protocol;

import java.io.File;
import java.io.IOException;

public interface ProtocolHandler {
    public boolean accepts(String firstLine);

    public void setProfilesDir(File profilesDir);

    public ProtocolProcessor newProcesor() throws IOException;
}
