/*
 * Checks credentials against the digests held by a UsersFile. An unknown user fails; otherwise the
 * MD5 digest of the password's ISO-8859-1 bytes must equal the stored digest.
 */
package jp.fenvalor.copper.daemon.auth;

import java.security.MessageDigest;

public class UsersFileAuthenticator implements Authenticator {
    private UsersFile usersFile;

    public UsersFileAuthenticator(UsersFile usersFile) {
        this.usersFile = usersFile;
    }

    public boolean authenticate(String user, String password) {
        try {
            byte[] pass = usersFile.getPassword(user);
            // A user stored with an empty digest never matches, because an MD5 digest is never
            // empty.
            if (pass == null) {
                return false;
            }
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] bytes = md.digest(password.getBytes("ISO-8859-1"));
            return MessageDigest.isEqual(pass, bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
