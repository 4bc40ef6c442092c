/*
 * Packs files or a directory tree into a ZIP archive and unpacks archives back to disk with
 * java.util.zip. Archiving opens a ZipOutputStream and feeds it through addFile and addFolder,
 * which recurse and share copyStream; closing the stream finishes the archive. Unpacking walks the
 * ZipFile entries, resolves each name through entryFile, creates directories and writes file
 * contents through unzipFileEntry. The public methods log any exception and report the outcome as
 * a boolean.
 */
package com.fennenia.frameworkV3.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

	// Extracts only the first file entry of the archive to outPath
	public static boolean unarchiveFile(String inPath, String outPath) {
		try (ZipFile zipFile = new ZipFile(inPath)) {
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				// Directory entries are skipped, and outPath names the output file itself; an
				// archive with no file entries returns false.
				if (!entry.isDirectory()) {
					unzipFileEntry(zipFile, entry, outPath);
					return true;
				}
			}
		} catch (Exception e) {
			Log.e("ZipHelper", "Error extracting file " + inPath + ": " + e);
		}
		return false;
	}

	public static void addFile(ZipOutputStream zos, String zipPath, File file) throws Exception {
		InputStream in = new FileInputStream(file);
		ZipEntry entry = new ZipEntry(zipPath);
		// putNextEntry closes any entry still open, so addFile calls can follow one another on the
		// same stream.
		zos.putNextEntry(entry);
		copyStream(in, zos);
		in.close();
	}

	public static void addFolder(ZipOutputStream zos, String zipPath, File folder) throws Exception {
		// check the folder for files
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				addFile(zos, zipPath + "/" + file.getName(), file);
			} else if (file.isDirectory()) {
				addFolder(zos, zipPath + "/" + file.getName(), file);
			}
		}
	}

	public static boolean archiveFiles(String[] inPaths, String outPath) {
		try {
			FileOutputStream out = new FileOutputStream(outPath);
			ZipOutputStream zos = new ZipOutputStream(out);
			// Entries use only the base name, so two inputs with the same name give a duplicate
			// entry, which putNextEntry rejects with an exception, making the result false.
			for (int i = 0; i < inPaths.length; i++) {
				File file = new File(inPaths[i]);
				addFile(zos, file.getName(), file);
			}
			// Complete the ZIP file
			zos.close();
			return true;
		} catch (Exception e) {
			Log.e("ZipHelper", "Error archiveFiles " + outPath + ": " + e);
			return false;
		}
	}

	public static boolean archiveDirectory(String inPath, String outPath) {
		try {
			File in = new File(inPath);
			if (!in.exists()) {
				return false;
			}
			FileOutputStream out = new FileOutputStream(outPath);
			ZipOutputStream zos = new ZipOutputStream(out);
			// Entry names start with the folder's own name, e.g. inPath "/data/logs" holding
			// a/b.txt gives "logs/a/b.txt".
			addFolder(zos, in.getName(), in);
			zos.close();
			return true;
		} catch (Exception e) {
			Log.e("ZipHelper", "Error archiveDirectory " + outPath + ": " + e);
			return false;
		}
	}

	public static boolean unarchiveDirectory(String inPath, String outPath) {
		try (ZipFile zipFile = new ZipFile(inPath)) {
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory()) {
					File file = entryFile(outPath, entry.getName());
					createDirectory(file);
				} else {
					// File names go through entryFile too, and unzipFileEntry creates parents
					// because archives need not list directory entries.
					unzipFileEntry(zipFile, entry, entryFile(outPath, entry.getName()).getPath());
				}
			}
			return true;
		} catch (Exception e) {
			Log.e("ZipHelper", "Error extracting file " + inPath + ": " + e);
			return false;
		}
	}

	static void unzipFileEntry(ZipFile zipFile, ZipEntry entry, String out) throws IOException {
		File outputFile = new File(out);
		if (!outputFile.getParentFile().exists()) {
			createDirectory(outputFile.getParentFile());
		}
		BufferedInputStream bufIn = new BufferedInputStream(zipFile.getInputStream(entry));

		BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(outputFile));

		copyStream(bufIn, bufOut);
		bufOut.close();
		bufIn.close();
	}

	private static File entryFile(String outPath, String name) throws IOException {
		// Both paths are canonical, so ".." segments and symbolic links are resolved before the
		// comparison.
		File base = new File(outPath).getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling like "/out2" from matching base "/out"; name
		// "../x" under "/out" becomes "/x" and throws.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.getPath().equals(basePath) && !file.getPath().startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return file;
	}

	private static void createDirectory(File file) {
		if (!file.exists()) {
			if (!file.mkdirs()) {
				// This unchecked exception reaches the callers' catch blocks, so the public
				// methods return false.
				throw new RuntimeException("Can't create directory " + file);
			}
		} else {
			Log.d("ZipHelper", "Exists directory: " + file.getName());
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		while (true) {
			int readCount = in.read(buffer);
			// read with a non-empty buffer returns at least one byte or -1 at end of stream, which
			// ends the loop.
			if (readCount <= 0) {
				break;
			}
			out.write(buffer, 0, readCount);
		}
	}
}
