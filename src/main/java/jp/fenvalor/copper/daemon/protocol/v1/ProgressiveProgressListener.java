/*
 * Records the latest source position reported by the driver so that it can be read back as the
 * current progress.
 */
package jp.fenvalor.copper.daemon.protocol.v1;

import jp.fenvalor.driver.progress.ProgressListener;
import jp.fenvalor.driver.progress.Progressive;

class ProgressiveProgressListener implements Progressive, ProgressListener {
    /**
     * Starts at zero, so progress reads 0 until the first report.
     */
    long srcPos = 0;

    /*
     * (non-Javadoc)
     *
     * @see jp.fenvalor.driver.progress.ProgressListener#sourceLength(long)
     */
    public void sourceLength(long srcLength) {
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.fenvalor.driver.progress.Progressive#getProgress()
     */
    public long getProgress() {
        return this.srcPos;
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.fenvalor.driver.progress.ProgressListener#progress(long)
     */
    public void progress(long srcPos) {
        // Each report replaces the previous value; the total length is ignored.
        this.srcPos = srcPos;
    }
}
