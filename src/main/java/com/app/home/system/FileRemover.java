package com.app.home.system;

import com.b.component.ComponentManager;
import com.ralmelix.core.util.file.FileUtils;

import java.io.File;

/**
 * Removes files on behalf of the desktop helpers (HelperServer), which run without the rights of
 * the service.
 */
public class FileRemover {

	public static FileRemover create(ComponentManager manager) {
		return new FileRemover();
	}

	/**
	 * Removes the file, or the directory and everything below it.
	 * @return true if nothing is left at that path
	 */
	public boolean remove(File file) {
		return FileUtils.deleteTree(file);
	}
}
