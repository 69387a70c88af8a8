// Stand-in for the SG2D engine's Java/JNI side, whose native library can't be had: the zip calls
// that RespackManager makes, done with java.util.zip, and its progress dialog.
package com.lanrinex.sg2d.android;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SG2DNative {
	public static class ZipLocalFileInfo {
		public int compressType;
		public long uncompressedSize;
		public int crc32;
	}

	public static class JNIProgressDialog extends ProgressDialog {
		public JNIProgressDialog(Context context, int icon) {
			super(context);
			setProgressStyle(STYLE_HORIZONTAL);
			setIcon(icon);
		}
	}

	public static boolean getZipLocalFileInfo(String archivePath, String entryName, ZipLocalFileInfo info) {
		try(ZipFile zip = new ZipFile(archivePath)) {
			ZipEntry entry = zip.getEntry(entryName);
			if(entry == null)
				return false;
			info.compressType = entry.getMethod();
			info.uncompressedSize = entry.getSize();
			info.crc32 = (int) entry.getCrc();
			return true;
		}catch(Exception e) {
			return false;
		}
	}

	public static boolean uncompressZipFile(String archivePath, String entryName, String targetPath, JNIProgressDialog dialog) {
		try(ZipFile zip = new ZipFile(archivePath)) {
			ZipEntry entry = zip.getEntry(entryName);
			new File(targetPath).getParentFile().mkdirs();
			dialog.setMax((int) (entry.getSize() >> 10) + 1);
			try(InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(targetPath)) {
				byte[] buf = new byte[65536];
				long done = 0;
				for(int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					done += n;
					dialog.setProgress((int) (done >> 10));
				}
			}
			return true;
		}catch(Exception e) {
			return false;
		}
	}
}
