/*
 * Returns the external storage root as a File built from its path string.
 */
package com.quaravel.campussecret.utils;

import android.os.Environment;

import java.io.File;

public class FileHelper {
	
	public static File getOutputMediaDirectory() {
		return new File(Environment.getExternalStorageDirectory()
				.getPath());
	}
}
