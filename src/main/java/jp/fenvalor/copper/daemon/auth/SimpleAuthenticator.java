/*
 * Single-account check: only the name "user" passes, and only when the MD5 digest of the
 * password's ISO-8859-1 bytes equals the stored digest.
 */
package jp.fenvalor.copper.daemon.auth;

import java.security.MessageDigest;

public class SimpleAuthenticator implements Authenticator {
    private final byte[] password;

    public SimpleAuthenticator(byte[] password) {
        this.password = password;
    }

    public boolean authenticate(String user, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] bytes = md.digest(password.getBytes("ISO-8859-1"));
            return "user".equals(user)
                    && MessageDigest.isEqual(this.password, bytes);
        } catch (Exception e) {
            // Digest or charset failures surface as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
