// Stand-in for the outside library's file set. getTransData writes: int count, then per file
// UTF path (relative, '/'-separated), boolean cache flag, int length, bytes.
package jp.kitec.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSystem {
	private List<Object[]> mFiles = new ArrayList<Object[]>();

	void add(String path, boolean cache, byte[] data) {
		mFiles.add(new Object[] { path, cache, data });
	}

	public byte[] getTransData() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bos);
			os.writeInt(mFiles.size());
			for (Object[] file : mFiles) {
				byte[] data = (byte[]) file[2];
				os.writeUTF((String) file[0]);
				os.writeBoolean((Boolean) file[1]);
				os.writeInt(data.length);
				os.write(data);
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
