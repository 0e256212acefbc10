/*
 * Points TipWebView at the favorite chosen in FavoActivity, taking its address and name by
 * FavoActivity.num from MainActivity's favorite lists.
 */
package com.dralara.photofunia;

import android.os.Bundle;

/**
 * TipWebView for the favorite FavoActivity picked: its page and name; a picked photo goes to
 * PicActivity as a favorite (NUM 4).
 */
public class FavoWebView extends TipWebView {
	@Override
	public void onCreate(Bundle icicle) {
		// URL is set before the superclass's onCreate runs.
		URL = MainActivity.favo_listHttp.get(FavoActivity.num);
		super.onCreate(icicle);
	}

	@Override
	protected String pageName() {
		return MainActivity.favo_listName.get(FavoActivity.num);
	}

	@Override
	protected int picNum() {
		return 4;
	}
}
