// Stand-in for the outside library's folder reader: the XML of a stream, read as XMLManager reads it.
package jp.kitec.lib.dao;

import java.io.IOException;
import java.io.InputStream;

import jp.kitec.lib.io.AbstFile;
import jp.kitec.lib.io.FileIOUtil;
import jp.kitec.lib.util.tree.ObjectFolder;
import jp.kitec.lib.util.xml.XMLManager;

public class ObjectFolderDao {
	private InputStream mInput;

	public void setInput(InputStream input) {
		mInput = input;
	}

	public ObjectFolder load() {
		AbstFile file = new AbstFile();
		try {
			file.setData(mInput.readAllBytes());
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		} finally {
			FileIOUtil.close(mInput);
		}
		XMLManager manager = new XMLManager();
		manager.load(file);
		return manager.getTree();
	}
}
