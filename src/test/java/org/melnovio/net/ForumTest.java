/*
 * Tests the forum screens: the popular, newest, my-question and my-answer lists, the reply thread,
 * the reply form and CreateForum, all run against the forum server. Topics by another user are
 * posted straight to the server through othersTopic, then the screens are opened and read once
 * loaded sees their loading view gone. Every title carries stamp, so a lookup with indexOf matches
 * only posts made in the current test. setUp clears the cached preferences in Prefs and fixes the
 * device id, so each test starts as a fresh install on the same device.
 */
package org.melnovio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dralara.photofunia.AppHost;
import com.dralara.photofunia.R;
import com.dralara.photofunia.StoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	/**
	 * It has 38 characters but only nine words, and both forms accept it as content, so their
	 * 20-to-800 limit counts characters despite what the messages say.
	 */
	private static final String LONG = "What is the best way to learn to draw?";
	/**
	 * nanoTime modulo 100000 gives at most five digits, such as "48213", which are appended to
	 * this test's titles.
	 */
	private String stamp;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		java.lang.reflect.Field first = Prefs.class.getDeclaredField("prefs"); // a fresh install's preferences
		first.setAccessible(true);
		// The field is static, so the instance argument is null; clearing it drops any preferences
		// cached by earlier tests.
		first.set(null, null);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// othersTopic posts under the user id "other", so only posts the app makes from this
		// device should count as the user's own.
		shadowOf(phone).setDeviceId("device-7");
		stamp = String.valueOf(System.nanoTime() % 100000);
	}

	/** A topic posted by another user, with the given number of replies from others. */
	private String othersTopic(String title, int replies) throws Exception {
		String ret = GetPostUtil.sendPost("http://forum.example/app/ask.php", "nick=Zoe&title=" + URLEncoder.encode(title, "UTF-8")
				+ "&cont=" + URLEncoder.encode(LONG, "UTF-8") + "&unid=other");
		String tid = ret.replaceAll("\\D", "");
		for (int i = 0; i < replies; i++) {
			GetPostUtil.sendPost("http://forum.example/app/ack.php", "tid=" + tid + "&nick=Max&cont=" + URLEncoder.encode(LONG, "UTF-8") + "&unid=other");
		}
		return tid;
	}

	/**
	 * A GONE loading container marks the list as filled; the list is returned only after that.
	 */
	private static ListView loaded(final Activity screen) throws Exception {
		AppHost.waitFor(() -> screen.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
		return (ListView) screen.findViewById(R.id.lv);
	}

	@SuppressWarnings("unchecked")
	private static String title(ListAdapter adapter, int position) {
		// Items are maps; String.valueOf turns a missing title into the text "null" rather than
		// throwing.
		return String.valueOf(((Map<String, Object>) adapter.getItem(position)).get("title"));
	}

	/**
	 * Gives -1 when the title is absent, which is why the ordering checks first require the
	 * expected earlier title to be present.
	 */
	private static int indexOf(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(title(list.getAdapter(), i))) {
				return i;
			}
		}
		return -1;
	}

	private <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	@Test
	public void storeShowsTheFourListsAndSwitchesBetweenThem() throws Exception {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		TabHost tabs = store.getTabHost();
		Class<?>[] lists = { GetPostMain.class, newest.class, myquestion.class, myanswer.class };
		for (int i = 0; i < lists.length; i++) {
			tabs.setCurrentTab(i);
			Intent content = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			assertEquals(lists[i].getName(), content.getComponent().getClassName());
			loaded(Robolectric.buildActivity(lists[i].asSubclass(Activity.class), content).setup().get());
		}
	}

	@Test
	public void popularListsMostRepliedFirstAndNewListsNewestFirst() throws Exception {
		String few = "few " + stamp, many = "many " + stamp;
		othersTopic(many, 9);
		othersTopic(few, 8);
		ListView popular = loaded(open(GetPostMain.class));
		assertTrue(indexOf(popular, many) >= 0 && indexOf(popular, many) < indexOf(popular, few));
		ListView news = loaded(open(newest.class));
		assertTrue(indexOf(news, few) >= 0 && indexOf(news, few) < indexOf(news, many));
	}

	@Test
	public void topicShowsItsDetailsAndRepliesOrNone() throws Exception {
		String title = "topic " + stamp;
		othersTopic(title, 1);
		othersTopic("quiet " + stamp, 0);
		newest list = open(newest.class);
		ListView topics = loaded(list);
		topics.performItemClick(null, indexOf(topics, title), 0);
		reply thread = AppHost.follow(list, reply.class);
		ListView replies = loaded(thread);
		assertEquals("OWNER:Zoe", ((TextView) thread.findViewById(R.id.tvOwner)).getText().toString());
		// Row 0 of a thread is the topic itself; replies start at row 1.
		View head = replies.getAdapter().getView(0, null, replies);
		assertEquals(title, ((TextView) head.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(LONG, ((TextView) head.findViewById(R.id.tvContent)).getText().toString());
		View first = replies.getAdapter().getView(1, null, replies);
		assertEquals("Max", ((TextView) first.findViewById(R.id.tvName)).getText().toString());

		topics.performItemClick(null, indexOf(topics, "quiet " + stamp), 0);
		ListView none = loaded(AppHost.follow(list, reply.class));
		assertEquals("There is no reply to this topic till now,do you want be the first?", ShadowToast.getTextOfLatestToast());
		// Even with no replies the adapter holds two rows, and the second shows the text "null" as
		// its name.
		assertEquals(2, none.getAdapter().getCount());
		assertEquals("null", ((TextView) none.getAdapter().getView(1, null, none).findViewById(R.id.tvName)).getText().toString());
	}

	@Test
	public void replyChecksItsLengthPostsAndListsUnderMyAnswers() throws Exception {
		String title = "answer me " + stamp;
		othersTopic(title, 0);
		newest list = open(newest.class);
		ListView topics = loaded(list);
		topics.performItemClick(null, indexOf(topics, title), 0);
		reply thread = AppHost.follow(list, reply.class);
		loaded(thread);
		thread.findViewById(R.id.btnReply).performClick();
		replydetails form = AppHost.follow(thread, replydetails.class);
		EditText name = (EditText) form.findViewById(R.id.editName);
		EditText content = (EditText) form.findViewById(R.id.editContent);
		name.setText("Kim");
		// "too short" is 9 characters and is refused; the next text is 35 characters but six words
		// and is accepted, so the length counted is in characters.
		content.setText("too short");
		form.findViewById(R.id.btnSaveForum).performClick();
		assertEquals("content must be between 20 and 800 words!", ShadowToast.getTextOfLatestToast());
		content.setText("Start with simple shapes every day.");
		form.findViewById(R.id.btnSaveForum).performClick();
		assertTrue(form.isFinishing());

		// The thread reopened after posting must show the new reply first, at row 1.
		ListView replies = loaded(AppHost.follow(form, reply.class));
		View added = replies.getAdapter().getView(1, null, replies);
		assertEquals("Kim", ((TextView) added.findViewById(R.id.tvName)).getText().toString());
		assertTrue(indexOf(loaded(open(myanswer.class)), title) >= 0);
		replydetails again = Robolectric.buildActivity(replydetails.class, form.getIntent()).setup().get();
		assertEquals("Kim", ((EditText) again.findViewById(R.id.editName)).getText().toString());
	}

	@Test
	public void createChecksTitleAndContentPostsAnonymouslyAndListsUnderMyQuestions() throws Exception {
		CreateForum create = open(CreateForum.class);
		assertEquals("Enter name", ((EditText) create.findViewById(R.id.editName)).getHint().toString());
		EditText title = (EditText) create.findViewById(R.id.editTitle);
		EditText content = (EditText) create.findViewById(R.id.editContent);
		// 48 characters and eleven words: refused as over 40, so the title limit also counts
		// characters.
		title.setText("A title that is far too long to be accepted here");
		content.setText(LONG);
		create.findViewById(R.id.btnSaveForum).performClick();
		assertEquals("Title must be less than 40 words", ShadowToast.getTextOfLatestToast());
		String mine = "mine " + stamp;
		title.setText(mine);
		content.setText("short");
		create.findViewById(R.id.btnSaveForum).performClick();
		assertEquals("Content words must be between 20 and 800 words!", ShadowToast.getTextOfLatestToast());
		content.setText(LONG);
		// With the server stopped the send must fail with a toast and leave the form open; finally
		// restarts it.
		StubServer.stop();
		try {
			create.findViewById(R.id.btnSaveForum).performClick();
			AppHost.waitFor(() -> "Send failed, please try again !".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(create.isFinishing());
		} finally {
			StubServer.start();
		}
		// The same filled form is sent again once the server is back.
		create.findViewById(R.id.btnSaveForum).performClick();
		AppHost.waitFor(() -> create.isFinishing());

		ListView news = loaded(AppHost.follow(create, newest.class));
		assertEquals(mine, title(news.getAdapter(), 0));
		@SuppressWarnings("unchecked")
		Map<String, Object> first = (Map<String, Object>) news.getAdapter().getItem(0);
		// No name was typed, so the topic is posted under "anonymity".
		assertEquals("anonymity", first.get("nick"));
		assertEquals(0, indexOf(loaded(open(myquestion.class)), mine));
	}

	@Test
	public void outButtonClosesEachScreen() throws Exception {
		for (Class<? extends Activity> type : new Class[] { GetPostMain.class, newest.class, myquestion.class, myanswer.class, CreateForum.class }) {
			Activity screen = open(type);
			screen.findViewById(R.id.btnOut).performClick();
			assertTrue(type.getSimpleName(), screen.isFinishing());
		}
	}
}
