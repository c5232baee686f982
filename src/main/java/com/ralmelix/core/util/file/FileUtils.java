package com.ralmelix.core.util.file;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtils {

	/**
	 * Deletes the file, or the directory with everything below it. Symbolic links are deleted,
	 * not followed.
	 * @return true if nothing is left at that path
	 */
	public static boolean deleteTree(File file) {
		File[] children = java.nio.file.Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		return file.delete() || !file.exists();
	}
}
