/*
 * Contract for checking a user name and password pair.
 */
package jp.fenvalor.copper.daemon.auth;

public interface Authenticator {
    public boolean authenticate(String user, String password);
}
