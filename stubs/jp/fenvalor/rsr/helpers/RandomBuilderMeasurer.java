/*
 * Stand-in for the maker's output builder API (not in this repository):
 * passes each call on to a builder and counts the bytes written.
 */
package jp.fenvalor.rsr.helpers;

import java.io.IOException;

import jp.fenvalor.rsr.RandomBuilder;

public class RandomBuilderMeasurer implements RandomBuilder {
    private final RandomBuilder builder;

    private long length = 0;

    public RandomBuilderMeasurer(RandomBuilder builder) {
        this.builder = builder;
    }

    public long getLength() {
        return length;
    }

    public void addFragment() throws IOException {
        builder.addFragment();
    }

    public void insertFragmentBefore(int anchorId) throws IOException {
        builder.insertFragmentBefore(anchorId);
    }

    public void write(int id, byte[] b, int off, int len) throws IOException {
        builder.write(id, b, off, len);
        length += len;
    }

    public void close(int id) throws IOException {
        builder.close(id);
    }

    public void finish() throws IOException {
        builder.finish();
    }

    public boolean supportsPositionInfo() {
        return builder.supportsPositionInfo();
    }

    public PositionInfo getPositionInfo() {
        return builder.getPositionInfo();
    }
}
