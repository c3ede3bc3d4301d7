/*
 * Declares a user profile contract: fixed properties, a traffic check, and paired
 * format-bracketing calls.
 */
package jp.fenvalor.homare.driver.auth;

import java.util.Map;

/**
 * ユーザープロファイル。このクラスの利用側では各メソッドの呼び出しは必ず対になるようにすること。<br>
 * このクラスのメソッドで例外をスローさせてはならない。
 * 
 */
public interface UserProfile {
	Map getFixedProperties();

	boolean checkTraffic();

	void beginFormat();

	/**
	 * Closes the bracket opened by beginFormat; the length is passed as a long.
	 */
	void endFormat(long dataLength);
}
