// Stand-in for the outside library's unique file names: a stored file is named
// prefix_id + suffix, and the client is given the id.
package jp.kitec.lib.util;

import java.util.UUID;

public class UniqueNameUtil {

	public static class UniqueNameInfo {
		String prefix;
		String id;
		String suffix;
	}

	public static UniqueNameInfo createUniqueNameInfo(String prefix, String suffix) {
		UniqueNameInfo info = new UniqueNameInfo();
		info.prefix = prefix;
		info.id = UUID.randomUUID().toString().replace("-", "");
		info.suffix = suffix;
		return info;
	}

	/** the non-empty parts of prefix, x and seed joined with "_", then suffix */
	public static String createUniqueName(String prefix, String x, String seed, String suffix) {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { prefix, x, seed }) {
			if (!StringUtil.isEmpty(part)) {
				sb.append(sb.length() > 0 ? "_" : "").append(part);
			}
		}
		return sb.append(StringUtil.emptyToZeroString(suffix)).toString();
	}

	public static String createUniqueName(UniqueNameInfo info) {
		return createUniqueName(info.prefix, null, info.id, info.suffix);
	}

	public static String createRequestName(UniqueNameInfo info) {
		return info.id;
	}
}
