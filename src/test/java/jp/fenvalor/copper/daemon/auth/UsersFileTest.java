/*
 * Round-trips a users file that does not exist yet. Set and save create it, and a fresh UsersFile
 * reads it back for UsersFileAuthenticator. A removal saved later drops only that user.
 */
package jp.fenvalor.copper.daemon.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsersFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingFileIsCreatedBySaveAndReadBack() throws Exception {
        File file = new File(tmp.getRoot(), "users");
        UsersFile users = new UsersFile(file);
        // A missing file gives null for alice instead of failing at construction.
        assertNull(users.getPassword("alice"));
        users.set("alice", "secret");
        users.set("bob", "pw");
        users.save();

        UsersFile read = new UsersFile(file);
        Authenticator auth = new UsersFileAuthenticator(read);
        assertTrue(auth.authenticate("alice", "secret"));
        assertFalse(auth.authenticate("alice", "wrong"));
        assertFalse(auth.authenticate("carol", "secret"));

        read.remove("alice");
        read.save();
        auth = new UsersFileAuthenticator(new UsersFile(file));
        assertFalse(auth.authenticate("alice", "secret"));
        assertTrue(auth.authenticate("bob", "pw"));
    }
}
