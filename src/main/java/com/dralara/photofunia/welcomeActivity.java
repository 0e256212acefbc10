/*
 * Runs as the launch screen. On creation it registers for push and starts a thread that downloads
 * and parses the template list. The thread reports to a Handler on the main thread, which shows a
 * toast on failure, then always opens MainActivity and finishes. The parsed list lands in
 * MainActivity's static listName, list and listHttp, kept in step by index.
 */
package com.dralara.photofunia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher: loads the template list (name, thumbnail address, page) into MainActivity's lists,
 * registers for push, opens MainActivity and finishes. A list that can't be loaded is told in a
 * toast and the main screen opens all the same, its favorites working offline.
 */
public class welcomeActivity extends Activity {
	private static final String URL_LIST = "http://templates.example/list.php";

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may start
	 * activities and show toasts.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A message with what 0 means loaded; the loader thread sends -1 on any failure.
			if (msg.what != 0) {
				Toast.makeText(welcomeActivity.this, "Load templates failed, please check the network !", Toast.LENGTH_LONG).show();
			}
			startActivity(new Intent(welcomeActivity.this, MainActivity.class));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		new Thread() {
			public void run() {
				// Network and parsing stay off the main thread.
				handler.sendEmptyMessage(loadList() ? 0 : -1);
			}
		}.start();
	}

	/**
	 * Expects a JSON array of objects with string fields "name", "img" and "http". The three lists
	 * are cleared only after a body arrives, so a failed download keeps any earlier contents. If
	 * an item lacks a field, the items before it stay in the lists and the method returns false.
	 */
	private boolean loadList() {
		byte[] body = new MyHttp(URL_LIST).httpGet();
		if (body == null) {
			return false;
		}
		try {
			JSONArray array = new JSONArray(new String(body, StandardCharsets.UTF_8));
			MainActivity.listName.clear();
			MainActivity.list.clear();
			MainActivity.listHttp.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				MainActivity.listName.add(item.getString("name"));
				MainActivity.list.add(item.getString("img"));
				MainActivity.listHttp.add(item.getString("http"));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
