// Replacement for the asyncimage library's ChainImageProcessor: applies its processors in order.
package com.iiseeuu.asyncimage.image;

import android.graphics.Bitmap;

public class ChainImageProcessor implements ImageProcessor {
	private final ImageProcessor[] processors;

	public ChainImageProcessor(ImageProcessor... processors) {
		this.processors = processors;
	}

	public Bitmap processImage(Bitmap bitmap) {
		for (ImageProcessor processor : processors) {
			bitmap = processor.processImage(bitmap);
		}
		return bitmap;
	}
}
