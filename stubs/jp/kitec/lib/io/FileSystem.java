// Stand-in for the outside library's file set. getTransData writes: int count, then per file
// UTF path (relative, '/'-separated), boolean cache flag, int length, bytes.
package jp.kitec.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSystem {
	private record Entry(String path, boolean cache, byte[] data) {}

	private List<Entry> mFiles = new ArrayList<Entry>();

	void add(String path, boolean cache, byte[] data) {
		mFiles.add(new Entry(path, cache, data));
	}

	public byte[] getTransData() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bos);
			os.writeInt(mFiles.size());
			for (Entry file : mFiles) {
				os.writeUTF(file.path());
				os.writeBoolean(file.cache());
				os.writeInt(file.data().length);
				os.write(file.data());
			}
			os.flush();
			return bos.toByteArray();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void releaseFileSystem() {
		mFiles.clear();
	}
}
