/*
 * Answers whether a package name is installed, by asking the PackageManager for its info and
 * treating NameNotFoundException as absent.
 */
package com.dralara.photofunia;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether a package is installed on the device.
 */
public class CheckPackage {
	public boolean isInstall(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
