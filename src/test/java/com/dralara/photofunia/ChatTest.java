/*
 * Checks the chat screen from two sides: ChatActivity is driven through its views under
 * Robolectric, while a second client, whose id is kept in peer, talks to the same chat server over
 * HTTP with login, chat, keep and disconnect commands. The two sides meet through ChatActivity's
 * static fields (userID, toID, isConnectOrDisconnect, questions), which outlive a single test and
 * so are reset or polled rather than assumed. Order matters: a peer that logs in before enter() is
 * paired at once, and one that logs in later finds the app waiting.
 */
package com.dralara.photofunia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.jifenqiang.JiFenActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs Microphone for every MediaRecorder the app creates in these tests, so recording needs
 * no device and still leaves a file behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTest.Microphone.class)
public class ChatTest {
	/** The device's microphone: what the recorder took down is in its output file when it stops. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Runs the shadow's own stop first, then writes a short fixed content to the output path
		 * the app set, so the voice test has a non-empty file to upload; a write failure is
		 * rethrown unchecked so the test fails instead of sending nothing.
		 */
		@Implementation
		protected void stop() {
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write("#!AMR\n0123456789".getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private ActivityController<ChatActivity> controller;
	private ChatActivity chat;
	/**
	 * Id the second client got at login; while it is non-null, tearDown disconnects it so that
	 * session ends with the test.
	 */
	private String peer;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		// questions is static, so without this it would still hold what an earlier test asked.
		ChatActivity.questions.clear();
		// Removing the saved background and portrait lets backgroundIsKeptForTheNextStart expect
		// no drawable at first and the settings test watch both files appear.
		new File("/data/data/com.dralara.photofunia/files/bg.jpg").delete();
		new File("/data/data/com.dralara.photofunia/files/mytou.jpg").delete();
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer("cmd=disconnect&id=" + peer + "&to=&content=bye");
		}
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		Thread.sleep(2000); // the keep thread's last disconnect
	}

	/**
	 * Sends one command as the second client: the query goes after app.php? and ChatActivity.plat
	 * is appended right after it, so peer("cmd=keep&id=7") posts to app.php?cmd=keep&id=7 followed
	 * by plat. Returns the body httpPost gives back.
	 */
	static String peer(String query) {
		return new MyHttp("http://chat.example/chat/app.php?" + query + ChatActivity.plat).httpPost();
	}

	/**
	 * Logging in with an empty id gets a fresh id from the JSON reply; it is stored in peer before
	 * being returned, so tearDown can disconnect it even if the test then fails.
	 */
	private String peerLogin() throws Exception {
		return peer = new JSONObject(peer("cmd=login&id=")).getString("id");
	}

