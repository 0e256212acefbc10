/*
 * Wraps one bitmap in an ImageView that fills this frame and scales the whole picture to fit,
 * centred, keeping its aspect ratio.
 */
package com.dralara.photofunia;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The area SeePicActivity shows a picture in: the bitmap fitted to the area and centred.
 */
public class ViewArea extends FrameLayout {
	public ViewArea(Context context, Bitmap bitmap) {
		super(context);
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(bitmap);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
