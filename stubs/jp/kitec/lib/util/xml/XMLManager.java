// Stand-in for the outside library's XML reader: the document element becomes the root folder,
// an element with child elements a folder, an element with only text a node holding that text.
package jp.kitec.lib.util.xml;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jp.kitec.lib.io.AbstFile;
import jp.kitec.lib.util.tree.ObjectFolder;
import jp.kitec.lib.util.tree.ObjectNode;

public class XMLManager {
	private ObjectFolder mTree;

	public void load(AbstFile file) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(file.getData())).getDocumentElement();
			mTree = toFolder(root);
		} catch (Exception ex) {
			throw new IllegalArgumentException("xml parse failure", ex);
		}
	}

	public ObjectFolder getTree() {
		return mTree;
	}

	private static ObjectFolder toFolder(Element element) {
		ObjectFolder folder = new ObjectFolder(element.getTagName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element child = (Element) n;
			if (child.getElementsByTagName("*").getLength() > 0) {
				folder.add(toFolder(child));
			} else {
				folder.add(new ObjectNode(child.getTagName(), child.getTextContent()));
			}
		}
		return folder;
	}
}
