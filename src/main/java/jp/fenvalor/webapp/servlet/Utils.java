/*
 * Static helpers that escape text for HTML, for single-quoted JavaScript strings and for URIs,
 * each returning a new string.
 */
package jp.fenvalor.webapp.servlet;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;

import org.apache.commons.codec.net.URLCodec;

/**
 * Servletから出力する文字列のエスケープ。
 * 
 */
public final class Utils {
	/** URIにそのまま書ける文字。 */
	private static final BitSet URI_CHARS = new BitSet(128);
	static {
		// Together with the ASCII letters and digits, these chars are kept as they are; '%' is
		// among them, which is how existing escapes survive.
		final String chars = "-._~:/?#[]@!$&'()*+,;=%";
		// Only codes below 128 are set, so every byte from 128 up, which covers each UTF-8 byte of
		// a non-ASCII char, gets escaped.
		for (int c = 0; c < 128; ++c) {
			URI_CHARS.set(c, Character.isLetterOrDigit((char) c)
					|| chars.indexOf(c) != -1);
		}
	}

	private Utils() {
	}

	/**
	 * HTMLのテキスト・属性値として出力できるようにします。
	 */
	public static String htmlEscape(final String str) {
		// str must not be null, as its length is read at once.
		final StringBuffer buff = new StringBuffer();
		for (int i = 0; i < str.length(); ++i) {
			final char c = str.charAt(i);
			switch (c) {
			case '&':
				buff.append("&amp;");
				break;
			case '<':
				buff.append("&lt;");
				break;
			case '>':
				buff.append("&gt;");
				break;
			case '"':
				buff.append("&quot;");
				break;
			case '\'':
				buff.append("&#39;");
				break;
			default:
				buff.append(c);
			}
		}
		return buff.toString();
	}

	/**
	 * JavaScriptの文字列リテラル('...')の中に出力できるようにします。
	 */
	public static String jsEscape(final String str) {
		final StringBuffer buff = new StringBuffer();
		for (int i = 0; i < str.length(); ++i) {
			final char c = str.charAt(i);
			switch (c) {
			case '\\':
			case '\'':
			case '"':
				buff.append('\\').append(c);
				break;
			case '\n':
				buff.append("\\n");
				break;
			case '\r':
				buff.append("\\r");
				break;
			default:
				buff.append(c);
			}
		}
		return buff.toString();
	}

	/**
	 * URIに使えない文字(空白、非ASCII文字など)をUTF-8で%エンコードします。 既存の%エスケープはそのまま残します。
	 */
	public static String uriEscape(final String uri) {
		try {
			// Example: "a b/é" becomes "a%20b/%C3%A9", where the space and both UTF-8 bytes of é
			// are escaped and the slash is kept.
			return new String(URLCodec.encodeUrl(URI_CHARS, uri
					.getBytes("UTF-8")), "ISO-8859-1");
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
