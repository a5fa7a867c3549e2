package com.starvedia.utility;

import java.io.File;

/** Deletes a file, or a folder with its contents. */
public class Directory {
	public static boolean remove(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) remove(child);
		}
		return file.delete();
	}

	public static boolean remove(String path) {
		return remove(new File(path));
	}
}
