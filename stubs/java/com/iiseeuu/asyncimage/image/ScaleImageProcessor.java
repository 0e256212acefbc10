// Replacement for the asyncimage library's ScaleImageProcessor: scales to the given size; FIT_XY
// stretches, any other type keeps the aspect ratio inside the size.
package com.iiseeuu.asyncimage.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ScaleImageProcessor implements ImageProcessor {
	private final int width, height;
	private final ImageView.ScaleType scaleType;

	public ScaleImageProcessor(int width, int height, ImageView.ScaleType scaleType) {
		this.width = width;
		this.height = height;
		this.scaleType = scaleType;
	}

	public Bitmap processImage(Bitmap bitmap) {
		int w = width, h = height;
		if (scaleType != ImageView.ScaleType.FIT_XY) {
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
