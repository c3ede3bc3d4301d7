/*
 * Stand-in for the maker's output builder API (not in this repository):
 * keeps each fragment's bytes and, at finish(), writes the fragments to the
 * stream in their order, an inserted one before its anchor.
 */
package jp.fenvalor.rsr.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.fenvalor.rsr.RandomBuilder;

public class RandomAccessFileBuilder implements RandomBuilder {
    private final OutputStream out;

    /** The fragments by id. */
    private final List fragments = new ArrayList();

    /** The fragments in the order of the output. */
    private final List order = new ArrayList();

    public RandomAccessFileBuilder(OutputStream out) {
        this.out = out;
    }

    public void addFragment() {
        order.add(newFragment());
    }

    public void insertFragmentBefore(int anchorId) {
        order.add(order.indexOf(fragments.get(anchorId)), newFragment());
    }

    private ByteArrayOutputStream newFragment() {
        ByteArrayOutputStream fragment = new ByteArrayOutputStream();
        fragments.add(fragment);
        return fragment;
    }

    public void write(int id, byte[] b, int off, int len) {
        ((ByteArrayOutputStream) fragments.get(id)).write(b, off, len);
    }

    public void close(int id) {
    }

    public void finish() throws IOException {
        for (int i = 0; i < order.size(); ++i) {
            ((ByteArrayOutputStream) order.get(i)).writeTo(out);
        }
        out.flush();
    }

    public boolean supportsPositionInfo() {
        return false;
    }

    public PositionInfo getPositionInfo() {
        throw new UnsupportedOperationException();
    }
}
