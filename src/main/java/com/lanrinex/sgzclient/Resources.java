/*
 * Exposes the app icon's drawable resource id as the constant DefaultIcon.
 */
package com.lanrinex.sgzclient;

public class Resources {
	public final static int DefaultIcon = R.drawable.icon;
}
