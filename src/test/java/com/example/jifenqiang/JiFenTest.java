/*
 * Tests the offer wall JiFenActivity against the server that StubServer runs. Each test opens the
 * screen through open, which also finds its list, and then waits until the adapter holds the three
 * offers the server returns. The tests cover the loading animation and its hiding once offers
 * arrive, the text and icon of each row, what tapping a row and the cancel button do, and the
 * error path when StubServer is stopped. uuid is a static field, so a value set in one test stays
 * for any test that runs later.
 */
package com.example.jifenqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralara.photofunia.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JiFenTest {
	private JiFenActivity offers;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
	}

	private void open() {
		offers = Robolectric.buildActivity(JiFenActivity.class).setup().get();
		list = (ListView) offers.findViewById(R.id.icon_list);
	}

	@Test
	public void offersShowNameDescriptionPointsAndIcon() throws Exception {
		open();
		ImageView loading = (ImageView) offers.findViewById(R.id.icon_load);
		// While the offers load, the loading image must be an eight-frame animation.
		assertEquals(8, ((AnimationDrawable) loading.getDrawable()).getNumberOfFrames());
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(View.INVISIBLE, offers.findViewById(R.id.icon_load).getVisibility());
		// Icons arrive after the rows, so this polls until row 2 shows a decoded bitmap 120 pixels
		// wide.
		AppHost.waitFor(() -> {
			ImageView icon = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.sItemIcon);
			return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 120;
		});
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("Puzzle Garden", ((TextView) item.findViewById(R.id.sItemTitle)).getText().toString());
		assertEquals("Install and open to earn points", ((TextView) item.findViewById(R.id.sItemInfo)).getText().toString());
		// Points are shown with a leading plus sign, here "+50".
		assertEquals("+50", ((TextView) item.findViewById(R.id.coinText)).getText().toString());
	}

	@Test
	public void tapOpensMarketOrBrowserAndCancelCloses() throws Exception {
		// Set before opening because the web offer's link is expected to carry it as the uuid
		// parameter.
		JiFenActivity.uuid = "u-42";
		open();
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Row 0 is a market offer, opened in the market app; row 1 is a web offer, opened in a
		// browser with the uuid appended.
		list.performItemClick(null, 0, 0);
		Intent market = shadowOf(offers).getNextStartedActivity();
		assertEquals("market://details?id=org.example.puzzlegarden", market.getDataString());
		assertEquals("com.android.vending", market.getComponent().getPackageName());
		list.performItemClick(null, 1, 1);
		assertEquals("http://ads.example/offer/quiz?uuid=u-42", shadowOf(offers).getNextStartedActivity().getDataString());
		offers.findViewById(R.id.icon_cancel).performClick();
		assertTrue(offers.isFinishing());
	}

	@Test
	public void serverDownSaysSoAndCloses() throws Exception {
		// Stopping the server makes the offer fetch fail; the finally block starts it again so
		// later tests can still reach it.
		StubServer.stop();
		try {
			open();
			AppHost.waitFor(() -> offers.isFinishing());
			assertEquals("Connect failed, please try again !", ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.start();
		}
	}
}
