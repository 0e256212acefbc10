// Replacement for the asyncimage library's AsyncImageView: loads its address off the UI thread,
// applies the processor and shows the result; while paused, a load waits until it is resumed.
package com.iiseeuu.asyncimage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.iiseeuu.asyncimage.image.ImageProcessor;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageView extends ImageView {
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

	private ImageProcessor processor;
	private String url;
	private boolean paused;
	private boolean pending;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageProcessor(ImageProcessor processor) {
		this.processor = processor;
	}

	public void setUrl(String url) {
		if (url.equals(this.url) && !pending) {
			return;
		}
		this.url = url;
		setImageDrawable(null);
		pending = true;
		if (!paused) {
			load();
		}
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused && pending) {
			load();
		}
	}

	private void load() {
		pending = false;
		final String address = url;
		final ImageProcessor p = processor;
		LOADER.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(address).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null && p != null) {
						bitmap = p.processImage(bitmap);
					}
				} catch (Exception e) {
				}
				final Bitmap shown = bitmap;
				post(new Runnable() {
					public void run() {
						if (shown != null && address.equals(url)) {
							setImageBitmap(shown);
						}
					}
				});
			}
		});
	}
}
