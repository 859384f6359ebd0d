// Stand-in for the outside library's tree folder: a named folder of child folders and nodes.
package jp.kitec.lib.util.tree;

import java.util.ArrayList;
import java.util.List;

public class ObjectFolder {
	private final String mName;
	private final List<ObjectFolder> mFolders = new ArrayList<ObjectFolder>();
	private final List<ObjectNode> mNodes = new ArrayList<ObjectNode>();

	public ObjectFolder(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void add(ObjectFolder folder) {
		mFolders.add(folder);
	}

	public void add(ObjectNode node) {
		mNodes.add(node);
	}

	public List<ObjectFolder> getFolders() {
		return mFolders;
	}

	/** the direct child node of that name, or null */
	public ObjectNode findNode(String name) {
		for (ObjectNode node : mNodes) {
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	public ObjectNode getNode(String name) {
		return findNode(name);
	}
}
