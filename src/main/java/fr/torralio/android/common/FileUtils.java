package fr.torralio.android.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

	/**
	 * Creates the file or truncates it to zero length. Returns true only if the file exists
	 * afterwards.
	 */
	public static boolean createEmptyFile(File file) {
		try {
			new FileOutputStream(file).close();
		}
		catch (IOException e) {
			return false;
		}
		return file.exists();
	}

	/**
	 * Copies the srcFile to the destFile, then deletes the srcFile.
	 * 
	 * @param srcFile
	 * @param destFile
	 * @return true if copy + delete succeed
	 */
	public static boolean moveFile(File srcFile, File destFile) {
		// The source is deleted only after the copy succeeds. If the delete fails, both files
		// remain and the result is false.
		return copyFile(srcFile, destFile) && srcFile.delete();
	}

	/**
	 * Copies the srcFile to the destFile.
	 * 
	 * @param srcFile
	 * @param destFile
	 * @return true if copy succeed
	 */
	@SuppressWarnings("resource")
	public static boolean copyFile(File srcFile, File destFile) {
		try {
			// A missing source, or a destination that is the same file, returns false. Opening the
			// output first would otherwise truncate the source.
			if (srcFile.exists() && !srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
				FileChannel in = null;
				FileChannel out = null;
				try {
					in = new FileInputStream(srcFile).getChannel();
					out = new FileOutputStream(destFile).getChannel();
					out.transferFrom(in, 0, in.size());
				}
				finally {
					// Each close has its own try so one failing cannot skip the other; a channel
					// that never opened is null, and that failure is ignored.
					try {
						in.close();
					}
					catch (Exception ex) {
					}
					try {
						out.close();
					}
					catch (Exception ex) {
					}
				}
				return true;
			}
			return false;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
