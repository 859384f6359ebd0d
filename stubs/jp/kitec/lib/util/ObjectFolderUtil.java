// Stand-in for the outside library's folder search helpers.
package jp.kitec.lib.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.kitec.lib.util.tree.ObjectFolder;
import jp.kitec.lib.util.tree.ObjectNode;

public class ObjectFolderUtil {

	/** every folder of that name below folder, at any depth, in document order */
	public static Collection<ObjectFolder> findChildFolders(ObjectFolder folder, String name) {
		return findChildFolders(folder, Integer.MAX_VALUE, name);
	}

	/** the same down to depth levels (1 = direct children) */
	public static Collection<ObjectFolder> findChildFolders(ObjectFolder folder, int depth, String name) {
		List<ObjectFolder> result = new ArrayList<ObjectFolder>();
		collect(folder, depth, name, result);
		return result;
	}

	private static void collect(ObjectFolder folder, int depth, String name, List<ObjectFolder> result) {
		if (depth <= 0) {
			return;
		}
		for (ObjectFolder child : folder.getFolders()) {
			if (child.getName().equals(name)) {
				result.add(child);
			}
			collect(child, depth - 1, name, result);
		}
	}

	public static ObjectNode findChildNode(ObjectFolder folder, String name) {
		return folder.findNode(name);
	}
}
