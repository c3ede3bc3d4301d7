/*
 * Stand-in for the rendering engine's property table (not in this
 * repository): only the property that the code reads.
 */
package jp.fenvalor.homare.ua.props;

import jp.fenvalor.driver.messages.MessageHandler;

public final class UAProps {
    /** The largest output in bytes. */
    public static final UAProps OUTPUT_SIZE_LIMIT = new UAProps(
            "output.size-limit");

    public final String name;

    private UAProps(String name) {
        this.name = name;
    }

    /**
     * @return the value as a number; a value that is no number is reported
     *         through the handler and means no limit.
     */
    public long getLong(String value, MessageHandler mh) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            mh.message((short) 8193, new String[] { name, value });
            return Long.MAX_VALUE;
        }
    }
}
