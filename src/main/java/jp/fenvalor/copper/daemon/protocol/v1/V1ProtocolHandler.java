/*
 * Claims connections whose first line starts with "CTIP/1.0 " and gives each one a new
 * V1ProtocolProcessor built with the profiles directory set earlier.
 */
package jp.fenvalor.copper.daemon.protocol.v1;

import java.io.File;
import java.io.IOException;

import jp.fenvalor.copper.daemon.protocol.ProtocolHandler;
import jp.fenvalor.copper.daemon.protocol.ProtocolProcessor;

public class V1ProtocolHandler implements ProtocolHandler {
    protected File profilesDir;
    public boolean accepts(String firstLine) {
        return firstLine.startsWith("CTIP/1.0 ");
    }

    public void setProfilesDir(File profilesDir) {
        this.profilesDir = profilesDir;
    }

    /**
     * Passes the directory as it is at call time, which is null if setProfilesDir was never
     * called.
     */
    public ProtocolProcessor newProcesor() throws IOException {
        return new V1ProtocolProcessor(profilesDir);
    }
}
