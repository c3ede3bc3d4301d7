/*
 * Access rule that matches only a host equal to one fixed address and gives the allow or deny
 * verdict it was built with.
 */
package jp.fenvalor.copper.daemon.acl;

import java.net.InetAddress;

public class InetAddressAclEntry implements AclEntry {
    public final boolean allow;

    public final InetAddress address;

    public InetAddressAclEntry(boolean allow, InetAddress pattern) {
        this.allow = allow;
        this.address = pattern;
    }

    /**
     * Equality follows InetAddress.equals, so two objects with the same address match.
     */
    public boolean match(InetAddress host) {
        return address.equals(host);
    }

    public boolean isAllow() {
        return this.allow;
    }

    public String toString() {
        return (this.allow ? "Allow " : "Deny ") + this.address;
    }
}
