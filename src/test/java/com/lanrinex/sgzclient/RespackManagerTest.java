/*
 * Checks where RespackManager places the read-only disk and how it installs it, using throwaway
 * APKs whose optional assets/common.sfd entry has a chosen size and compression method. The initer
 * records each callback in calls, which await polls because extraction reports back later. The
 * tests then inspect returned locations, Error messages, extracted files and dialog state.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Looper;

import com.lanrinex.sg2d.android.SG2DAppIniter;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RespackManagerTest {
	private final static String DISK = "/lanrinex/com.lanrinex.sgzclient/common.sfd";
	private final static byte[] DATA = {1, 2, 3};
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final File files = activity.getFilesDir();
	/**
	 * Vector is synchronized, since callbacks may be added from another thread while await reads
	 * the list.
	 */
	private final List<String> calls = new Vector<>();
	private final SG2DAppIniter.InitTerm initer = new SG2DAppIniter.InitTerm() {
		public void complete() { calls.add("complete"); }
		public void reportError(String term, String message) { calls.add(term + ": " + message); }
	};

	/**
	 * Builds a throwaway APK in which a null disk leaves out the asset. A STORED entry needs its
	 * size and CRC set before putNextEntry, or ZipOutputStream rejects it.
	 */
	private RespackManager manager(byte[] disk, int method, File filesDir) throws IOException {
		File apk = tmp.newFile();
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			if(disk != null) {
				ZipEntry entry = new ZipEntry("assets/common.sfd");
				CRC32 crc = new CRC32();
				crc.update(disk);
				entry.setMethod(method);
				entry.setSize(disk.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(disk);
			}
		}
		// Points the package path at the test APK and the files dir at the given folder.
		return new RespackManager(new ContextWrapper(activity) {
			public String getPackageResourcePath() { return apk.getPath(); }
			public File getFilesDir() { return filesDir; }
		});
	}

	private static String write(String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), DATA);
		return path;
	}

	private void await() throws InterruptedException {
		for(int i = 0; i < 200 && calls.isEmpty(); i ++)
			Thread.sleep(50);
		// Runs work posted to the main thread, such as closing the progress dialog, before the
		// test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void locatesDiskOutsidePackage() throws Exception {
		RespackManager manager = manager(null, 0, files);
		// With no packaged disk and no copy on disk, the location is the empty string. A copy
		// under the files dir is returned once it exists, and a copy on mounted external storage
		// wins over it.
		assertEquals("", manager.getReadOnlyDiskInstallLocation());
		assertEquals(write(files + DISK), manager.getReadOnlyDiskInstallLocation());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(write(Environment.getExternalStorageDirectory() + DISK), manager.getReadOnlyDiskInstallLocation());
	}

	@Test public void locatesDiskInPackage() throws Exception {
		// A DEFLATED asset gives the in-package path, a STORED one gives the files-dir target, and
		// an empty asset throws tip 23.
		assertEquals("./assets/common.sfd", manager(DATA, ZipEntry.DEFLATED, files).getReadOnlyDiskInstallLocation());
		assertEquals(files + DISK, manager(DATA, ZipEntry.STORED, files).getReadOnlyDiskInstallLocation());
		Error e = assertThrows(Error.class, () -> manager(new byte[0], ZipEntry.STORED, files).getReadOnlyDiskInstallLocation());
		assertEquals(LanguageTips.getLanguageTips(23), e.getMessage());
	}

	@Test public void oldDiskCountsAsFreeSpace() throws Exception {
		// The old disk counts as free space: 10 free plus 3 old bytes is 13, which is enough for
		// 12 bytes but not for 14, so the second case gives null.
		File small = new File(tmp.getRoot(), "small") { public long getFreeSpace() { return 10; } };
		write(small + DISK);
		assertEquals(small + DISK, manager(new byte[12], ZipEntry.STORED, small).getReadOnlyDiskInstallLocation());
		assertNull(manager(new byte[14], ZipEntry.STORED, small).getReadOnlyDiskInstallLocation());
	}

	@Test public void completesWithoutExtraction() throws Exception {
		RespackManager manager = manager(null, 0, files);
		// These three targets complete at once without extraction, so calls is checked without
		// await. A missing target with no packaged disk throws tip 19.
		manager.installReadOnlyDisk("", initer);
		manager.installReadOnlyDisk("./assets/common.sfd", initer);
		manager.installReadOnlyDisk(tmp.newFile().getPath(), initer);
		assertEquals(List.of("complete", "complete", "complete"), calls);
		Error e = assertThrows(Error.class, () -> manager.installReadOnlyDisk(tmp.getRoot() + DISK, initer));
		assertEquals(LanguageTips.getLanguageTips(19), e.getMessage());
	}

	@Test public void extractsOnceAndKeepsCrc() throws Exception {
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 2); // its CRC has the high bit set
		String target = tmp.getRoot() + DISK;
		RespackManager manager = manager(data, ZipEntry.STORED, files);
		manager.installReadOnlyDisk(target, initer);
		await();
		assertArrayEquals(data, Files.readAllBytes(new File(target).toPath()));
		assertTrue(new File(target + ".crc").exists());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A second install to the already extracted target completes without extracting again, so
		// only one dialog was ever shown.
		manager.installReadOnlyDisk(target, initer);
		assertEquals(List.of("complete", "complete"), calls);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test public void reportsFailedExtraction() throws Exception {
		// tmp.newFile() is a plain file, so the target's parent directory can't be created and
		// extraction fails, giving one InstallRes error with tip 22.
		manager(DATA, ZipEntry.STORED, files).installReadOnlyDisk(tmp.newFile() + "/common.sfd", initer);
		await();
		assertEquals(List.of("InstallRes: " + LanguageTips.getLanguageTips(22)), calls);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
