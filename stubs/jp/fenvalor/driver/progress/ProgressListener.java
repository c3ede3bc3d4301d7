/*
 * Stand-in for the maker's driver API (not in this repository): told how
 * far the source has been read.
 */
package jp.fenvalor.driver.progress;

public interface ProgressListener {
    public void sourceLength(long srcLength);

    public void progress(long srcPos);
}
