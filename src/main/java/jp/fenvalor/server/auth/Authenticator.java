/*
 * Defines the plugin type that checks a username and password pair.
 */
package jp.fenvalor.server.auth;

import jp.fenvalor.plugin.Plugin;

public interface Authenticator extends Plugin {
	/**
	 * ユーザ名とパスワードを受け取り、認証に成功した場合はUserProfileを返します。
	 */
	UserProfile authenticate(String username, String password);
}
