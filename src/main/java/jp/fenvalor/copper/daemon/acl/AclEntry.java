/*
 * Host access rule: match tests an address, isAllow gives the verdict.
 */
package jp.fenvalor.copper.daemon.acl;

import java.net.InetAddress;

public interface AclEntry {
    public boolean match(InetAddress host);

    public boolean isAllow();
}
