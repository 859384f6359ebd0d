// Stand-in for the outside library's in-memory file.
package jp.kitec.lib.io;

public class AbstFile {
	private byte[] mData;

	public void setData(byte[] data) {
		mData = data;
	}

	public byte[] getData() {
		return mData;
	}
}
