/*
 * Shows an image file, whose path comes in the "str" extra, full screen with no title bar. A first
 * decode reads only the size, and a sampling factor is picked from the width. A second decode
 * loads the pixels in RGB_565. The bitmap goes to a ViewArea added to ll_viewArea, and the back
 * button finishes the activity.
 */
package com.dralara.photofunia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows a picture full screen, downsampled according to its width.
 * */

public class SeePicActivity extends Activity{
	private Button bt_back;
	
	private ViewArea viewArea;									//画布
	private LinearLayout ll_viewArea;						//LinearLayout 布局
	private LinearLayout.LayoutParams parm;			//LinearLayout 布局参数
	/**
	 * Stays null if decoding throws; it is still handed to ViewArea.
	 */
	Bitmap bmp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                   WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.see_pic);

		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		String path = bunde.getString("str");
		
		ImageView dis_pic = (ImageView) findViewById(R.id.dis_pic);
		
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;  // reduces memory issues (and doesn't load image into memory)
			BitmapFactory.decodeFile(path, options); // passing null output reduces memory issues
			// Only the width picks the factor. For example, 500 gives 1, 2000 falls in 1600 to
			// 3200 and gives 3, and 7000 gives 5.
			double img_width = options.outWidth;
			double img_height = options.outHeight;
            // Under 100 the sample size is left at its Options default.
            if (img_width < 100) {
            	// small images keep the default sample size
            } else if (img_width < 600) {
            	options.inSampleSize = 1;
            } else if (img_width < 1600) {
            	options.inSampleSize = 2;
            } else if (img_width < 3200) {
            	options.inSampleSize = 3;
            } else if (img_width < 6400){
            	options.inSampleSize = 4;
            } else if (img_width < 12800){
            	options.inSampleSize = 5;
            } else if (img_width < 25600){
            	options.inSampleSize = 6;
            } else {
	            // At 25600 or more the choice is left to ComputeSize, with -1 and 16384 as its
	            // limits.
	            options.inSampleSize = ComputeSize.computeSampleSize(options, -1, 16384);
            }
            
            // start actually loading the file
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565; // halves the memory that one pixel will take.
            bmp = BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bt_back=(Button)findViewById(R.id.pic_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ll_viewArea=(LinearLayout)findViewById(R.id.ll_viewArea);//找到我们的LinearLayout组件
		parm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// ViewArea gets the bitmap and fills the layout through MATCH_PARENT on both axes.
		viewArea= new ViewArea(this, bmp);				//把自己的试图加入
		ll_viewArea.addView(viewArea, parm);				//按照设定的属性进行装载
	}
}
