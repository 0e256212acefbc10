/*
 * Shows one template picture, picked by the "NUM" extra (1 or 4), and runs its upload, result
 * display, save, share and favorite actions. An upload is requested by broadcasting ACTION to a
 * separate upload service. The result comes back as an ACTION_FINISH broadcast to UploadList,
 * which sets flag so the two main buttons switch from upload/cancel to share/save. Every UI
 * change, including those from the favorite-download thread, goes as a numbered message through
 * handler on the main thread. Data is shared through static fields of MainActivity, TipWebView,
 * FavoWebView, FavoActivity and UploadFileService, not through intent extras.
 */
package com.dralara.photofunia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.khxunahhu.vckbfrrar157694.AdCallbackListener;
import com.khxunahhu.vckbfrrar157694.AirPlay;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Show the picture of tips, favorites, the user can upload the pic, 
 * the pic can save or share.
 */

@SuppressLint("HandlerLeak")
public class PicActivity extends Activity implements AdListener {
	/**
	 * Appended after the result link in the text that sendShareIntent shares.
	 */
	private static final String APP_MARKET = "market://details?id=com.dralara.photofunia";
	/**
	 * ACTION is sent to hand a file to the upload service; ACTION_FINISH is the reply this
	 * activity listens for.
	 */
	private static final String ACTION = "com.dralara.photofunia.action.NEW_FILE";
	private static final String ACTION_FINISH = "com.dralara.photofunia.action.UPLOAD_FINISH";
	/**
	 * Codes sent as the WHO extra; addFileToUploadService sends only ACTION_NEW_WHO (for num 1)
	 * and ACTION_FAVO_WHO (for num 4).
	 */
	private static final String ACTION_NEW_WHO = "1";
	private static final String ACTION_POPULAR_WHO = "2";
	private static final String ACTION_ALL_WHO = "3";
	private static final String ACTION_FAVO_WHO = "4";
	/**
	 * Folder for favorite thumbnails, each named by the MD5 hex of its template URL plus ".png";
	 * onCreate and addFavo must build that name the same way.
	 */
	private static final String PATH = "/data/data/com.dralara.photofunia/files/";
	
	/**
	 * False until UploadList sees a successful upload; it decides what the two main buttons do.
	 */
	boolean flag;
	/**
	 * Source code from the "NUM" extra: 1 uses TipWebView and MainActivity.list data, 4 uses
	 * FavoWebView and favorites data; any other value matches no branch.
	 */
	int num;
	
	TextView title;
	Button btnOKorShare;
	Button btnCancelorSave;
	Button add;
	
	private ImageView imageView;

	/** the animationDrawable */
	private AnimationDrawable animationDrawable;   
	
	/**Show the picture of tips, favorites */
	ImageView upload_image;
	
	/**
	 * save() writes here and passes the same path to the media scanner, so the two must stay in
	 * step.
	 */
	final String pic_path = "/sdcard/Pictrue/";
	
