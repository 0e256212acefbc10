/*
 * Shows the web page at the static URL in a WebView and turns special links into app actions,
 * while page start and finish post messages to handler to show or hide a looping progress
 * animation. A "type=down" link stores its title, tag and upload URL in static fields and opens a
 * dialog offering the camera, the album or the last used temp.jpg. The chosen image ends up in
 * that external-storage file and is decoded into the static path and image fields. PicActivity is
 * then started with NUM from picNum(). A background thread builds the thumbnail that decides
 * whether the third dialog row appears.
 */
package com.dralara.photofunia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TipWebView extends Activity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smswebview);

		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebViewClient(new MyWebClient());
		// URL is static, so whoever starts this activity sets it first.
		mWebView.loadUrl(TipWebView.URL);

		title = (TextView) findViewById(R.id.name2);
		title.setText(pageName());
		setTitle("");

		imageView = (ImageView) findViewById(R.id.webload);
		imageView.setVisibility(View.INVISIBLE);

		animationDrawable = new AnimationDrawable();
		// Eight frames, progress_1 to progress_8, are looked up by name and shown for 100 ms each,
		// so one loop takes 800 ms; handler starts and stops it.
		for (int i = 1; i <= 8; i++) {
			int id = getResources().getIdentifier("progress_" + i, "drawable", getPackageName());
			animationDrawable.addFrame(getResources().getDrawable(id), 100);
		}
		animationDrawable.setOneShot(false);
		imageView.setImageDrawable(animationDrawable);
		
		// Off the main thread, decodes the last temp.jpg and scales it to a 120x80 thumbnail for
		// the dialog's third row. A missing or undecodable file makes the scaling throw, which
		// leaves flag false so ListItemAdapter offers only two rows.
		Thread background = new Thread(new Runnable() {	
			public void run() {
				try {
					Bitmap listPicBit = BitmapFactory
					.decodeFile(Environment.getExternalStorageDirectory()
									.getPath() + "/temp.jpg");
					lastPicDra = new BitmapDrawable(
							createBitmapBySize(listPicBit, 120, 80));
					flag = true;
				} catch(Exception ex) {
					flag = false;
				}
			}
		});
		background.start();
	}

	/** The page's name; FavoWebView shows a favorite's. */
	protected String pageName() {
		return MainActivity.listName.get(MainActivity.num);
	}

	/** PicActivity's NUM for a picked photo: 1 from a template, 4 from a favorite. */
	protected int picNum() {
		return 1;
	}

	/**
	 * Scales to exactly width x height with filtering and ignores aspect ratio: a 300x300 crop
	 * becomes 120x80.
	 */
	public Bitmap createBitmapBySize(Bitmap bitmap,int width ,int height){
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

	/**
	 * Posts the code to handler, which is created with the activity on its main thread; 0 and 1
	 * are the only codes it acts on, and any other is ignored.
	 */
	private void sendAnMessage(int i) {
		Message message = new Message();
		message.what = i;
		handler.sendMessage(message);
	}

	Drawable lastPicDra;
	private AnimationDrawable animationDrawable;
	private ImageView imageView;
	private WebView mWebView;
	TextView title;
	public static String URL;
	public ProgressDialog pd;

	final class DemoJavaScriptInterface {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && url.startsWith("market://")) {
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			return false;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				imageView.setVisibility(View.VISIBLE);
				animationDrawable.start();
				break;
			case 1:
				imageView.setVisibility(View.INVISIBLE);
				animationDrawable.stop();
				break;
			}
		}
	};

	final class MyWebChromeClient extends WebChromeClient {

		/**
		 * Replaces every page alert with a fixed confirmation and ignores the page's own message.
		 * The dialog can't be cancelled, so OK is the only way to confirm result and let the
		 * page's script continue.
		 */
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder b2 = new AlertDialog.Builder(TipWebView.this)
					.setMessage(
							"Add to favorite success !")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			b2.setCancelable(false);
			b2.create();
			b2.show();
			return true;
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
		}
	}

	final class MyWebClient extends WebViewClient {
		/**
		 * Every URL is handled here and true is always returned, so the WebView loads a page only
		 * through the explicit loadUrl in the last branch. Any exception from parsing or from
		 * starting an activity is swallowed, and the current page stays as it is.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.indexOf("type=down") != -1) {
					String[] str = url.split("&");
					int index1 = str[1].indexOf("title=");
					pic_title = str[1].substring(index1 + 6);
					int index2 = str[2].indexOf("tag=");
					pic_tag = str[2].substring(index2 + 4);
					int index3 = str[3].indexOf("upload_url=");
					pic_http = str[3].substring(index3 + 11);
					selectPic();
				} else if (url.indexOf("type=apk") != -1) {
					Uri u = Uri.parse(url.split("&")[0]);
					Intent it = new Intent(Intent.ACTION_VIEW, u);
					startActivity(it);
				} else if (url.indexOf("type=market") != -1) {
					Uri u = Uri.parse(url.split("&")[0]);
					Intent it = new Intent(Intent.ACTION_VIEW, u);
					startActivity(it);
				} else if (url.indexOf("type=browser") != -1) {
					Uri u = Uri.parse(url.split("&")[0]);
					Intent it = new Intent(Intent.ACTION_VIEW, u);
					startActivity(it);
				} else {
					view.loadUrl(url);
				}
			} catch (Exception ex) {
			}
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			sendAnMessage(1);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			sendAnMessage(0);
		}
	}

	/**
	 * These are static, so the parsed link values and the picked image outlive this activity
	 * instance; pic_http, pic_title and pic_tag are filled only by a "type=down" link.
	 */
	public static String pic_http,pic_more_http,pic_save_http,pic_title,pic_tag;
	/**
	 * Points to the shared temp.jpg on external storage: the camera writes it, the crop and the
	 * album copy overwrite it, and "Last used picture" and the thumbnail thread read it.
	 */
	private static File sdcardTempFile;
	public static String path;
	public static Bitmap image;
	/**
	 * Parallel to str by dialog row; the third entry is 0 because that row draws lastPicDra
	 * instead of a resource.
	 */
	private int[] imgIds = { R.drawable.menu_camera, R.drawable.menu_gallery, 0 };
	private String[] str = { "Camera", "Albums", "Last used picture" };
	private final int ICON_LIST_DIALOG = 1;

	private static final int PHOTO_REQUEST_GALLERY = 1;
	private static final int PHOTO_REQUEST_CAMERA = 2;
	private static final int PHOTO_REQUEST_CUT = 3;

	private void selectPic() {
		showDialog(ICON_LIST_DIALOG);
	}

	/**
	 * Chains the picking steps: a camera result is cropped to 300x300 into the same temp file, and
	 * a crop or album result is decoded into path and image before PicActivity opens. Non-OK
	 * results, such as a cancelled pick, do nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (sdcardTempFile == null) { // the process was restarted while the camera or album was open
				sdcardTempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/temp.jpg");
			}
			switch (requestCode) {
			case PHOTO_REQUEST_CAMERA:
				// Crops the captured photo in place: input and output are the same temp file, with
				// a 1:1 aspect.
				Intent intent = new Intent("com.android.camera.action.CROP");			
				intent.setDataAndType(Uri.fromFile(sdcardTempFile), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("output", Uri.fromFile(sdcardTempFile));
				
				startActivityForResult(intent, PHOTO_REQUEST_CUT);
				break;
			case PHOTO_REQUEST_GALLERY:
				try {
					// An album that hands back the picked photo: it becomes the temp file the upload reads.
					if (data != null && data.getData() != null && !data.getData().equals(Uri.fromFile(sdcardTempFile))) {
						InputStream in = getContentResolver().openInputStream(data.getData());
						OutputStream out = new FileOutputStream(sdcardTempFile);
						byte[] buf = new byte[1024];
						int count;
						while ((count = in.read(buf)) > 0) {
							out.write(buf, 0, count);
						}
						out.close();
						in.close();
					}
					path = sdcardTempFile.getAbsolutePath();
					// decodeFile gives null for an unreadable file, and PicActivity is started
					// either way.
					image = BitmapFactory.decodeFile(path);

					Intent it = new Intent(TipWebView.this, PicActivity.class);
					it.putExtra("NUM", picNum());
					startActivity(it);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case PHOTO_REQUEST_CUT:
				try {
					path = sdcardTempFile.getAbsolutePath();
					image = BitmapFactory.decodeFile(path);

					Intent it = new Intent(TipWebView.this, PicActivity.class);
					it.putExtra("NUM", picNum());
					startActivity(it);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class ListItemAdapter extends BaseAdapter {
		public int getCount() {
			// The third row, "Last used picture", appears only once the background thread has
			// built its thumbnail.
			return flag ? 3 : 2;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(TipWebView.this);

			String text = str[position];
			textView.setText(text);
			textView.setTextSize(20);
			
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);
			
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setMinHeight(80);
			textView.setTextColor(Color.argb(255, 0, 134, 139));
			
			// Row 2 shows the thumbnail; the other rows use icons from imgIds by position.
			if(position == 2) {
				try {
					textView.setCompoundDrawablesWithIntrinsicBounds(lastPicDra, null, null, null);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} else {
				//left, top, right, bottom
				textView.setCompoundDrawablesWithIntrinsicBounds(imgIds[position],
						0, 0, 0);
			}

			textView.setPadding(15, 0, 15, 0);
			textView.setCompoundDrawablePadding(15);
			
			return textView;
		}
	}

	boolean flag = false;

	/**
	 * Dialog rows map by which: 0 is the camera, 1 the album and 2 the last used picture. Camera
	 * and album first check that external storage is mounted, since the temp file lives there, and
	 * show a toast otherwise.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case ICON_LIST_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select a picture from");
			
			BaseAdapter adapter = new ListItemAdapter();
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					if (which == 0) { // camera
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							try {
								sdcardTempFile = new File(
										Environment.getExternalStorageDirectory()
												.getPath() + "/temp.jpg");

                                // The camera writes the full photo into the temp file; the result
                                // arrives as PHOTO_REQUEST_CAMERA and goes on to the cropper.
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
								
								startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							Toast.makeText(getApplicationContext(),
								"There is no SDcard, please check !",
								Toast.LENGTH_SHORT).show();
						}
					} else if (which == 1) { // album
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							try {
								sdcardTempFile = new File(
										Environment.getExternalStorageDirectory()
												.getPath() + "/temp.jpg");
								Intent intent = new Intent(Intent.ACTION_PICK);
								intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
								
								// Asks the picker to write a 300x300 square crop straight into the
								// temp file. If it does, the returned URI is null or the temp
								// file's own, and onActivityResult skips its copy.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 300);
								intent.putExtra("outputY", 300);
								
								startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							Toast.makeText(getApplicationContext(),
								"There is no SDcard, please check !",
								Toast.LENGTH_SHORT).show();
						}
					} else if (which == 2) { // last used pic
						try {
							// Reads temp.jpg directly; a failed decode leaves image null and
							// PicActivity still starts.
							path = Environment.getExternalStorageDirectory()
									.getPath() + "/temp.jpg";
							image = BitmapFactory.decodeFile(path);
							Intent it = new Intent(TipWebView.this,
									PicActivity.class);
							it.putExtra("NUM", picNum());
							startActivity(it);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
				}
			};

			builder.setAdapter(adapter, listener);
			// Empty handler: the button only dismisses the dialog.
			builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

			dialog = builder.create();
			break;
		}

		return dialog;
	}
}
