/*
 * Keeps a table of user names and password digests loaded from a text file, and exposes the sorted
 * names as a Swing list model. Each line of the file has the form "name:base64digest", and the
 * digest part may be empty. getPassword reloads the file whenever its modification time differs
 * from the one last recorded. set and remove change only memory until save writes the whole table
 * back. One listener is told of every removal, insertion and change so a list view stays in step;
 * getPassword, remove, set and save are synchronized, but the list model accessors are not.
 */
package jp.fenvalor.copper.daemon.auth;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsersFile implements ListModel {
    private static final Log LOG = LogFactory.getLog(UsersFile.class);

    private final File file;

    /**
     * Maps each name to raw digest bytes; an empty array stands for a user with no password.
     */
    private Map userToPassword;

    /**
     * Holds the map's names in sorted order, so binary search can find the row index that list
     * events report.
     */
    private List users;

    private ListDataListener listener;

    /**
     * Modification time of the file as last read or written; -1 forces the next check to reload.
     */
    private long timestamp = -1;

    public UsersFile(File usersFile) {
        this.file = usersFile;
        this.checkFile();
    }

    /**
     * Clears the table, tells the listener the old rows are gone, parses the file, then sorts the
     * names and reports the new rows. Lines without a colon are skipped. A repeated name
     * overwrites its map entry but is added to the list again.
     */
    private void load() throws IOException {
        // The old size is taken before the list is replaced, so the removal event can span the
        // previous rows.
        int len = users == null ? 0 : users.size();
        this.userToPassword = new HashMap();
        this.users = new ArrayList();
        if (listener != null) {
            ListDataEvent e = new ListDataEvent(this,
                    ListDataEvent.INTERVAL_REMOVED, 0, len);
            listener.intervalRemoved(e);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), "ISO-8859-1"));
        try {
            for (String line = in.readLine(); line != null; line = in
                    .readLine()) {
                int colon = line.indexOf(':');
                if (colon != -1) {
                    // The split is at the first colon, so a name cannot contain one; everything
                    // after it is the Base64 digest, and "admin:" gives an empty array.
                    String user = line.substring(0, colon);
                    String password = line.substring(colon + 1);
                    byte[] bytes = password.length() == 0 ? new byte[0]
                            : Base64.decodeBase64(password
                                    .getBytes("iso-8859-1"));
                    userToPassword.put(user, bytes);
                    this.users.add(user);
                }
            }
        } finally {
            in.close();
        }
        // Sorting after the read restores the order that the binary searches in remove and set
        // rely on.
        Collections.sort(this.users);
        if (listener != null) {
            ListDataEvent e = new ListDataEvent(this,
                    ListDataEvent.INTERVAL_ADDED, 0, this.users.size());
            listener.intervalAdded(e);
        }
    }

    /**
     * Reloads only when the file's modification time differs from the recorded one.
     */
    private void checkFile() {
        if (file.lastModified() == timestamp) {
            return;
        }
        // The time is recorded before loading. For a missing file, lastModified returns 0 both now
        // and later, so later calls skip the file until it appears. Because load clears the table
        // before opening the file, a failed read leaves no users.
        this.timestamp = file.lastModified();
        try {
            this.load();
        } catch (IOException e) {
            // 読めなかったファイルは次に読み直す
            if (file.exists()) {
                this.timestamp = -1;
            }
            LOG.error("ユーザーファイルを読み込めません", e);
        }
    }

    /**
     * Returns the stored digest after a possible reload, or null for an unknown name.
     */
    public synchronized byte[] getPassword(String user) {
        this.checkFile();
        return (byte[]) userToPassword.get(user);
    }

    /**
     * Removes the name from the map and the sorted list and reports the vacated row. The file is
     * not touched until save.
     */
    public synchronized void remove(String user) {
        userToPassword.remove(user);
        int i = Collections.binarySearch(users, user);
        users.remove(i);
        if (listener != null) {
            ListDataEvent e = new ListDataEvent(this,
                    ListDataEvent.INTERVAL_REMOVED, i, i);
            listener.intervalRemoved(e);
        }
    }

    /**
     * Stores the MD5 digest of the password's ISO-8859-1 bytes, or an empty array when the
     * password is null. A new name is inserted into the sorted list and reported as added at its
     * sorted index. An existing name keeps its row, which is reported as changed.
     */
    public synchronized void set(String user, String password) {
        try {
            byte[] bytes;
            if (password != null) {
                MessageDigest md = MessageDigest.getInstance("md5");
                bytes = md.digest(password.getBytes("ISO-8859-1"));
            } else {
                bytes = new byte[0];
            }
            boolean added = !userToPassword.containsKey(user);
            userToPassword.put(user, bytes);
            if (added) {
                users.add(user);
                Collections.sort(users);
                if (listener != null) {
                    int i = Collections.binarySearch(users, user);
                    ListDataEvent e = new ListDataEvent(this,
                            ListDataEvent.INTERVAL_ADDED, i, i);
                    listener.intervalAdded(e);
                }
            } else {
                if (listener != null) {
                    int i = Collections.binarySearch(users, user);
                    ListDataEvent e = new ListDataEvent(this,
                            ListDataEvent.CONTENTS_CHANGED, i, i);
                    listener.contentsChanged(e);
                }
            }
        } catch (Exception e) {
            // Digest or encoding failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewrites the whole file from the map in the map's iteration order, not sorted. Each digest
     * is written as Base64, and an empty digest leaves an empty field after the colon.
     */
    public synchronized void save() throws IOException {
        Writer out = new OutputStreamWriter(new BufferedOutputStream(
                new FileOutputStream(file)), "ISO-8859-1");
        try {
            for (Iterator i = userToPassword.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String user = (String) entry.getKey();
                byte[] bytes = (byte[]) entry.getValue();
                out.write(user);
                out.write(':');
                out.write(bytes.length == 0 ? ""
                        : new String(Base64.encodeBase64(bytes), "iso-8859-1"));
                out.write('\n');
            }
        } finally {
            out.close();
        }
        // Recording the new modification time stops the next getPassword from reloading the file
        // just written.
        this.timestamp = file.lastModified();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
     */
    public void addListDataListener(ListDataListener listener) {
        // Only one listener is held; adding another replaces the previous one.
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
     */
    public void removeListDataListener(ListDataListener listener) {
        // Clears the held listener whichever one is passed.
        this.listener = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int index) {
        return users.get(index);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.ListModel#getSize()
     */
    public int getSize() {
        return users.size();
    }
}
