/*
 * GDApplication subclass whose low-memory handling simply defers to its parent.
 */
package com.dralara.photofunia;

import com.iiseeuu.asyncimage.GDApplication;

public class MyApplication extends GDApplication {
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
