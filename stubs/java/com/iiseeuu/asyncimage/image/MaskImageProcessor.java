// Replacement for the asyncimage library's MaskImageProcessor: keeps the pixels under a mask,
// either a bitmap or a rounded rectangle of the given corner radius.
package com.iiseeuu.asyncimage.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class MaskImageProcessor implements ImageProcessor {
	private final Bitmap mask;
	private final float radius;

	public MaskImageProcessor(float radius) {
		this.mask = null;
		this.radius = radius;
	}

	public MaskImageProcessor(Bitmap mask) {
		this.mask = mask;
		this.radius = 0;
	}

	public Bitmap processImage(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (mask != null) {
			canvas.drawBitmap(mask, null, new Rect(0, 0, w, h), paint);
		} else {
			paint.setColor(Color.BLACK);
			canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		}
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return out;
	}
}
