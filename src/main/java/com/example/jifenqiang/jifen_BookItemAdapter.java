/*
 * Backs the points-wall list. Each entry is a String[4] of name, description, icon address and
 * points. Adding an entry starts a background download of its icon; the finished bitmap goes into
 * icons, keyed by address, on the UI thread, and the list is refreshed. Until then, or if the
 * download fails, the row shows ic_launcher.
 */
package com.example.jifenqiang;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 积分墙的列表: 名称, 描述, 积分和图标; 图标在后台线程中下载, 不阻塞列表
 */
public class jifen_BookItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Used only to post results to the UI thread.
	 */
	private ListView listView;
	private List<String[]> books = new ArrayList<String[]>();
	/**
	 * Read in getView and written only from runnables posted to listView, so the map is touched
	 * only on the UI thread.
	 */
	private Map<String, Bitmap> icons = new HashMap<String, Bitmap>();

	public jifen_BookItemAdapter(Context context, ListView listView) {
		this.inflater = LayoutInflater.from(context);
		this.listView = listView;
	}

	/**
	 * Only the entries are dropped; downloaded icons stay cached by address and show again if an
	 * entry is re-added.
	 */
	public void clean() {
		books.clear();
	}

	public void addBook(String name, String desc, String imageAddress, String jifen) {
		books.add(new String[] { name, desc, imageAddress, jifen });
		// Every call starts a new download, even when the address is already cached.
		loadIcon(imageAddress);
	}

	public int getCount() {
		return books.size();
	}

	public Object getItem(int position) {
		return books.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.jifen_book_item_adapter, parent, false);
		}
		// Indexes are 0 name, 1 description, 2 icon address and 3 points, so points "50" shows as
		// "+50".
		String[] book = books.get(position);
		((TextView) convertView.findViewById(R.id.sItemTitle)).setText(book[0]);
		((TextView) convertView.findViewById(R.id.sItemInfo)).setText(book[1]);
		((TextView) convertView.findViewById(R.id.coinText)).setText("+" + book[3]);
		ImageView icon = (ImageView) convertView.findViewById(R.id.sItemIcon);
		Bitmap bitmap = icons.get(book[2]);
		if (bitmap != null) {
			icon.setImageBitmap(bitmap);
		} else {
			// A recycled row still holds its last icon, so the placeholder must be set again here.
			icon.setImageResource(R.drawable.ic_launcher);
		}
		return convertView;
	}

	private void loadIcon(final String address) {
		new Thread() {
			public void run() {
				byte[] data = new jifen_MyHttp(address).httpGet();
				final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					// Posting keeps the map update and notifyDataSetChanged on the UI thread, as
					// adapters require.
					listView.post(new Runnable() {
						public void run() {
							icons.put(address, bitmap);
							notifyDataSetChanged();
						}
					});
				}
			}
		}.start();
	}
}
