/*
 * Catch-all access rule that matches every host and carries the allow or deny verdict fixed at
 * construction.
 */
package jp.fenvalor.copper.daemon.acl;

import java.net.InetAddress;

/**
 * @see AclEntry
 */
public class AnyAclEntry implements AclEntry {
    public final boolean allow;

    public AnyAclEntry(boolean allow) {
        this.allow = allow;
    }

    public boolean match(InetAddress host) {
        return true;
    }

    public boolean isAllow() {
        return allow;
    }

    public String toString() {
        return allow ? "Allow *" : "Deny *";
    }
}
