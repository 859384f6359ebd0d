// Stand-in for the outside library's tree node: a named node holding an object (an element's text).
package jp.kitec.lib.util.tree;

public class ObjectNode {
	private final String mName;
	private final Object mObject;

	public ObjectNode(String name, Object object) {
		mName = name;
		mObject = object;
	}

	public String getName() {
		return mName;
	}

	public Object getObject() {
		return mObject;
	}

	public String getString() {
		return mObject == null ? null : mObject.toString();
	}

	public boolean getBool() {
		return Boolean.parseBoolean(getString());
	}

	public static String getNodeString(ObjectNode node) {
		return node == null ? null : node.getString();
	}
}
