/*
 * Exposes a user's fixed properties as one raw, untyped Map.
 */
package jp.fenvalor.server.auth;

import java.util.Map;

public interface UserProfile {
	/**
	 * このユーザに固定のプロパティを返します。
	 */
	Map getFixedProperties();
}
