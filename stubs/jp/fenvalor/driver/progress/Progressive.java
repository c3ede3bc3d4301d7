/*
 * Stand-in for the maker's driver API (not in this repository): something
 * whose progress can be asked.
 */
package jp.fenvalor.driver.progress;

public interface Progressive {
    public long getProgress();
}
