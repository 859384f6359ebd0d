// Stand-in for the outside library's file I/O helpers.
package jp.kitec.lib.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileIOUtil {

	public static void bytesToFile(File file, byte[] data) {
		try {
			Files.write(file.toPath(), data);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static void read(File file, OutputStream out) throws IOException {
		Files.copy(file.toPath(), out);
	}

	public static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ex) {
			//ignore
		}
	}
}
