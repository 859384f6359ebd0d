// Stand-in for the outside library's compressor: GZIP.
package jp.kitec.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class CompressData {

	public static byte[] compress(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bos)) {
			out.write(data);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return bos.toByteArray();
	}
}
