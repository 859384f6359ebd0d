// Stand-in for the outside library's string helpers.
package jp.kitec.lib.util;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** null becomes the zero-length string */
	public static String emptyToZeroString(String s) {
		return s == null ? "" : s;
	}
}
