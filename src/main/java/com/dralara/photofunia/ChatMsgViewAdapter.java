/*
 * Turns the chat's message list into rows. Each row is freshly inflated from the entity's
 * layoutId, so every message picks its own bubble style. A row shows a head portrait from
 * ChatActivity's static bitmaps, then either a picture that opens full size, a voice label that
 * plays its file, or plain text. Playback goes through the one static MediaPlayer that
 * ChatActivity holds.
 */
package com.dralara.photofunia;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The chat rows, each inflated from its entity's layout. A picture shows its file and opens
 * SeePicActivity; a voice message plays through ChatActivity.mPlayer; my rows and the stranger's
 * show the head portraits when they are set.
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * The list is shared with the caller, so changes show only after the caller notifies the
	 * adapter.
	 */
	private final ArrayList<ChatMsgEntity> list;

	public ChatMsgViewAdapter(Context context, ArrayList<ChatMsgEntity> list) {
		this.context = context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatMsgEntity entity = list.get(position);
		View view = LayoutInflater.from(context).inflate(entity.layoutId, parent, false);
		TextView text = (TextView) view.findViewById(R.id.tv_chatcontent);
		ImageView head = (ImageView) view.findViewById(R.id.iv_userhead);
		// who 1 is my row and -1 the stranger's; in any other case, or when the matching flag is
		// false, the head keeps the image from the layout.
		if (entity.who == 1 && ChatActivity.mytou_flag) {
			head.setImageBitmap(ChatActivity.mytou_image);
		} else if (entity.who == -1 && ChatActivity.hetou_flag) {
			head.setImageBitmap(ChatActivity.hetou_image);
		}
		if ("PICTURE".equals(entity.text) && entity.path != null) {
			ImageView pic = (ImageView) view.findViewById(R.id.iv_chatpic);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of each side, a sixteenth of the pixels: a 2000
			// x 1500 photo becomes 500 x 375.
			options.inSampleSize = 4;
			pic.setImageBitmap(BitmapFactory.decodeFile(entity.path, options));
			pic.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
			pic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, SeePicActivity.class);
					// SeePicActivity receives the file path under the extra "str".
					intent.putExtra("str", entity.path);
					context.startActivity(intent);
				}
			});
		} else if ("AUDIO".equals(entity.text) && entity.path != null) {
			text.setText("Voice  \u25b6");
			text.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					play(entity.path);
				}
			});
		} else {
			text.setText(entity.text);
		}
		return view;
	}

	/**
	 * Releases any player still held, so one voice message stops before the next starts. prepare()
	 * runs synchronously on the calling thread. Any failure, such as a missing file, is only
	 * printed and leaves no sound.
	 */
	private void play(String path) {
		try {
			if (ChatActivity.mPlayer != null) {
				ChatActivity.mPlayer.release();
			}
			ChatActivity.mPlayer = new MediaPlayer();
			ChatActivity.mPlayer.setDataSource(path);
			ChatActivity.mPlayer.prepare();
			ChatActivity.mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
