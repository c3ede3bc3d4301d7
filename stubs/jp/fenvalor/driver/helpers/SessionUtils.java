/*
 * Stand-in for the maker's driver API (not in this repository): shortcuts
 * that set session properties.
 */
package jp.fenvalor.driver.helpers;

import java.util.Iterator;
import java.util.Map;

import jp.fenvalor.driver.Session;

public final class SessionUtils {
    private SessionUtils() {
    }

    public static void setOutputType(Session session, String mimeType) {
        session.setProperty("output.type", mimeType);
    }

    public static void include(Session session, String pattern) {
        session.setProperty("input.include", pattern);
    }

    public static void setProperties(Session session, Map props) {
        for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            session.setProperty((String) e.getKey(), (String) e.getValue());
        }
    }
}
