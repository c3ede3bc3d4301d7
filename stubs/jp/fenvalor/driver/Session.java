/*
 * Stand-in for the maker's driver API (not in this repository): the session
 * that a conversion runs through. Only the members that the code calls.
 */
package jp.fenvalor.driver;

import java.io.IOException;
import java.net.URI;

import jp.fenvalor.driver.messages.MessageHandler;
import jp.fenvalor.driver.progress.ProgressListener;
import jp.fenvalor.driver.results.SingleResult;

public interface Session {
    public void setProperty(String name, String value);

    public void setMessageHandler(MessageHandler messageHandler);

    public void setProgressListener(ProgressListener progressListener);

    public void setResults(SingleResult results);

    public void transcode(URI uri) throws IOException;

    public void abort();

    public void close();
}