	private InterstitialAd interstitial;
	/**
	 * Static, so the alternation between the two ad kinds carries over between instances of this
	 * activity.
	 */
	private static boolean ADS_FLAG = false;
	private StartAppAd startAppAd =  new StartAppAd(this);
	
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there. Codes:
	 * 0 upload started, 1 success, -1 failure, -2 favorite added, 2 share, 3 save.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				
			// Hiding both buttons stops a second upload or a cancel while the spinner runs;
			// onKeyDown also ignores back while imageView is visible.
			case 0:
				startAds();
				btnOKorShare.setVisibility(View.INVISIBLE);
				btnCancelorSave.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.VISIBLE);
				animationDrawable.start(); 
				break;
				
			case 1:
				btnOKorShare.setVisibility(View.VISIBLE);
				btnCancelorSave.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				animationDrawable.stop();
				break;
				
			case -1:
				btnOKorShare.setVisibility(View.VISIBLE);
				btnCancelorSave.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				animationDrawable.stop();
				break;
				
			// Sent by the addFavo worker thread; routing it here keeps the view change on the main
			// thread.
			case -2:
				add.setVisibility(View.INVISIBLE);
				break;
			
			case 2:
				share();
				break;
				
			case 3:
				save();
				break;
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.pic);
		
		upload_image = (ImageView) findViewById(R.id.upload_image);
		flag = false;
		
		add = (Button) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(num == 1) {
					new AlertDialog.Builder(PicActivity.this)
					.setTitle("Add this template to favorite ?")
					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Download and file write run on a worker thread; the add button is
							// hidden only after they succeed.
							new addFavo().start();
						}
					}).show();
				} else if (num == 4) {
					new AlertDialog.Builder(PicActivity.this).setIcon(
							R.drawable.tips).setTitle(" Tips")
							.setMessage(" Delete this template ?")
							.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The favorite file and its entries in the three parallel
									// lists are removed at the same index, which keeps the lists
									// aligned.
									deleteFilePath(MainActivity.favo_list.get(FavoActivity.num));
									MainActivity.favo_list.remove(FavoActivity.num);
									MainActivity.favo_listName.remove(FavoActivity.num);
									MainActivity.favo_listHttp.remove(FavoActivity.num);
									
								}
							}).show();
					
				}
				
			}
		});
		// With no extras num stays 0, so no image or title is set and the num-specific helpers do
		// nothing.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			num = extras.getInt("NUM"); // For distinguish the picture come from Tips or Favorite
			if (num == 1) {
				upload_image.setImageBitmap(TipWebView.image);
				
				// If the thumbnail file already exists, the template is already a favorite, so the
				// add button is hidden.
				File file = new File(PATH + getStringMD5(MainActivity.list.get(MainActivity.num)) + ".png");
				if(file.exists()) {
					add.setVisibility(View.INVISIBLE);
				} else {
					add.setVisibility(View.VISIBLE);
				}
				
				title = (TextView)findViewById(R.id.name3);
				title.setText(MainActivity.listName.get(MainActivity.num));
				
			} else if (num == 4) {
				upload_image.setImageBitmap(FavoWebView.image);
				add.setVisibility(View.INVISIBLE);
				
				title = (TextView)findViewById(R.id.name3);
				title.setText("Favorite>"+ MainActivity.favo_listName.get(FavoActivity.num));
				
			}
			
		}
		
		// Upload and share button.
		btnOKorShare = (Button) findViewById(R.id.upload_OK);
		// Before a successful upload this starts the upload and spinner; after one, it shares.
		btnOKorShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (flag) {
					sendAnMessage(2);
				} else {
					sendAnMessage(0);
					addFileToUploadService();
				}
			}
		});
		
		btnCancelorSave = (Button) findViewById(R.id.upload_Cancel);
		// Before a successful upload this closes the screen; after one, it saves.
		btnCancelorSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (flag) {
					sendAnMessage(3);
				} else {
					finish();
				}
			}
		});
		
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this instance.
		IntentFilter filter = new IntentFilter(ACTION_FINISH);
		registerReceiver(UploadList, filter);
		
		// Progress bar
		imageView = (ImageView) findViewById(R.id.imageview1);
		imageView.setVisibility(View.INVISIBLE);
		animationDrawable = new AnimationDrawable(); 
		// Frames progress_1 to progress_8 are found by name at 100 ms each and loop, giving an 800
		// ms cycle.
		for (int i = 1; i <= 8; i++) {
			int id = getResources().getIdentifier( 
					"progress_" + i, "drawable",getPackageName());
			animationDrawable.addFrame(getResources().getDrawable(id), 100);
		}
		animationDrawable.setOneShot(false);
		imageView.setImageDrawable(animationDrawable);
		
		// Made once per instance for the back-key ad; every method of adCallbackListener is empty.
		if(airPlay == null) {
			airPlay = new AirPlay(this, adCallbackListener, false);
		}
		
	}
	
	@Override
    public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}
	
	/**Alternate output ads */
	private void startAds() {
		// Calls alternate: the first builds and loads an interstitial, which is shown later in
		// onReceiveAd; the next shows a StartAppAd and preloads another.
		if (ADS_FLAG) {
			ADS_FLAG = false;
			startAppAd.showAd();
			startAppAd.loadAd();
		} else {
			interstitial = new InterstitialAd(this, MainActivity.admob_ID);
			AdRequest adRequest = new AdRequest();
			interstitial.loadAd(adRequest);
			interstitial.setAdListener(this);
			ADS_FLAG = true;
		}
	}

	protected void onDestroy() {
		unregisterReceiver(UploadList);
		super.onDestroy();
	}

	// Receiver message from the UploadFileService
	// Judgment the recognition status of the photo to refresh UI
	private final BroadcastReceiver UploadList = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("RESULT");
			// A missing "NUMBER" gives 0, which matches neither branch, so a "YES" without it
			// changes nothing.
			int num = intent.getIntExtra("NUMBER", 0);
			if (result.equals("YES")) {
				if (num == 1) {
					// The new image and links are copied from UploadFileService into TipWebView
					// statics, which sendShareIntent then reads.
					flag = true;
					btnOKorShare.setText("Share");
					btnCancelorSave.setText("Save");
					sendAnMessage(1);
					TipWebView.image = UploadFileService.image;
					upload_image.setImageBitmap(UploadFileService.image);
					TipWebView.pic_save_http = UploadFileService.pic_save_http;
					TipWebView.pic_more_http = UploadFileService.pic_more_http;
				} else if(num == 4) {
					flag = true;
					btnOKorShare.setText("Share");
					btnCancelorSave.setText("Save");
					sendAnMessage(1);
					FavoWebView.image = UploadFileService.image;
					upload_image.setImageBitmap(UploadFileService.image);
					FavoWebView.pic_save_http = UploadFileService.pic_save_http;
					FavoWebView.pic_more_http = UploadFileService.pic_more_http;
				}
			} else {
				// On failure flag is reset and message -1 restores the buttons, so another photo
				// can be uploaded.
				flag = false;
				Toast.makeText(PicActivity.this, "The photo can not recognized, please select another one!", Toast.LENGTH_LONG).show();
				sendAnMessage(-1);
			} 
		};
	};
	
	// Share the effect photo to the email or other software.
	private void share() {
		sendShareIntent();		
	}
	
	// Save the effect photo to the SD card "/sdcard/Pictrue/".
	private void save() {
		// A millis value such as 123456 gives the file "/sdcard/Pictrue/123456.jpg".
		long photoname = System.currentTimeMillis(); // Naming a picture with
														// the current time
		String name = Long.toString(photoname); // Time into a string
		if (num == 1) {
			try {
				// Both branches write the result bitmap held in UploadFileService.image.
				saveImageFile(UploadFileService.image, name);
				// The media scanner is told of the new file, so the gallery shows it.
				MediaScannerConnection.scanFile(this, new String[] { pic_path + name + ".jpg" }, null, null);
				Toast.makeText(getApplicationContext(),
						"Save Success: /sdcard/Pictrue/",
						Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Save Fail",
						Toast.LENGTH_SHORT).show();
			}
		} else if (num == 4) {
			try {
				saveImageFile(UploadFileService.image, name);
				MediaScannerConnection.scanFile(this, new String[] { pic_path + name + ".jpg" }, null, null);
				Toast.makeText(getApplicationContext(),
						"Save Success: /sdcard/Pictrue/",
						Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Save Fail",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// Share the picture through the Intent
	private void sendShareIntent() {
		if (num == 1) {
			try {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				// Only text is shared: the result link, blank lines, then the market link.
				send.putExtra(Intent.EXTRA_TEXT, TipWebView.pic_save_http + "\n\n\n" + APP_MARKET);
				startActivity(Intent.createChooser(send, "Share"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(num == 4) {
			try {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, FavoWebView.pic_save_http + "\n\n\n" + APP_MARKET);
				startActivity(Intent.createChooser(send, "Share"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Save picture
	private void saveImageFile(Bitmap bm, String fileName) throws IOException {
		// If the folder can't be made, opening the stream throws IOException, which save() reports
		// as "Save Fail".
		File dirFile = new File(pic_path);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myFile = new File(pic_path + fileName + ".jpg");
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
	}
	
	// Save url picture
	private void saveUrlImageFile(Bitmap bm, String fileName) throws Exception {
		// Writes a PNG into PATH; addFavo passes the MD5 hex name, so the file matches the name
		// checked in onCreate.
		File myFile = new File(PATH + fileName + ".png");
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myFile));
		bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
		bos.flush();
		bos.close();
	}
	
	// Delete file path
	private void deleteFilePath(String path) {
		try {
			File file = new File(path);
			if (file.exists() || file.isFile()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}
	
	// Send a message
	private void sendAnMessage(int infoId) {
		// Can be called from any thread; the message is handled on the thread that created
		// handler.
		Message msg = new Message();
		msg.what = infoId;
		handler.sendMessage(msg);
	}
	
	// Network connection for upload
	private void addFileToUploadService() {
		if(num == 1) {
			// Values come from TipWebView statics and are read by the upload service from the
			// broadcast extras.
			Intent intentAddFile = new Intent(ACTION); 
			intentAddFile.putExtra("TITLE", TipWebView.pic_title);
			intentAddFile.putExtra("URL", TipWebView.pic_http); 
			intentAddFile.putExtra("ADDFILEPATH", TipWebView.path);
			intentAddFile.putExtra("TAG", TipWebView.pic_tag);
			intentAddFile.putExtra("WHO", ACTION_NEW_WHO);
			sendBroadcast(intentAddFile);
		} else if(num == 4) {
			Intent intentAddFile = new Intent(ACTION); 
			intentAddFile.putExtra("TITLE", FavoWebView.pic_title);
			intentAddFile.putExtra("URL", FavoWebView.pic_http); 
			intentAddFile.putExtra("ADDFILEPATH", FavoWebView.path);
			intentAddFile.putExtra("TAG", FavoWebView.pic_tag);
			intentAddFile.putExtra("WHO", ACTION_FAVO_WHO); 
			sendBroadcast(intentAddFile);
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the spinner shows, back is not handled here and returns false, so the activity
			// stays open during an upload.
			if(imageView.getVisibility() != View.VISIBLE) {
				airPlay.startSmartWallAd();
				finish();
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// MD5
	private String getStringMD5(String string_in) {
		// Returns null if the digest can't be made; otherwise 32 hex characters for the 16-byte
		// MD5.
		String s = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			s = bytesToString(md5.digest(string_in.getBytes()));
		} catch (Exception e) {
		}
		return s;
	}

	private String bytesToString(byte[] bt) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		// Two output chars per byte, high nibble first.
		char str[] = new char[bt.length * 2];
		int k = 0;
		for (byte b : bt) {
			// >>> binds tighter than &, so this is (b >>> 4) & 0xf; for byte 0xAB (-85) the
			// sign-extended int 0xFFFFFFAB shifts to 0x0FFFFFFA, masked to 0xA, and the byte
			// becomes "ab".
			str[k++] = hexDigits[b >>> 4 & 0xf];
			str[k++] = hexDigits[b & 0xf];
		}
		return new String(str);
	}
	
	/**
	 * Downloads the template image at MainActivity.num, saves it as a PNG thumbnail, appends it to
	 * the three favorite lists and posts -2. Any exception ends the thread silently; if it comes
	 * before the adds, the lists stay unchanged.
	 */
	private class addFavo extends Thread {
		public void run() {
			String icon_name = PATH + getStringMD5(MainActivity.list.get(MainActivity.num))
					+ ".png";
			try {
				// Network access runs here on the worker thread, not on the main thread.
				InputStream in = new URL(MainActivity.list.get(MainActivity.num)).openStream();
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				saveUrlImageFile(bm, getStringMD5(MainActivity.list.get(MainActivity.num)));
				MainActivity.favo_list.add(icon_name);
				MainActivity.favo_listName.add(MainActivity.listName.get(MainActivity.num));
				MainActivity.favo_listHttp.add(MainActivity.listHttp.get(MainActivity.num));
				
				sendAnMessage(-2);
			} catch (MalformedURLException e) {
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		// Shows only the interstitial built by startAds.
		if (arg0 == interstitial) {
			interstitial.show();
		}
	}
	
	private AirPlay airPlay;
	AdCallbackListener adCallbackListener = new AdCallbackListener() {

		@Override
		public void onAdCached(AdType adType) {
			
		}

		@Override
		public void onAdError(String errorMessage) {
			
		}

		@Override
		public void onSDKIntegrationError(String errorMessage) {
			
		}

		@Override
		public void onSmartWallAdShowing() {

		}

		@Override
		public void onSmartWallAdClosed() {
			
		}

		@Override
		public void onVideoAdShowing() {
			
		}

		@Override
		public void onVideoAdFinished() {
			
		}
		
	};
}
