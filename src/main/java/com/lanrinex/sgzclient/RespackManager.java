/*
 * Finds or prepares a location for the read-only disk common.sfd and extracts it from the app's
 * own package archive when needed. getReadOnlyDiskInstallLocationWithOptions asks SG2DNative
 * whether the archive holds the entry. If it does not, the method returns an existing copy in
 * external storage or the files directory. If it does, it returns an in-package path or the first
 * directory with enough free space. installReadOnlyDisk consumes that path: it compares it against
 * a sidecar .crc file and re-extracts on a background thread when the size or checksum differ.
 * Results reach the initer through complete or reportError, except where an Error is thrown on the
 * calling thread.
 */
package com.lanrinex.sgzclient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sg2d.android.SG2DNative;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RespackManager {
	private Context mContext;
	
	
	public RespackManager(Context context) {
		mContext = context;
	}
	public File getCacheDir() {
		return mContext.getCacheDir();
	}
	public File getDataDir() {
		return mContext.getFilesDir();
	}
	public String getReadOnlyDiskInstallLocation() {
		return getReadOnlyDiskInstallLocationWithOptions(false);
	}
	public String getReadOnlyDiskInstallLocationWithOptions(boolean forceExtract) {
		String diskFilePath;
        Log.d(TAG,"getReadOnlyDiskInstallLocationWithOptions: 1");
		diskFilePath = "lanrinex/sgz/common.sfd";
		PackageManager pm = mContext.getPackageManager();
		try {
			// The result is relative and gets appended to a storage directory's path, e.g. the
			// files directory plus "/lanrinex/<packageName>/common.sfd".
			diskFilePath = "/lanrinex/" + pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).packageName + "/common.sfd";
		}catch(PackageManager.NameNotFoundException e) {
			Log.d(TAG,"getReadOnlyDiskLocation:" + e.getMessage());
		}
		// Order gives external storage priority over the internal files directory; a null entry
		// (storage not mounted) is skipped by both loops.
		File [] storageDirs = new File[] {
			getSDCardDir(),
			getDataDir(),
		};
		Log.d(TAG,"getReadOnlyDiskInstallLocationWithOptions: path:" + mContext.getPackageResourcePath());
		SG2DNative.ZipLocalFileInfo fileInfo = new SG2DNative.ZipLocalFileInfo();
		// A false result means the archive has no such entry, so only copies already on disk can
		// be used.
		if(!SG2DNative.getZipLocalFileInfo(mContext.getPackageResourcePath(), PackageDiskFileName, fileInfo)) {
			Log.d(TAG,"包中未包含只读磁盘，将从固定路径查找");
			for(int i = 0; i < storageDirs.length; i ++) {
				if(storageDirs[i] != null) {
					File diskFile = new File(storageDirs[i].getPath() + diskFilePath);
					if(diskFile.exists()) {
						Log.d(TAG,"找到RD文件于：" + diskFile.getPath());
						return diskFile.getPath();
					}
				}
			}
		    Log.d(TAG,"getReadOnlyDiskInstallLocationWithOptions: 4");
			// An empty path makes installReadOnlyDisk complete at once without installing
			// anything.
			return "";
		}else {
		    Log.d(TAG,"getReadOnlyDiskInstallLocationWithOptions: t2" + fileInfo.compressType);
			// When compressType is above zero and forceExtract is false, the disk is used from inside
			// the package and nothing is extracted.
			if(fileInfo.compressType >0 && !forceExtract) {
				// 包中，不进行解压
				return "./assets/common.sfd";
			}
		    Log.d(TAG,"getReadOnlyDiskInstallLocationWithOptions: t3");
			
			// 需要解压
			long diskSize = fileInfo.uncompressedSize;
			// A zero or negative uncompressed size cannot be sized against free space, so it
			// aborts with an Error.
			if(diskSize <= 0){
				throw new Error(LanguageTips.getLanguageTips(23));
			}
		    Log.d(TAG,"getReadOnlyDiskInstallLocationWithOptions: t34");
			for(int i = 0; i < storageDirs.length; i ++) {
				if(storageDirs[i] != null) {
					File common = new File(storageDirs[i].getPath() + diskFilePath);
					// An existing copy's length counts as free because extraction overwrites it;
					// e.g. 50 MB free plus a 30 MB old file fits an 80 MB disk.
					long freespace = storageDirs[i].getFreeSpace();
					if(common.exists()) {
						freespace += common.length();
					}
				
					if(freespace >= diskSize) {
						Log.d(TAG,"即将生成RD文件于：" + common.getPath());
						return common.getPath();
					}
				}
			}
		    Log.d(TAG,"getReadOnlyDiskInstallLocationWithOptions: 6");
			// Null signals that no directory has room.
			return null;
		}
	}
	
	
	
	
	
	
	/**
	 * Returns null when external storage is not mounted, which the search loops skip.
	 */
	public File getSDCardDir() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}
	
	private final static String TAG = "RespackManager";
	private final static String PackageDiskFileName = "assets/common.sfd";
	
	public void installReadOnlyDisk(final String targetPath, final SG2DAppIniter.InitTerm initer) {
		Log.d(TAG,"installReadOnlyDisk start ZZ " + targetPath);
		// A leading dot matches the in-package path "./assets/common.sfd", which needs no
		// extraction.
		if("".equals(targetPath) || targetPath.charAt(0) == '.') {
			if(initer != null)
				initer.complete();
			Log.d(TAG,"installReadOnlyDisk start ZZ2");
			return;
		}
		final String archivePath = mContext.getPackageResourcePath();
		final SG2DNative.ZipLocalFileInfo fileInfo = new SG2DNative.ZipLocalFileInfo();
		if(!SG2DNative.getZipLocalFileInfo(archivePath, PackageDiskFileName, fileInfo)) {
			// 不需要
			Log.d(TAG,"包中不包含只读磁盘");
			// 检查是否存在
			if(new File(targetPath).exists()) {
				Log.d(TAG,"存在外部只读RD于：" + targetPath);
				if(initer != null)
					initer.complete();
				Log.d(TAG,"installReadOnlyDisk start ZZ3");
				return;
			}else {
				// 包中没有，外部目标文件也不存在
				throw new Error(LanguageTips.getLanguageTips(19));
			}
		}
		Log.d(TAG,"installReadOnlyDisk start2");
		// The sidecar holds the 4-byte CRC32 recorded after the last successful extraction.
		final File crcFile = new File(targetPath + ".crc");
		final File targetFile = new File(targetPath);
		boolean fileNeedUpdate = true;
		if(targetFile.exists() && crcFile.exists()) {
			Log.d(TAG,"installReadOnlyDisk start" + targetPath);
			long filesize = targetFile.length();
			// The size must match before the stored CRC is read; any read failure leaves
			// fileNeedUpdate true, forcing re-extraction.
			if(filesize == fileInfo.uncompressedSize) {
				DataInputStream dis;
				try {
					dis = new DataInputStream(new FileInputStream(crcFile.getPath()));
					try {
						try {
							int crcval = dis.readInt();
							if(crcval == fileInfo.crc32) {
								fileNeedUpdate = false;
							}
						} finally {
							dis.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		if(fileNeedUpdate) {
			// The dialog is shown on the calling thread, passed to uncompressZipFile for progress,
			// and dismissed on both success and failure.
			final SG2DNative.JNIProgressDialog dialog = new SG2DNative.JNIProgressDialog(mContext, Resources.DefaultIcon);
			dialog.setTitle(LanguageTips.getLanguageTips(20));
			dialog.setMessage(LanguageTips.getLanguageTips(21));
			dialog.show();
			Thread t = new Thread() {
				public void run() {
					try {
						boolean installResult = SG2DNative.uncompressZipFile(archivePath, PackageDiskFileName, targetPath, dialog);
						if(!installResult) {
							// This Error is caught below and reported to the initer as
							// "InstallRes" instead of escaping the thread.
							throw new Error(LanguageTips.getLanguageTips(22));
						}
						// The .crc is written only after extraction succeeds, so a failed
						// extraction never records the new checksum.
						DataOutputStream dos;
						try {
							dos = new DataOutputStream(new FileOutputStream(crcFile.getPath()));
							try {
								try {
								    dos.writeInt(fileInfo.crc32);
									dos.flush();
								} finally {
									dos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
						if(initer != null)
							initer.complete();
					}catch(Error e) {
						dialog.dismiss();
						if(initer!=null) {
							initer.reportError("InstallRes", e.getMessage());
						}
					}
			} };
			t.start();
		}else {
			if(initer != null)
				initer.complete();
		}
	}
}
