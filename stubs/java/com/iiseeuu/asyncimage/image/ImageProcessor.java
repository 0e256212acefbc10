// Replacement for the asyncimage library's ImageProcessor: turns a loaded bitmap into the shown one.
package com.iiseeuu.asyncimage.image;

import android.graphics.Bitmap;

public interface ImageProcessor {
	Bitmap processImage(Bitmap bitmap);
}
