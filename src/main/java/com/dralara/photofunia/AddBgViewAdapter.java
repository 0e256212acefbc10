/*
 * Supplies the picture grid of chat backgrounds: one centre-cropped ImageView per drawable
 * resource id in the array it is given. Cells are reused when the grid passes back an old view.
 */
package com.dralara.photofunia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The chat backgrounds SelectBgActivity offers, one picture each.
 */
public class AddBgViewAdapter extends BaseAdapter {
	private Context context;
	private Integer[] imgs;

	public AddBgViewAdapter(Context context, Integer[] imgs) {
		this.context = context;
		this.imgs = imgs;
	}

	public int getCount() {
		return imgs.length;
	}

	public Object getItem(int position) {
		return imgs[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell already has its size and scale type, so only its image is set again
		// below.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// The cell fills the column's width and is 200 pixels high.
			imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		imageView.setImageResource(imgs[position]);
		return imageView;
	}
}
