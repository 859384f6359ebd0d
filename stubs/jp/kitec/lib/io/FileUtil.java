// Stand-in for the outside library's path helper.
package jp.kitec.lib.io;

public class FileUtil {

	public static String concatPath(String a, String b) {
		return a.endsWith("/") || a.endsWith(java.io.File.separator) ? a + b : a + "/" + b;
	}
}
