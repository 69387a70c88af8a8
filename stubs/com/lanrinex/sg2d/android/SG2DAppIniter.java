// Stand-in for the SG2D engine's app initializer: only the callback that RespackManager reports to.
package com.lanrinex.sg2d.android;

public class SG2DAppIniter {
	public interface InitTerm {
		void complete();
		void reportError(String term, String message);
	}
}
