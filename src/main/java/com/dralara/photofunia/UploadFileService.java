/*
 * Reuses ChatUploadFileService's upload, listening on its own action, for photo effects. When the
 * upload ends, the result address is downloaded as a bitmap. The bitmap and its address are stored
 * in static fields for other screens. An UPLOAD_FINISH broadcast then reports RESULT "YES" or "NO"
 * and NUMBER.
 */
package com.dralara.photofunia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Uploads the photo PicActivity hands over for a template's effect, with the chat's upload
 * protocol, then fetches the result picture and tells PicActivity (RESULT, NUMBER = its WHO).
 */
public class UploadFileService extends ChatUploadFileService {
	private static final String ACTION = "com.dralara.photofunia.action.NEW_FILE";
	private static final String ACTION_FINISH = "com.dralara.photofunia.action.UPLOAD_FINISH";

	/**
	 * Static so that the receiving activity can read the last result after the broadcast arrives.
	 */
	public static Bitmap image;
	public static String pic_more_http;
	public static String pic_save_http;

	@Override
	protected String action() {
		return ACTION;
	}

	@Override
	protected void noticeUploadList(String content, String result, String who) {
		// On "YES", content is taken as the picture's URL.
		if (result.equals("YES")) {
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(content).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
			}
			if (bitmap == null) {
				// A result whose picture cannot be downloaded or decoded is reported as "NO".
				result = "NO";
			} else {
				image = bitmap;
				pic_more_http = content;
				pic_save_http = content;
			}
		}
		Intent intent = new Intent(ACTION_FINISH);
		intent.putExtra("RESULT", result);
		// who must be a decimal integer string, or parseInt throws.
		intent.putExtra("NUMBER", Integer.parseInt(who));
		sendBroadcast(intent);
	}
}
