/*
 * On creation, finds where the read-only disk should go and installs it there, with this activity
 * as the callback that only logs the outcome.
 */
package com.lanrinex.sgzclient;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DAppIniter;

public class MainActivity extends Activity implements SG2DAppIniter.InitTerm {
	private final static String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RespackManager respack = new RespackManager(this);
		try {
			String location = respack.getReadOnlyDiskInstallLocation();
			if(location == null)
				reportError("InstallRes", "没有足够空间安装只读磁盘");
			else
				respack.installReadOnlyDisk(location, this);
		}catch(Error e) {
			// RespackManager signals failures such as an empty packaged disk by throwing Error, so
			// onCreate logs them instead of crashing.
			reportError("InstallRes", e.getMessage());
		}
	}

	public void complete() {
		// MainActivityTest waits for exactly this message under this tag, so changing either
		// breaks it.
		Log.d(TAG,"complete");
	}

	public void reportError(String term, String message) {
		Log.e(TAG,"reportError " + term + ": " + message);
	}
}