	/**
	 * One keep poll, with its events array turned into a list in server order;
	 * enterConnectsToAStrangerAndKeepsTheId relies on that order when it reads the first event as
	 * connected.
	 */
	private List<JSONObject> peerEvents() throws Exception {
		JSONArray array = new JSONObject(peer("cmd=keep&id=" + peer)).getJSONArray("events");
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			events.add(array.getJSONObject(i));
		}
		return events;
	}

	/**
	 * Uri.encode keeps spaces, & and | inside the content parameter: "one|two|three" goes out as
	 * one%7Ctwo%7Cthree and the app receives all three parts.
	 */
	private void peerSays(String text) {
		peer("cmd=chat&id=" + peer + "&to=" + ChatActivity.userID + "&content=" + Uri.encode(text));
	}

	/** Chat on the main screen, as the user taps it. */
	private void enter() throws Exception {
		MainActivity main = AppHost.launch().get();
		main.findViewById(R.id.do_chat).performClick();
		LoginActivity login = AppHost.follow(main, LoginActivity.class);
		assertNotNull(AppHost.startedService(login, "com.dralara.photofunia.chatservice"));
		controller = AppHost.followed(login, ChatActivity.class);
		chat = controller.get();
	}

	/**
	 * Counts back from the newest row: with 5 rows, fromEnd 0 gives item 4 and fromEnd 1 gives
	 * item 3.
	 */
	private ChatMsgEntity row(int fromEnd) {
		ListView rows = (ListView) chat.findViewById(R.id.mycontent);
		return (ChatMsgEntity) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1 - fromEnd);
	}

	private boolean said(String text) {
		ListView rows = (ListView) chat.findViewById(R.id.mycontent);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (text.equals(((ChatMsgEntity) rows.getAdapter().getItem(i)).text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The peer logs in before enter(), so the app pairs with it at once; returning only after the
	 * connected flag and the "hi" row means later steps start from a live chat.
	 */
	private void connected() throws Exception {
		peerLogin();
		enter();
		AppHost.waitFor(() -> ChatActivity.isConnectOrDisconnect && said("hi"));
	}

	/**
	 * Opens the add panel, then taps the cell at item with a null view and an id equal to the
	 * position. In these tests 0 is emoticons, 1 pictures, 2 the game, 3 questions and 4 the
	 * store.
	 */
	private void addGrid(int item) {
		GridView grid = (GridView) chat.findViewById(R.id.add_grid);
		chat.findViewById(R.id.add).performClick();
		grid.performItemClick(null, item, item);
	}

	/** The chat's upload service, as LoginActivity started it. */
	private void uploadService() {
		Robolectric.buildService(ChatUploadFileService.class).create();
	}

	/**
	 * Looks at a single poll only, so an event arriving after it counts as missing.
	 */
	private boolean peerGot(String type) throws Exception {
		for (JSONObject e : peerEvents()) {
			if (e.getString("type").equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Up to 300 polls with a waitFor turn and a 50 ms sleep between them, so the app gets at least
	 * 15 seconds to send before the AssertionError; the first msg event found in a poll wins.
	 */
	private String peerMessage() throws Exception {
		for (int i = 0; i < 300; i++) {
			for (JSONObject e : peerEvents()) {
				if (e.getString("type").equals("msg")) {
					return e.getString("content");
				}
			}
			AppHost.waitFor(() -> true);
			Thread.sleep(50);
		}
		throw new AssertionError("no message");
	}

	/**
	 * The peer waits first, so entering pairs at once: the button flips to Disconnect, toID
	 * becomes the peer's id, userID is stored under USER_ID/USERID, and the peer's first event is
	 * connected.
	 */
	@Test
	public void enterConnectsToAStrangerAndKeepsTheId() throws Exception {
		peerLogin();
		enter();
		AppHost.waitFor(() -> said("Connect success") && said("hi"));
		assertEquals("Disconnect", ((TextView) chat.findViewById(R.id.connect)).getText().toString());
		assertEquals(peer, ChatActivity.toID);
		assertEquals(ChatActivity.userID, chat.getSharedPreferences("USER_ID", 0).getString("USERID", null));
		assertEquals("connected", peerEvents().get(0).getString("type"));
	}

	/**
	 * Reverse order: the app enters with nobody waiting and shows the wait line, and a peer
	 * logging in afterwards is paired with no further taps.
	 */
	@Test
	public void aloneItWaitsUntilAStrangerComes() throws Exception {
		enter();
		AppHost.waitFor(() -> said("Wait for stranger to connect . . ."));
		peerLogin();
		AppHost.waitFor(() -> said("Connect success") && ChatActivity.isConnectOrDisconnect);
		assertEquals(peer, ChatActivity.toID);
	}

	/**
	 * The send button follows the edit box, messages go both ways, and a peer disconnect with
	 * content bye leaves bye second to last and the new-chat hint last.
	 */
	@Test
	public void textGoesBothWaysAndTheStrangerLeaving() throws Exception {
		connected();
		View send = chat.findViewById(R.id.send);
		assertFalse(send.isEnabled());
		((EditText) chat.findViewById(R.id.edit)).setText("hello there");
		assertTrue(send.isEnabled());
		send.performClick();
		assertEquals("hello there", peerMessage());
		AppHost.waitFor(() -> said("hello there"));

		peerSays("nice to meet you");
		peerSays("and you");
		AppHost.waitFor(() -> said("nice to meet you") && said("and you"));

		peer("cmd=disconnect&id=" + peer + "&to=" + ChatActivity.userID + "&content=bye");
		AppHost.waitFor(() -> said("Click \"Connect\" button(upper right corner)for New Chat"));
		assertEquals("bye", row(1).text);
		assertEquals("Connect", ((TextView) chat.findViewById(R.id.connect)).getText().toString());

		// tearDown only disconnects the id in peer, so the first client's id is kept here and
		// disconnected by hand once the second has paired.
		String first = peer;
		peerLogin();
		// With the old chat over, the same button now reads Connect and pairs the app with the
		// peer that just logged in.
		chat.findViewById(R.id.connect).performClick();
		AppHost.waitFor(() -> ChatActivity.isConnectOrDisconnect && peer.equals(ChatActivity.toID));
		peer("cmd=disconnect&id=" + first + "&to=&content=bye");
	}

	/**
	 * Tapping the button while connected ends the chat on both sides: the app clears its flag and
	 * shows bye, and the peer's next poll holds a disconnect event.
	 */
	@Test
	public void disconnectButtonSaysByeAndOffersANewChat() throws Exception {
		connected();
		chat.findViewById(R.id.connect).performClick();
		AppHost.waitFor(() -> !ChatActivity.isConnectOrDisconnect && said("bye"));
		assertTrue(peerGot("disconnect"));
	}

	/**
	 * Follows a picture through the whole trip: album request, camera and crop on the sending
	 * side, upload and message to the peer, then the same message coming back, a download, the
	 * full-screen view and finally a download that fails.
	 */
	@Test
	public void picturesGoUpAndComeDownAndOpenFullScreen() throws Exception {
		connected();
		uploadService();
		peerEvents();
		// The first use of item 1 only checks that choosing the album asks for
		// EXTERNAL_CONTENT_URI.
		addGrid(1);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(chat).getNextStartedActivityForResult().intent.getData());
		addGrid(1);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu instanceof SelectPicPopupWindow);
		menu.getContentView().findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The camera is told to write to EXTRA_OUTPUT, so a real JPEG is put at that path before
		// answering, and the reply carries no data intent.
		File taken = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		PhotoEffectTest.photo(taken, true);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The crop is answered with an empty intent; the new row must still point at the camera
		// file.
		shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals("PICTURE", row(0).text);
		assertEquals(taken.getPath(), row(0).path);
		String sent = peerMessage();
		assertTrue(sent, sent.startsWith("PICTURE|http://"));

		// Echoing the upload message back makes the app download it: the received row has who -1
		// and a local path under /sdcard/Temp/.
		peerSays(sent);
		AppHost.waitFor(() -> row(0).who == -1 && "PICTURE".equals(row(0).text));
		assertTrue(row(0).path.startsWith("/sdcard/Temp/"));
		ListView rows = (ListView) chat.findViewById(R.id.mycontent);
		View view = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		view.findViewById(R.id.iv_chatpic).performClick();
		assertEquals(row(0).path, shadowOf(chat).getNextStartedActivity().getStringExtra("str"));

		peerSays("PICTURE|http://upload.example/files/99999/none.jpg");
		AppHost.waitFor(() -> "Receive picture or audio fail !".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Records with the shadowed microphone, sends the recording as an AUDIO message, then plays
	 * one received from the peer.
	 */
	@Test
	public void voiceIsRecordedSentAndPlayed() throws Exception {
		connected();
		uploadService();
		peerEvents();
		chat.findViewById(R.id.que).performClick();
		View talk = chat.findViewById(R.id.audio);
		assertEquals(View.VISIBLE, talk.getVisibility());
		// A long press starts recording and the ACTION_UP touch ends it, which runs
		// Microphone.stop and leaves the file to upload.
		talk.performLongClick();
		long now = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("AUDIO", row(0).text);
		String sent = peerMessage();
		assertTrue(sent, sent.startsWith("AUDIO|http://"));

		// Every source now reports a 1000 ms duration with no preparation delay, so the shadow
		// player can prepare the downloaded file and start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		peerSays(sent);
		AppHost.waitFor(() -> row(0).who == -1 && "AUDIO".equals(row(0).text));
		ListView rows = (ListView) chat.findViewById(R.id.mycontent);
		View view = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		view.findViewById(R.id.tv_chatcontent).performClick();
		assertTrue(ChatActivity.mPlayer.isPlaying());
	}

	/**
	 * A received message is split on |: the first part goes to text, the second to path and the
	 * third to third.
	 */
	@Test
	public void receivedMessagesOfThreePartsShowTheirText() throws Exception {
		connected();
		peerSays("one|two|three");
		AppHost.waitFor(() -> "one".equals(row(0).text));
		assertEquals("two", row(0).path);
		assertEquals("three", row(0).third);
	}

	/**
	 * Item 0 shows the chooser and position 1 inserts its surrogate pair. The first back key only
	 * hides the chooser and returns true; the second brings up the exit dialog.
	 */
	@Test
	public void emoticonGoesIntoTheBoxAndBackHidesTheChooserFirst() throws Exception {
		connected();
		addGrid(0);
		GridView faces = (GridView) chat.findViewById(R.id.face_choose);
		assertEquals(View.VISIBLE, faces.getVisibility());
		faces.performItemClick(null, 1, 1);
		assertEquals("\ud83d\ude00", ((EditText) chat.findViewById(R.id.edit)).getText().toString());
		assertTrue(chat.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(View.GONE, faces.getVisibility());
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Are you want to exit ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Walks the four settings items in order: 0 portrait, 1 background, 2 clear, 3 exit. The peer
	 * and upload service are ready before enter() so the portrait can be uploaded and the exit
	 * seen by the peer.
	 */
	@Test
	public void settingsMenuSetsPortraitAndBackgroundClearsAndExits() throws Exception {
		peerLogin();
		uploadService();
		Bitmap face = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		enter();
		AppHost.waitFor(() -> ChatActivity.isConnectOrDisconnect);
		View menu = chat.findViewById(R.id.setting_listview);
		chat.findViewById(R.id.settings).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		ListView items = (ListView) menu;

		items.performItemClick(null, 0, 0);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The portrait comes back as a Bitmap in the data extra; the app saves it as mytou.jpg and
		// sets mytou_flag.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", face));
		assertTrue(ChatActivity.mytou_flag);
		assertTrue(new File("/data/data/com.dralara.photofunia/files/mytou.jpg").isFile());
		AppHost.waitFor(() -> new MyHttp("http://avatar.example/get.php?id=" + ChatActivity.userID).httpGet() != null);

		items.performItemClick(null, 1, 1);
		SelectBgActivity backgrounds = AppHost.follow(chat, SelectBgActivity.class);
		backgrounds.findViewById(R.id.select_album).performClick();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(backgrounds).getNextStartedActivityForResult().intent.getData());
		GridView grid = (GridView) backgrounds.findViewById(R.id.bg_grid);
		assertEquals(12, grid.getAdapter().getCount());
		// Position 4 is the fifth background, so its NUM is chat_bg_05.
		grid.performItemClick(null, 4, 4);
		Intent picked = shadowOf(backgrounds).getResultIntent();
		assertEquals(R.drawable.chat_bg_05, picked.getIntExtra("NUM", 0));
		// SelectBgActivity's own result is handed back under its launch intent, as the system
		// would return it to chat.
		shadowOf(chat).receiveResult(backgrounds.getIntent(), Activity.RESULT_OK, picked);
		assertNotNull(((ImageView) chat.findViewById(R.id.bg_image)).getDrawable());
		assertTrue(new File("/data/data/com.dralara.photofunia/files/bg.jpg").isFile());

		items.performItemClick(null, 2, 2);
		assertEquals(1, ((ListView) chat.findViewById(R.id.mycontent)).getAdapter().getCount());
		assertEquals("Delete success", row(0).text);

		// Exit finishes the screen, disconnects from the peer and stops the chat service by its
		// action.
		items.performItemClick(null, 3, 3);
		assertTrue(chat.isFinishing());
		assertTrue(peerGot("disconnect"));
		assertEquals("com.dralara.photofunia.chatservice", shadowOf(chat).getNextStoppedService().getAction());
		// Destroyed here after the exit, so the 3.5 s wait below shows whether anything is still
		// queued on the handler once the screen is gone.
		controller.pause().stop().destroy();
		AppHost.waitFor(() -> true);
		Thread.sleep(3500);
		assertFalse(chat.myHandler.hasMessages(13)); // the question ticker stopped with the screen
	}

	/**
	 * Three files are offered by broadcast: from another installed package, from the app to a URL
	 * the server lacks, and from the app to micat.php. Two finish broadcasts are awaited: NO for
	 * the failed upload, then upload2.jpg, so the foreign offer produced none and the error did
	 * not stop the service.
	 */
	@Test
	public void uploadServiceTakesFilesOnlyFromTheAppAndOutlivesAServerError() throws Exception {
		uploadService();
		final List<Intent> finished = new ArrayList<Intent>();
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				finished.add(intent);
			}
		}, new IntentFilter("com.dralara.photofunia.action.CHAT_UPLOAD_FINISH"));
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		Context[] senders = { app.createPackageContext("org.example.other", 0), app, app };
		String[] urls = { "http://upload.example/api/micat.php", "http://upload.example/api/none.php", "http://upload.example/api/micat.php" };
		for (int i = 0; i < urls.length; i++) {
			File file = PhotoEffectTest.photo(new File("/sdcard/Temp/upload" + i + ".jpg"), false);
			senders[i].sendBroadcast(new Intent("com.dralara.photofunia.action.CHAT_NEW_FILE").putExtra("ADDFILEPATH", file.getPath())
					.putExtra("URL", urls[i]).putExtra("TITLE", "").putExtra("TAG", "").putExtra("WHO", "1"));
		}
		AppHost.waitFor(() -> finished.size() == 2);
		assertEquals("NO", finished.get(0).getStringExtra("RESULT"));
		assertTrue(finished.get(1).getStringExtra("CONTENT").endsWith("/upload2.jpg"));
	}

	/**
	 * The peer's portrait URL is registered with the avatar server before the app enters;
	 * hetou_flag shows the app has fetched it.
	 */
	@Test
	public void strangersPortraitShowsOnTheirRows() throws Exception {
		peerLogin();
		String photo = "http://templates.example/thumb/2.png";
		new MyHttp("http://avatar.example/photo.php?id=" + peer + "&photo=" + Uri.encode(photo)).httpPost();
		enter();
		AppHost.waitFor(() -> ChatActivity.hetou_flag && said("hi"));
	}

	/**
	 * Asks a question, sees it in the rotating ticker, opens its page, then has it answered
	 * through the server and follows the answer popup back to that page.
	 */
	@Test
	public void askedQuestionsRotateAndAnAnswerIsTold() throws Exception {
		connected();
		addGrid(3);
		PopupWindow ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View askView = ask.getContentView();
		// The popup checks the question before the nickname, so each empty field gets its own
		// toast in that order.
		askView.findViewById(R.id.BtnOK).performClick();
		assertEquals("Input your question first!", ShadowToast.getTextOfLatestToast());
		((EditText) askView.findViewById(R.id.username_edit)).setText("Which film tonight?");
		askView.findViewById(R.id.BtnOK).performClick();
		assertEquals("Input your nickname first!", ShadowToast.getTextOfLatestToast());
		((EditText) askView.findViewById(R.id.password_edit)).setText("Ann");
		askView.findViewById(R.id.BtnOK).performClick();
		assertEquals("Send Success!", ShadowToast.getTextOfLatestToast());

		final TextView ticker = (TextView) chat.findViewById(R.id.ask_text);
		AppHost.waitFor(() -> ticker.getText().toString().equals("Ann: ask \"Which film tonight?\""));
		ticker.performClick();
		PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView questions = (ListView) list.getContentView().findViewById(R.id.lv);
		questions.performItemClick(null, 0, 0);
		String page = shadowOf(chat).getNextStartedActivity().getDataString();
		assertTrue(page, page.startsWith("http://answer.example/app/q.php?qid="));

		// Swapping q.php for answer.php keeps the qid: .../q.php?qid=5 becomes
		// .../answer.php?qid=5&nick=...&content=The%20new%20one.
		new MyHttp(page.replace("q.php", "answer.php") + "&nick=Bo&content=" + Uri.encode("The new one")).httpGet();
		AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != list);
		View answer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(((TextView) answer.findViewById(R.id.answer_view)).getText().toString().contains("Someone answer your question!"));
		answer.findViewById(R.id.answer_OK).performClick();
		assertEquals(page, shadowOf(chat).getNextStartedActivity().getDataString());
	}

	/**
	 * Needs no peer: item 2 opens JiFenActivity, item 4 StoreActivity, and back closes an open add
	 * panel.
	 */
	@Test
	public void gameAndSecretsOpenTheirScreens() throws Exception {
		enter();
		addGrid(2);
		assertEquals(JiFenActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		addGrid(4);
		assertEquals(StoreActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		chat.findViewById(R.id.add).performClick();
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.GONE, chat.findViewById(R.id.add_grid).getVisibility());
	}

	/**
	 * setUp deleted bg.jpg, so the first start has no background; the one picked through settings
	 * item 1 must show again after the activity is destroyed and entered once more.
	 */
	@Test
	public void backgroundIsKeptForTheNextStart() throws Exception {
		enter();
		ImageView bg = (ImageView) chat.findViewById(R.id.bg_image);
		assertEquals(null, bg.getDrawable());
		((ListView) chat.findViewById(R.id.setting_listview)).performItemClick(null, 1, 1);
		Intent select = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("NUM", R.drawable.chat_bg_02));
		controller.pause().stop().destroy();
		// enter() replaces controller, so tearDown shuts down this second activity.
		enter();
		assertNotNull(((ImageView) chat.findViewById(R.id.bg_image)).getDrawable());
	}
}
