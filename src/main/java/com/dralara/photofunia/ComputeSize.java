/*
 * Picks a BitmapFactory sample size from the picture's bounds already read into options.outWidth
 * and outHeight. computeInitialSampleSize finds the raw factor, and computeSampleSize rounds it
 * for decoding.
 */
package com.dralara.photofunia;

import android.graphics.BitmapFactory;

/**
 * Sample size for decoding a picture so that it stays within a side length and a pixel count
 * (-1 leaves that bound out); powers of two up to 8, multiples of 8 above.
 */
public class ComputeSize {
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		// Small factors round up to the next power of two: 3 gives 4 and 5 gives 8. Larger ones
		// round up to a multiple of 8: 10 gives (10 + 7) / 8 * 8 = 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// The smallest factor that keeps w*h/size² within the pixel budget: 4000 x 3000 with
		// 1,000,000 pixels gives ceil(sqrt(12)) = 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// The largest factor that keeps both sides at least minSideLength: 4000 x 3000 with 500
		// gives min(8, 6) = 6.
		int upperBound = (minSideLength == -1) ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// The pixel bound wins when the two bounds conflict.
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		}
		return (minSideLength == -1) ? lowerBound : upperBound;
	}
}
