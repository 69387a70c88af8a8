/*
 * Starts MainActivity under Robolectric and waits for its logged completion. It then checks that
 * the disk was copied byte for byte from the bundled asset, with a .crc file beside it.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static boolean completed() {
		return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("complete"));
	}

	@Test public void startInstallsReadOnlyDisk() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls at most 200 times at 50 ms, about 10 s, because the install reports completion
		// later rather than inside onCreate.
		for(int i = 0; i < 200 && !completed(); i ++)
			Thread.sleep(50);
		assertTrue(completed());
		File disk = new File(activity.getFilesDir(), "lanrinex/com.lanrinex.sgzclient/common.sfd");
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/common.sfd")), Files.readAllBytes(disk.toPath()));
		assertTrue(new File(disk + ".crc").exists());
	}
}
