/*
 * Stand-in for the rendering engine (not in this repository, and not
 * rebuilt): it keeps what it is given, and its plain "rendering" copies the
 * source bytes unchanged into one fragment of the result's builder.
 */
package jp.fenvalor.homare.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import jp.fenvalor.driver.Session;
import jp.fenvalor.driver.messages.MessageHandler;
import jp.fenvalor.driver.progress.ProgressListener;
import jp.fenvalor.driver.results.SingleResult;
import jp.fenvalor.resolver.Source;
import jp.fenvalor.rsr.RandomBuilder;

public class DirectSession implements Session {
    private final Map properties = new HashMap();

    /** URI to ByteArrayOutputStream. */
    private final Map resources = new HashMap();

    private File profileFile;

    private MessageHandler messageHandler;

    private ProgressListener progressListener;

    private SingleResult results;

    private volatile boolean aborted;

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setProfileFile(File profileFile) {
        this.profileFile = profileFile;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setResults(SingleResult results) {
        this.results = results;
    }

    /**
     * @return a stream whose bytes are kept as the resource of that URI.
     */
    public OutputStream sendResource(URI uri, String mimeType,
            String encoding, long length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resources.put(uri, out);
        return out;
    }

    public void transcode(URI uri) throws IOException {
        ByteArrayOutputStream resource = (ByteArrayOutputStream) resources
                .get(uri);
        if (resource != null) {
            render(uri, new ByteArrayInputStream(resource.toByteArray()),
                    resource.size());
            return;
        }
        InputStream in;
        long length;
        try {
            URLConnection conn = uri.toURL().openConnection();
            in = conn.getInputStream();
            length = conn.getContentLengthLong();
        } catch (Exception e) {
            cannotRead(uri);
            in = new ByteArrayInputStream(new byte[0]);
            length = -1;
        }
        try {
            render(uri, in, length);
        } finally {
            in.close();
        }
    }

    public void transcode(Source source) throws IOException {
        render(source.getURI(), source.getInputStream(), -1);
    }

    private void render(URI uri, InputStream in, long length)
            throws IOException {
        aborted = false;
        RandomBuilder builder = results.nextBuilder();
        if (progressListener != null && length != -1) {
            progressListener.sourceLength(length);
        }
        builder.addFragment();
        byte[] buff = new byte[8192];
        long pos = 0;
        while (!aborted) {
            int len;
            try {
                len = in.read(buff);
            } catch (IOException e) {
                cannotRead(uri);
                break;
            }
            if (len == -1) {
                break;
            }
            pos += len;
            if (progressListener != null) {
                progressListener.progress(pos);
            }
            builder.write(0, buff, 0, len);
        }
        builder.finish();
    }

    private void cannotRead(URI uri) {
        if (messageHandler != null) {
            messageHandler.message((short) 12289,
                    new String[] { String.valueOf(uri) });
        }
    }

    public void abort() {
        aborted = true;
    }

    public void reset() {
        properties.clear();
        resources.clear();
        messageHandler = null;
        progressListener = null;
        results = null;
    }

    public void close() {
        reset();
    }
}
