// Stand-in for the outside library's file set loader.
package jp.kitec.lib.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class FileSystemUtil {

	/** adds every file below baseDir/subdir whose extension is in ext (null or "*": all), by its path relative to baseDir */
	public static void addFileSystem(FileSystem fs, String baseDir, String subdir, boolean cacheFile, String[] ext) {
		File base = new File(baseDir);
		add(fs, base.toPath().normalize(), subdir == null ? base : new File(base, subdir), cacheFile, ext);
	}

	private static void add(FileSystem fs, Path base, File dir, boolean cacheFile, String[] ext) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				add(fs, base, file, cacheFile, ext);
			} else if (matches(file.getName(), ext)) {
				String path = base.relativize(file.toPath().normalize()).toString().replace(File.separatorChar, '/');
				try {
					fs.add(path, cacheFile, Files.readAllBytes(file.toPath()));
				} catch (IOException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
	}

	private static boolean matches(String name, String[] ext) {
		if (ext == null) {
			return true;
		}
		int dot = name.lastIndexOf('.');
		for (String e : ext) {
			if ("*".equals(e) || (dot >= 0 && e.equalsIgnoreCase(name.substring(dot + 1)))) {
				return true;
			}
		}
		return false;
	}
}
