/*
 * Starts the chat without showing a screen of its own. It loads the saved user id into
 * ChatActivity's static field, starts the chat service, opens ChatActivity and finishes itself.
 */
package com.dralara.photofunia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The chat's entry: restores the user id ChatActivity saved, starts the chat's upload service and
 * opens ChatActivity.
 */
public class LoginActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With nothing saved yet, userID becomes null.
		ChatActivity.userID = getSharedPreferences(ChatActivity.SETTING, MODE_PRIVATE).getString(ChatActivity.USER_ID, null);
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.dralara.photofunia.chatservice");
		// Restricting the implicit service intent to this app's package makes it explicit, as
		// newer Android versions require.
		serviceIntent.setPackage(getPackageName());
		startService(serviceIntent);
		startActivity(new Intent(this, ChatActivity.class));
		// Finishing keeps this activity out of the back stack, so Back from the chat does not land
		// here.
		finish();
	}
}
