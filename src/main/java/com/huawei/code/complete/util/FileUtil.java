/*
 * Canonical-path helper that turns an IOException into an IllegalArgumentException carrying the
 * original cause.
 */
package com.huawei.code.complete.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	static String getAbsolutePath(File file){
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid file object passed", e);
		}
	}
}
