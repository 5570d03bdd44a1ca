package com.torbevex.neural.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * File and folder helpers.
 */
public class FileUtilities {

	/**
	 * Makes the folder and its parents; true when the folder exists afterwards.
	 */
	public static boolean makeDirectory(String sPath) {
		File oDir = new File(sPath);
		oDir.mkdirs();
		return oDir.isDirectory();
	}

	/**
	 * The number of files in the folder; its subfolders are not counted.
	 */
	public static int countFiles(String sPath, boolean bRecursive) {
		int iFiles = 0;
		File[] oFiles = new File(sPath).listFiles();
		if (oFiles != null) {
			for (int i = 0; i < oFiles.length; i++) {
				if (oFiles[i].isFile()) iFiles++;
			}
		}
		return iFiles;
	}

	/**
	 * @return the properties in the file, or null when it is missing or unreadable
	 */
	public static Properties readFileProperties(String sFileName) {
		Properties oProperties = null;
		try {
			FileInputStream oIn = new FileInputStream(sFileName);
			oProperties = new Properties();
			oProperties.load(oIn);
			oIn.close();
		} catch (Exception e) {
			oProperties = null;
		}
		return oProperties;
	}

	public static boolean saveFileProperties(Properties oProperties, String sFileName, String sComment) {
		try {
			FileOutputStream oOut = new FileOutputStream(sFileName);
			oProperties.store(oOut, sComment);
			oOut.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
