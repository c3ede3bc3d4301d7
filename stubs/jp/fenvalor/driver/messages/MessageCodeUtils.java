/*
 * Stand-in for the maker's driver API (not in this repository): the message
 * texts. The table holds only the codes that are raised here. The upper four
 * bits of a code are its kind: 1 information, 2 warning, 3 error, 4 fatal.
 */
package jp.fenvalor.driver.messages;

import java.text.MessageFormat;

public final class MessageCodeUtils {
    private MessageCodeUtils() {
    }

    /**
     * @return the java.text.MessageFormat pattern of the code.
     */
    public static String getFormat(short code) {
        switch (code) {
        case 8193:
            return "Invalid value of {0}: {1}";
        case 8204:
            return "Invalid resource URI: {0}";
        case 12289:
            return "Cannot read the source: {0}";
        case 12292:
            return "The output exceeds the size limit of {0} bytes";
        case 12298:
            return "Invalid URI: {0}";
        default:
            throw new IllegalArgumentException("Unknown message code: " + code);
        }
    }

    public static String toString(short code, String[] args) {
        return MessageFormat.format(getFormat(code), args);
    }
}
