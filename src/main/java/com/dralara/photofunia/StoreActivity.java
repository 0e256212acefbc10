/*
 * Shows four tabs in a TabActivity, each running its own activity: popular questions, the newest,
 * the user's questions and the user's answers. The tab tags "popular", "new", "mine" and "answers"
 * identify the tabs within the TabHost.
 */
package com.dralara.photofunia;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.melnovio.net.GetPostMain;
import org.melnovio.net.myanswer;
import org.melnovio.net.myquestion;
import org.melnovio.net.newest;

/**
 * Secrets: the question forum's four lists as tabs.
 */
public class StoreActivity extends TabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec("popular").setIndicator("Popular").setContent(new Intent(this, GetPostMain.class)));
		host.addTab(host.newTabSpec("new").setIndicator("New").setContent(new Intent(this, newest.class)));
		host.addTab(host.newTabSpec("mine").setIndicator("My questions").setContent(new Intent(this, myquestion.class)));
		host.addTab(host.newTabSpec("answers").setIndicator("My answers").setContent(new Intent(this, myanswer.class)));
	}
}
