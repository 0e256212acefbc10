/*
 * Lets the user pick a chat background and returns the choice to the caller as the int extra
 * "NUM". That value is a drawable id when a grid cell is tapped, -1 after an album photo has been
 * decoded and saved as bg.jpg in the app's files directory, and 0 for back and for any failure.
 * Album picks go out through startActivityForResult and come back in onActivityResult, which
 * downsamples the image, writes it with saveImageFile and then finishes with the result.
 */
package com.dralara.photofunia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SelectBgActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_bg);
		bt_back = (Button) findViewById(R.id.select_bg_back);
		// Back still reports RESULT_OK, with NUM 0 marking that nothing was chosen.
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ii = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("NUM", 0);
				ii.putExtras(bundle);

				SelectBgActivity.this.setResult(RESULT_OK, ii);
				SelectBgActivity.this.finish();
			}
		});
		bt_choose = (Button) findViewById(R.id.select_album);
		bt_choose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Also asks the picker to put the bitmap in the result extras; onActivityResult
				// reads that bitmap only when the result carries no URI.
				intent.putExtra("return-data", true);
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});
		gv = (GridView) findViewById(R.id.bg_grid);
		// The adapter and the click handler share imgs, so a grid position indexes the same
		// drawable id that is sent back.
		gv.setAdapter(new AddBgViewAdapter(this, imgs));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, 
				int arg2, long arg3) {
				Intent ii = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("NUM", imgs[arg2]);
				ii.putExtras(bundle);
				
				SelectBgActivity.this.setResult(RESULT_OK, ii);
				SelectBgActivity.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks skip everything and leave this screen open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PHOTO_REQUEST_GALLERY:
					if (data != null) {
						Uri mImageCaptureUri = data.getData();

						if (mImageCaptureUri != null) {
							try {
								// Resolves the content URI to a file path through its DATA column,
								// the only column requested, hence index 0. A null cursor or an
								// empty result throws and lands in the catch, which returns NUM 0.
								Cursor cursor = this.getContentResolver().query(mImageCaptureUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
								cursor.moveToFirst();
								String filePath = cursor.getString(0);
								cursor.close();

								BitmapFactory.Options opts = new BitmapFactory.Options();
								// The first pass reads only the dimensions into outWidth and
								// outHeight, without allocating pixels.
								opts.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(filePath, opts);

								// The sample size grows with the width; for example, a
								// 2000-pixel-wide photo falls in the below-3200 band and is
								// decoded with inSampleSize 3.
								if (opts.outWidth < 100) {
									// small images keep the default sample size
								} else if (opts.outWidth < 600) { //sample according to the width
									opts.inSampleSize = 1;
								} else if (opts.outWidth < 1600) {
									opts.inSampleSize = 2;
								} else if (opts.outWidth < 3200) {
									opts.inSampleSize = 3;
								} else if (opts.outWidth < 6400) {
									opts.inSampleSize = 4;
								} else if (opts.outWidth < 12800) {
									opts.inSampleSize = 5;
								} else if (opts.outWidth < 25600) {
									opts.inSampleSize = 6;
								} else {
									// Widths of 25600 and up leave the choice to
									// ComputeSize.computeSampleSize with BITMAP_SIZE.
									opts.inSampleSize = ComputeSize.computeSampleSize(opts, -1, BITMAP_SIZE);
								}

								opts.inJustDecodeBounds = false;
								Bitmap tempBitmap = BitmapFactory.decodeFile(filePath, opts);
								// Every album pick overwrites the same bg.jpg.
								String fileName = tou_path + "bg" + pic_temp_file_huozui;
								saveImageFile(tempBitmap, fileName);

								Intent ii = new Intent();
								Bundle bundle = new Bundle();
								bundle.putInt("NUM", -1);
								ii.putExtras(bundle);
								
								SelectBgActivity.this.setResult(RESULT_OK, ii);
								SelectBgActivity.this.finish();
								
								// Both outcomes break out of the switch here, so the extras branch
								// below runs only when the result carries no URI.
								break;
							} catch (Exception ex) {
								Intent ii = new Intent();
								Bundle bundle = new Bundle();
								bundle.putInt("NUM", 0);
								ii.putExtras(bundle);
								
								SelectBgActivity.this.setResult(RESULT_OK, ii);
								SelectBgActivity.this.finish();
								break;
							}
						}
						// Handles pickers that return the image as a "data" bitmap extra; if that
						// extra holds no bitmap, no result is set and the activity stays open.
						Bundle extras = data.getExtras();
						if (extras != null) {
							try {
								Bitmap bt = extras.getParcelable("data");
								if (bt != null) {
									String fileName = tou_path + "bg" + pic_temp_file_huozui;
									saveImageFile(bt, fileName);
									Intent ii = new Intent();
									Bundle bundle = new Bundle();
									bundle.putInt("NUM", -1);
									ii.putExtras(bundle);
									
									SelectBgActivity.this.setResult(RESULT_OK, ii);
									SelectBgActivity.this.finish();
								}
							} catch (Exception ex) {
								Intent ii = new Intent();
								Bundle bundle = new Bundle();
								bundle.putInt("NUM", 0);
								ii.putExtras(bundle);
								
								SelectBgActivity.this.setResult(RESULT_OK, ii);
								SelectBgActivity.this.finish();
							}
						}
					} else {
						// A null result intent is reported like back, with NUM 0.
						Intent ii = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("NUM", 0);
						ii.putExtras(bundle);
						SelectBgActivity.this.setResult(RESULT_OK, ii);
						SelectBgActivity.this.finish();
					}
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100, replacing any existing file; IO errors propagate
	 * to onActivityResult, whose catch turns them into NUM 0.
	 */
	private void saveImageFile(Bitmap bm, String fileName) throws IOException {
		File myFile = new File(fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
	}

	private static final int PHOTO_REQUEST_GALLERY = 1;
	/**
	 * Used only for images at least 25600 pixels wide, as the limit passed to ComputeSize.
	 */
	private static final int BITMAP_SIZE = 16384;
	private static String pic_temp_file_huozui = ".jpg";

	private GridView gv;
	private Button bt_back, bt_choose;
	private final String tou_path = "/data/data/com.dralara.photofunia/files/";
	private Integer[] imgs = { R.drawable.chat_bg_01, R.drawable.chat_bg_02, R.drawable.chat_bg_03, R.drawable.chat_bg_04,
					R.drawable.chat_bg_05, R.drawable.chat_bg_06, R.drawable.chat_bg_07, R.drawable.chat_bg_08,
					R.drawable.chat_bg_09, R.drawable.chat_bg_10, R.drawable.chat_bg_11, R.drawable.chat_bg_12, };
}
