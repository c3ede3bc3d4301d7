/*
 * Stand-in for the maker's output builder API (not in this repository): a
 * builder that gets its output as fragments, numbered from 0 in the order
 * they are added, and written in any order.
 */
package jp.fenvalor.rsr;

import java.io.IOException;

public interface RandomBuilder {
    /** Where the builder stands; no stand-in gives one. */
    public interface PositionInfo {
    }

    public void addFragment() throws IOException;

    public void insertFragmentBefore(int anchorId) throws IOException;

    public void write(int id, byte[] b, int off, int len) throws IOException;

    public void close(int id) throws IOException;

    public void finish() throws IOException;

    public boolean supportsPositionInfo();

    public PositionInfo getPositionInfo();
}
