/*
 * Stand-in for the maker's driver API (not in this repository): receives
 * the messages of a conversion.
 */
package jp.fenvalor.driver.messages;

public interface MessageHandler {
    public void message(short messageCode, String[] args);
}
