/*
 * Extracts a zip archive into a target folder while reporting progress. The constructor makes sure
 * the target folder exists. unzip then reads entries in order, creates folders and writes files,
 * passing a progress value to the caller's setProgressMethod after each file. Each entry is first
 * checked with _isInsideLocation against the canonical target path and is skipped with a log
 * message when it would land outside.
 */
package com.lorrelin.utility;

import android.util.Log;

import com.lorrelin.file.FilesUnPack;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	public final String TAG = "Decompress";
	private String _zipFile;
	private String _location;
	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;

		// An empty name makes _dirChecker create the target folder itself.
		_dirChecker("");
	}

	/**
	 * Returns false when the archive could not be read or a file not written, so the unpack is
	 * incomplete.
	 */
	public boolean unzip(FilesUnPack.setInfoProgress method) {
		FileInputStream fin = null;
		ZipInputStream zin = null;
		BufferedOutputStream bufout = null;
		try {
			fin = new FileInputStream(_zipFile);
			// On a file stream, available() gives the remaining bytes. Dividing by 1024 here gives
			// the total in KB.
			double zipFileSize = fin.available()/1024.0;
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			double currentFileSize = 0;

			while ((ze = zin.getNextEntry()) != null) {
				// getCompressedSize returns -1 when unknown, so such entries add 1.
				currentFileSize += Math.abs(ze.getCompressedSize());
				
				if (ze.isDirectory()) {
					if (_isInsideLocation(_location + ze.getName())) {
						_dirChecker(ze.getName());
					} else {
						Log.e(TAG, "Skipping entry outside target folder: " + ze.getName());
					}
					zin.closeEntry();
					continue;
				}
				// A file's parent folders must already exist, usually from an earlier directory
				// entry. Otherwise opening the output throws and unzip returns false.
				String outPath = _location + "/"+ ze.getName();
				if (!_isInsideLocation(outPath)) {
					Log.e(TAG, "Skipping entry outside target folder: " + ze.getName());
					zin.closeEntry();
					continue;
				}
				byte[] buffer = new byte[1024];
				FileOutputStream fout = new FileOutputStream(outPath);
				bufout = new BufferedOutputStream(fout);
				int c;				

				while ((c = zin.read(buffer)) != -1) {
					bufout.write(buffer, 0, c);	
										
				}
				zin.closeEntry();
				bufout.close();
				fout.close();

				// unpacking covers a fifth of the overall progress
				double a = currentFileSize / 1024;
				a = a * 100;
				a = a / zipFileSize;
				a = a * 2;
				a = a / 10;

				// Worked example: for a 2048 KB archive after 1048576 compressed bytes, 1024 KB ×
				// 100 / 2048 = 50, then × 2 / 10 = 10.
				int decimalValueProgressInt = (int)a;
				method.setProgressMethod(decimalValueProgressInt);
			}

			zin.close();
			fin.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		} finally {
			_closeQuietly(bufout);
			_closeQuietly(zin);
			_closeQuietly(fin);
		}

	}

	private void _closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}

	private boolean _isInsideLocation(String path) throws IOException {
		// Canonical paths resolve ".." parts and symbolic links before the comparison.
		String base = new File(_location).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The added separator keeps a sibling such as /out2 from matching the base /out. A target
		// equal to the base itself is also accepted.
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(basePrefix);
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
