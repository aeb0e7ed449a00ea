/*
 * Extracts every entry of a zip file into folderPath, keeping each entry's relative path.
 * Directory entries become folders. File entries are copied through MyConst.copyFile, which closes
 * both streams, and the ZipFile is closed in finally.
 */
package com.zalrivex.app.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipHelper {

	/**
	 * 解压 zip 文件到指定目录
	 */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File outFile = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// Parent folders are created here because a file entry can appear without a
				// separate directory entry before it.
				outFile.getParentFile().mkdirs();
				MyConst.copyFile(zf.getInputStream(entry), new FileOutputStream(outFile));
			}
		} finally {
			zf.close();
		}
	}
}
