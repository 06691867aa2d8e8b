package com.zalnotor.utils;

import java.io.File;
import java.io.FileWriter;

public class FileUtils {
	/**
	 * Appends the line to log.txt in the temporary folder (the app's cache folder on Android).
	 */
	public static void logInFile(String line) {
		try {
			// The file is opened in append mode and closed for each line; a failure is only
			// printed.
			FileWriter writer = new FileWriter(new File(System.getProperty("java.io.tmpdir"), "log.txt"), true);
			writer.write(line + "\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
