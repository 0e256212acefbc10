/*
 * Follows a photo through the template flow: a tap in MainActivity's grid opens TipWebView, the
 * page's down link offers camera, album or last used, a crop hands the file to PicActivity, and
 * UploadFileService turns it into an effect to share, save or keep as a favorite. Results pass
 * between screens through static fields (TipWebView.path and image, the pic_* URLs,
 * UploadFileService.image, MainActivity's favorite lists), so setUp clears what an earlier test
 * could leave and relaunches the app. photo() also makes input files for ChatTest.
 */
package com.dralara.photofunia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iiseeuu.asyncimage.widget.AsyncImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import javax.imageio.ImageIO;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoEffectTest {
	/**
	 * The app's private files directory; setUp empties it so favorites start fresh, and expects it
	 * to exist, since listFiles gives null otherwise.
	 */
	private static final String FILES = "/data/data/com.dralara.photofunia/files/";
	private ActivityController<MainActivity> app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		for (File f : new File(FILES).listFiles()) {
			f.delete();
		}
		// takePhoto puts camera output in temp.jpg at the root of external storage, so an old one
		// is removed.
		new File(Environment.getExternalStorageDirectory(), "temp.jpg").delete();
		UploadFileService.image = null;
		app = AppHost.launch();
		main = app.get();
	}

	/**
	 * With image true, writes a 300x200 JPEG holding a filled oval; with false, 5000 zero bytes
	 * that are no picture at all. Parent directories are made first, and the file is returned for
	 * chaining.
	 */
	static File photo(File file, boolean image) throws Exception {
		file.getParentFile().mkdirs();
		if (image) {
			BufferedImage picture = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
			picture.getGraphics().fillOval(40, 20, 200, 160);
			ImageIO.write(picture, "jpg", file);
		} else {
			OutputStream out = new FileOutputStream(file);
			out.write(new byte[5000]);
			out.close();
		}
		return file;
	}

	private TipWebView openTemplate(int position) {
		GridView grid = (GridView) main.findViewById(R.id.grid);
		grid.performItemClick(null, position, position);
		return AppHost.follow(main, TipWebView.class);
	}

	/** Follows the page's "down" link, which asks where the photo comes from. */
	private AlertDialog sources(TipWebView tip) throws Exception {
		WebView web = (WebView) tip.findViewById(R.id.webview);
		String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
		String link = page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
		// Handing the link to the page's WebViewClient stands for the user's tap, and the app
		// answers with the source dialog.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Takes a photo with the camera, as the user would. */
	private PicActivity takePhoto(TipWebView tip, boolean image) throws Exception {
		// Item 0 is the camera; the photo is written to temp.jpg before RESULT_OK because neither
		// the camera nor the crop reply carries data.
		shadowOf(sources(tip)).clickOnItem(0);
		Intent camera = shadowOf(tip).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		photo(new File(Environment.getExternalStorageDirectory(), "temp.jpg"), image);
		shadowOf(tip).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(tip).getNextStartedActivityForResult().intent;
		shadowOf(tip).receiveResult(crop, Activity.RESULT_OK, null);
		return AppHost.follow(tip, PicActivity.class);
	}

	/** OK, with the upload service running as MainActivity started it. */
	private void applyEffect(final PicActivity pic) throws Exception {
		// Robolectric does not run started services, so the one MainActivity started is built here
		// from its own intent before OK is tapped; the wait ends when imageview1 is hidden again.
		Intent started = AppHost.startedService(main, "com.dralara.photofunia.service");
		Robolectric.buildService(UploadFileService.class, started).create();
		pic.findViewById(R.id.upload_OK).performClick();
		AppHost.waitFor(() -> pic.findViewById(R.id.imageview1).getVisibility() != View.VISIBLE);
	}

	/**
	 * Laying the grid out at 720 by 1280 creates its child views so the first thumbnail can load.
	 * During a fling a new URL leaves the image empty even after half a second; going idle lets it
	 * load.
	 */
	@Test
	public void gridShowsThumbnailsAndPausesDuringAFling() throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.grid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 720, 1280);
		final AsyncImageView first = (AsyncImageView) grid.getChildAt(0).findViewById(R.id.async_image);
		AppHost.waitFor(() -> first.getDrawable() != null);

		main.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		first.setUrl(MainActivity.list.get(3));
		Thread.sleep(500);
		AppHost.waitFor(() -> true);
		assertEquals(null, first.getDrawable());
		main.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppHost.waitFor(() -> first.getDrawable() != null);
	}

	@Test
	public void listThatCannotLoadSaysSoAndStillOpensTheMainScreen() throws Exception {
		// With the server stopped the list fetch fails and the toast shows while the main screen
		// still opens; finally restarts it for the other tests.
		StubServer.stop();
		try {
			AppHost.launch().get();
			assertEquals("Load templates failed, please check the network !", ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.start();
		}
	}

	/**
	 * Template 1 is Billboard: the page URL, the title on PicActivity, pic_title with %20 for
	 * spaces and the upload URL pic_http all follow from it.
	 */
	@Test
	public void templatePageOffersCameraAlbumsAndLastUsedThenShowsThePhoto() throws Exception {
		TipWebView tip = openTemplate(1);
		assertEquals("Billboard", ((TextView) tip.findViewById(R.id.name2)).getText().toString());
		assertEquals("http://templates.example/page.php?id=1", shadowOf((WebView) tip.findViewById(R.id.webview)).getLastLoadedUrl());
		PicActivity pic = takePhoto(tip, true);
		assertEquals(1, pic.getIntent().getIntExtra("NUM", 0));
		assertEquals("Billboard", ((TextView) pic.findViewById(R.id.name3)).getText().toString());
		assertEquals("Billboard", TipWebView.pic_title.replace("%20", " "));
		assertEquals("http://upload.example/api/micat.php", TipWebView.pic_http);

		final TipWebView again = openTemplate(1);
		AppHost.waitFor(() -> again.flag);
		shadowOf((WebView) again.findViewById(R.id.webview)).getWebViewClient()
				.shouldOverrideUrlLoading(null, "http://templates.example/go?type=down&title=B&tag=billboard&upload_url=http://upload.example/api/micat.php");
		AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
		// With a photo already taken the dialog lists camera, album and last used; with the SD
		// card removed the camera refuses with a toast.
		assertEquals(3, sources.getListView().getAdapter().getCount());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(sources).clickOnItem(0);
		assertEquals("There is no SDcard, please check !", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * After the effect, OK and Cancel become Share and Save, and UploadFileService and TipWebView
	 * hold the same result URL.
	 */
	@Test
	public void effectUploadsThePhotoThenSharesAndSavesTheResult() throws Exception {
		final PicActivity pic = takePhoto(openTemplate(0), true);
		applyEffect(pic);
		Button ok = (Button) pic.findViewById(R.id.upload_OK);
		Button cancel = (Button) pic.findViewById(R.id.upload_Cancel);
		assertEquals("Share", ok.getText().toString());
		assertEquals("Save", cancel.getText().toString());
		assertTrue(UploadFileService.pic_save_http.startsWith("http://upload.example/files/"));
		assertEquals(UploadFileService.pic_save_http, TipWebView.pic_save_http);

		ok.performClick();
		AppHost.waitFor(() -> true);
		Intent chooser = shadowOf(pic).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the result URL, three newlines, then a market link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(UploadFileService.pic_save_http + "\n\n\nmarket://"));

		// Counting /sdcard/Pictrue/ before and after shows Save adds exactly one file, also the
		// one path handed to the media scanner.
		int before = new File("/sdcard/Pictrue/").list().length;
		cancel.performClick();
		AppHost.waitFor(() -> true);
		assertEquals("Save Success: /sdcard/Pictrue/", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, new File("/sdcard/Pictrue/").list().length);
		assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
		assertTrue(new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next()).isFile());
	}

	@Test
	public void albumPhotoAndACameraPhotoAfterARestartReachTheEffect() throws Exception {
		// Album route first: item 1 asks for EXTERNAL_CONTENT_URI, and the returned content URI is
		// backed by a registered stream, so TipWebView.path must hold the same bytes as
		// picked.jpg.
		TipWebView tip = openTemplate(0);
		shadowOf(sources(tip)).clickOnItem(1);
		Intent album = shadowOf(tip).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
		File picked = photo(new File("/sdcard/DCIM/picked.jpg"), true);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(tip.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
		shadowOf(tip).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
		AppHost.follow(tip, PicActivity.class);
		assertNotNull(TipWebView.image);
		assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(TipWebView.path).toPath())));

		shadowOf(sources(tip)).clickOnItem(0);
		Intent camera = shadowOf(tip).getNextStartedActivityForResult().intent;
		Field temp = TipWebView.class.getDeclaredField("sdcardTempFile"); // the app's process ended while the camera was open
		temp.setAccessible(true);
		temp.set(null, null);
		// Without sdcardTempFile the app crops from the camera's EXTRA_OUTPUT URI, which the crop
		// request's data must equal.
		shadowOf(tip).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(tip).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void uploadResumesWhereTheServerStopped() throws Exception {
		final PicActivity pic = takePhoto(openTemplate(2), true);
		File file = new File(TipWebView.path);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Sends the first 1000 bytes by hand with FILE_POS=0 and LEN=1000, Command-Length giving
		// the header's length; the server answers RES=1. The photo must hold at least 1000 bytes
		// for this.
		String head = "VER=2.0&CMD=send_file&UID=&PS=&FILE_NAME=" + file.getName() + "&FILE_INFO=" + file.lastModified()
				+ "&FILE_SIZE=" + bytes.length + "&FILE_POS=0&LEN=1000\r\n";
		HttpURLConnection conn = (HttpURLConnection) new URL("http://upload.example/api/micat.php").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Command-Length", String.valueOf(head.length()));
		OutputStream out = conn.getOutputStream();
		out.write(head.getBytes());
		out.write(bytes, 0, 1000);
		out.close();
		assertEquals("RES=1", new Scanner(conn.getInputStream()).next());

		// The app's own upload then has to complete the file, so the copy stored at pic_more_http
		// must match every byte of the original.
		applyEffect(pic);
		assertEquals("Share", ((Button) pic.findViewById(R.id.upload_OK)).getText().toString());
		byte[] stored = new URL(UploadFileService.pic_more_http).openStream().readAllBytes();
		assertTrue(Arrays.equals(bytes, stored));
	}

	@Test
	public void photoTheEffectCannotRecognizeGivesTheButtonsBack() throws Exception {
		// Zero bytes cannot be recognized as a photo, so the toast shows and the buttons return to
		// OK with Cancel visible.
		final PicActivity pic = takePhoto(openTemplate(3), false);
		applyEffect(pic);
		assertEquals("The photo can not recognized, please select another one!", ShadowToast.getTextOfLatestToast());
		assertEquals("OK", ((Button) pic.findViewById(R.id.upload_OK)).getText().toString());
		assertEquals(View.VISIBLE, pic.findViewById(R.id.upload_Cancel).getVisibility());
	}

	/**
	 * Template 2 is Art Gallery. Adding it hides the add button, fills the static lists and stores
	 * a file; clearing the lists and relaunching proves they are reloaded from storage. Opened
	 * from FavoActivity it gives NUM 4 and a Favorite> title, and the effect still works.
	 */
	@Test
	public void favoriteIsAddedKeptAfterARestartAndOpensItsOwnEffect() throws Exception {
		final PicActivity pic = takePhoto(openTemplate(2), true);
		pic.findViewById(R.id.add).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> pic.findViewById(R.id.add).getVisibility() == View.INVISIBLE);
		assertEquals(Arrays.asList("Art Gallery"), MainActivity.favo_listName);
		assertTrue(new File(MainActivity.favo_list.get(0)).isFile());
		PicActivity reopened = takePhoto(openTemplate(2), true);
		assertEquals(View.INVISIBLE, reopened.findViewById(R.id.add).getVisibility());

		app.pause().stop().destroy();
		MainActivity.favo_list.clear();
		MainActivity.favo_listName.clear();
		MainActivity.favo_listHttp.clear();
		main = AppHost.launch().get();
		assertEquals(Arrays.asList("Art Gallery"), MainActivity.favo_listName);
		assertEquals(Arrays.asList("http://templates.example/page.php?id=2"), MainActivity.favo_listHttp);

		main.findViewById(R.id.favo).performClick();
		FavoActivity favorites = AppHost.follow(main, FavoActivity.class);
		GridView grid = (GridView) ((android.view.ViewGroup) favorites.findViewById(android.R.id.content)).getChildAt(0);
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("Art Gallery", ((TextView) item.findViewById(R.id.add_item_text)).getText().toString());
		grid.performItemClick(item, 0, 0);
		FavoWebView favo = AppHost.follow(favorites, FavoWebView.class);
		assertEquals("Art Gallery", ((TextView) favo.findViewById(R.id.name2)).getText().toString());
		PicActivity favoPic = takePhoto(favo, true);
		assertEquals(4, favoPic.getIntent().getIntExtra("NUM", 0));
		assertEquals("Favorite>Art Gallery", ((TextView) favoPic.findViewById(R.id.name3)).getText().toString());
		applyEffect(favoPic);
		assertEquals("Share", ((Button) favoPic.findViewById(R.id.upload_OK)).getText().toString());
		assertNotNull(FavoWebView.pic_save_http);
	}

	/**
	 * The good-apps button opens a market search; back brings a dialog whose negative button is
	 * Rate, and its positive button finishes the app.
	 */
	@Test
	public void goodAppsOpensTheMarketAndBackAsksRateOrExit() throws Exception {
		main.findViewById(R.id.hao).performClick();
		assertEquals("market://search?q=pub:Example.Publisher", shadowOf(main).getNextStartedActivity().getDataString());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> main.isFinishing());
	}

	/**
	 * SeePicActivity is started directly with the file path in str; it puts a ViewArea in
	 * ll_viewArea, loads bmp, and pic_back finishes it.
	 */
	@Test
	public void seePicShowsThePictureFullScreenAndBackCloses() throws Exception {
		File file = photo(new File("/sdcard/Temp/see.jpg"), true);
		Intent intent = new Intent(main, SeePicActivity.class).putExtra("str", file.getPath());
		SeePicActivity see = Robolectric.buildActivity(SeePicActivity.class, intent).setup().get();
		LinearLayout area = (LinearLayout) see.findViewById(R.id.ll_viewArea);
		assertTrue(area.getChildAt(0) instanceof ViewArea);
		assertNotNull(see.bmp);
		see.findViewById(R.id.pic_back).performClick();
		assertTrue(see.isFinishing());
	}
}
